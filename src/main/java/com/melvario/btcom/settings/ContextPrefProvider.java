/*
 * Adapts a Context to PrefProvider so code that holds only the interface can read typed preference
 * values, which come from PrefStore.readValue.
 */
package com.melvario.btcom.settings;

import android.content.Context;

public class ContextPrefProvider implements PrefProvider {

    private final Context context;

    public ContextPrefProvider(Context context) {
        this.context = context;
    }


    @Override
    public Object read(PrefKey key) {
        return PrefStore.readValue(context, key);
    }

}

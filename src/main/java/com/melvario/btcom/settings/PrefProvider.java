/*
 * Supplies the value of a PrefKey as a plain Object; ContextPrefProvider answers through
 * PrefStore.
 */
package com.melvario.btcom.settings;

public interface PrefProvider {

    public abstract Object read(PrefKey key);

}

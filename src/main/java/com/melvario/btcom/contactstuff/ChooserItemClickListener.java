/*
 * Turns a tap in the chooser list into its result: the tapped contact's id goes back under
 * EXTRA_CONTACT_ID with RESULT_OK, and the chooser closes.
 */
package com.melvario.btcom.contactstuff;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

class ChooserItemClickListener implements AdapterView.OnItemClickListener
{
   final BlueFiContactChooseActivity activity;
   // ---------------------------------------------------------------------
   
   ChooserItemClickListener(BlueFiContactChooseActivity activity)
   { this.activity = activity; }

    @Override
   public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    // ---------------------------------------------------------------------------------------
    {
        ChooserItem chooserItem = activity.adapter.getItem(position);
        Intent data = new Intent();
        // The value sent is getId(), which the receiver must look up in the same way.
        data.putExtra ("EXTRA_CONTACT_ID", chooserItem.getContact().getId());
        activity.setResult (Activity.RESULT_OK, data);
        // The result is set before finish, which the caller needs in order to receive it.
        activity.finish();
    }
}

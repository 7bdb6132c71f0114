/*
 * Routes the call screen's buttons to the phone: accept takes the call and shows the connected
 * state, reject hangs up and closes the screen.
 */
package com.melvario.btcom.callactivity;

import android.view.View;

import com.melvario.btcom.R;

class CallActivityClickListener implements View.OnClickListener
{
   final CallActivity activity;
   // ---------------------------------------------------------

   CallActivityClickListener (CallActivity activity)
   { this.activity = activity; }

      @Override
    public void onClick(View clickView)
    // ----------------------------------
    {
        if (clickView.getId() == R.id.callActivity_acceptButton)
        {
            // The screen switches to connected at once, without waiting for a state change from
            // the phone.
            activity.phone.acceptCall();
            activity.showConnectedState();
        }
        else if (clickView.getId() == R.id.callActivity_rejectButton)
        {
            activity.hangUp();
            activity.finish();
        }
    }
}

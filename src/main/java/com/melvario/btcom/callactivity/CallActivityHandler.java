/*
 * Applies messages from the phone service to the call screen: status text, call state changes and
 * finish requests.
 */
package com.melvario.btcom.callactivity;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.melvario.btcom.phone.PhoneController;

class CallActivityHandler extends Handler
{
   final CallActivity activity;
   // --------------------------

   CallActivityHandler (CallActivity activity) { this.activity = activity; }

   @Override
   public void handleMessage(Message msg)
   // ------------------------------------
   {
      // Unrecognised message codes are ignored.
      switch (msg.what)
      {
         case 30: // status text
         {
            activity.statusView.setText ((String) msg.obj);
            break;
         }
         case 51: // call state changed
         {
            if (PhoneController.DEBUG)
               Log.d ("CallActivity", "STATE_CHANGED: " + msg.obj);
            Class callStateClass = (Class) msg.obj;
            // State changes that arrive before the phone is bound or the contact is loaded are
            // dropped, because handleCallState needs both. The handshake class is read fresh from
            // the phone, not taken from the message.
            if (activity.phone != null && activity.contact != null)
            {
               activity.handleCallState (callStateClass, activity.phone.getHandShakeClass(), activity.contact);
            }
            break;
         }
         case 60: // finish
         {
            activity.finish();
            break;
         }
      }
   }
}

/*
 * Cancel handler for ExistingChooserDialog that pops the hosting activity's support fragment back
 * stack.
 */
package com.melvario.btcom.dialog;

import android.content.DialogInterface;

class ChooserCancelListener implements DialogInterface.OnClickListener {

    final ExistingChooserDialog chooser;

    ChooserCancelListener(ExistingChooserDialog chooser) {
        this.chooser = chooser;
    }

    @Override public void onClick(DialogInterface dialogInterface, int i) {
        // Relies on the chooser still being attached, since getActivity() is the route to the
        // fragment manager.
        chooser.getActivity().getSupportFragmentManager().popBackStack();
    }
}

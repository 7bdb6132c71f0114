/*
 * Lets the user pick one stored contact that still has no address for a chosen interface, and
 * returns its id as the activity result. onCreate loads every contact from the database and,
 * depending on EXTRA_TYPE, keeps those whose Bluetooth or Wi-Fi address is null, then fills the
 * list. ChooserItemClickListener sets the result and finishes.
 */
package com.melvario.btcom.contactstuff;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melvario.btcom.R;
import com.melvario.btcom.storage.ContactDatabase;

import java.util.List;

public class BlueFiContactChooseActivity
// ======================================
   extends Activity
{
   private ListView listView;
   private List<ContactItem> contacts;
   ArrayAdapter <ChooserItem> adapter;

    @Override
   protected void onCreate(Bundle savedInstanceState)
    // -------------------------------------------------
    {
        super.onCreate(savedInstanceState);
        setResult (RESULT_CANCELED); // Default value which may be changed by us later
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView (R.layout.blue_fi_contact_chooser);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Makes the window fill the full screen height.
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes (lp);
        listView = findViewById (R.id.bt_ContactList);
        adapter = new ArrayAdapter <> (this, R.layout.device_name);
        listView.setAdapter (adapter);
        ContactDatabase db = new ContactDatabase (this);
        contacts = db.getAllContacts();
        // The database is closed straight after the read; the list only holds the objects it
        // returned.
        db.close();
        Bundle data = getIntent().getExtras();
        if (data != null)
        {
            // 0: contacts without a Bluetooth address, 1: contacts without a Wi-Fi address
            int type = data.getInt ("EXTRA_TYPE");
            // Bundle.getInt gives 0 when EXTRA_TYPE is absent, so extras without that key filter
            // on Bluetooth. Any type other than 0 or 1 matches nothing and leaves an empty list.
            for (ContactItem contact : contacts)
            {
               if (type == 0 && contact.getBluetoothAddress() == null)
               {
                  adapter.add (new ChooserItem (this, contact));
               }
               else if (type == 1 && contact.getWifiAddress() == null)
               {
                  adapter.add (new ChooserItem (this, contact));
               }
            }
            adapter.notifyDataSetChanged();
            listView.setOnItemClickListener (new ChooserItemClickListener (this));
        }
        else{
            // With no extras there is no filter, so the chooser closes and returns the
            // RESULT_CANCELED set above.
            finish();
        }
    }
}

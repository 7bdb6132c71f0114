/*
 * Backs a contact list view with Contact entries kept in ArrayAdapter order, plus an index from
 * each ContactItem's Bluetooth, Wi-Fi and Wi-Fi Direct address to that item. For each entry it
 * builds one of three row layouts: an add-buttons row for NullContact, an empty row for
 * EmptyContactItem, and otherwise a ContactItem row with name, circular photo and status
 * indicators. The indicator and photo views share this adapter as their click listener and carry
 * their ContactItem as a tag. onClick routes each click to a call, detail or options request on
 * the owning ContactListFragment. Entries must be added and removed through add/remove or
 * addItem/removeItem, so the index stays in step with the list.
 */
package com.melvario.btcom.contactstuff;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvario.btcom.R;
import com.melvario.btcom.fragments.ContactListFragment;
import com.melvario.btcom.state.InterfaceType;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ContactListAdapter extends ArrayAdapter implements View.OnClickListener {

    /**
     * Package-visible so the add-button listeners can reach the fragment and open the device
     * pickers.
     */
    final ContactListFragment fragment;
    /**
     * Address-to-ContactItem index for findItem; only addItem and removeItem change it. HashMap
     * accepts a null key, so items that lack an address share the null entry, and a key shared by
     * two items points to the one added last.
     */
    private Map itemsByKey = new HashMap<>();

    public ContactListAdapter(ContactListFragment fragment) {

        // getView below inflates its own layouts and does not rely on this resource.
        super(fragment.getActivity(), R.layout.contact_list_item);

        this.fragment = fragment;

    }

    // Loads the contact's photo and crops it into a circle.
    public static final Bitmap loadContactPhoto(Context context, long contactId) {

        Bitmap base;
        // Stays null, and is returned as null, when the id is not positive, READ_CONTACTS is not
        // granted, or the contact has no photo.
        Bitmap circled = null;

        if (contactId > 0 && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            final Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            final InputStream photoStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri);
            if (photoStream != null) {
                base = BitmapFactory.decodeStream(photoStream);
                // A new ARGB_8888 bitmap the size of the photo; its alpha channel becomes the crop
                // mask.
                circled = Bitmap.createBitmap(base.getWidth(),
                        base.getHeight(), Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(circled);

                Paint paint = new Paint();

                Rect rect = new Rect(0, 0, base.getWidth(), base.getHeight());

                paint.setAntiAlias(true);
                paint.setFilterBitmap(true);
                paint.setDither(true);

                // Clears to fully transparent so everything outside the circle stays invisible.
                canvas.drawARGB(0, 0, 0, 0);

                // The circle's colour never shows: with SRC_IN below, only its coverage decides
                // where the photo is kept.
                paint.setColor(Color.parseColor("#BAB399"));

                // Centre and radius use integer halves of the size plus small offsets. For
                // example, a 96x96 photo gives centre (48.7, 48.7) and radius 48.1, and a photo 97
                // pixels wide gives the same centre x, since 97 / 2 is 48. The radius depends on
                // the width only.
                canvas.drawCircle(base.getWidth() / 2 + 0.7f /* x */,
                        base.getHeight() / 2 + 0.7f /* y */,
                        base.getWidth() / 2 + 0.1f, paint);

                // SRC_IN draws the photo only where the circle left alpha, which produces the
                // round crop.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(base, rect, rect, paint);

            }
        }
        return circled;
    }

    /**
     * Sets this adapter as each view's click listener and stores the item as the view's tag, which
     * onClick reads back.
     */
    private void attachClickListener(ContactItem tag, View... views) {
        for (View view : views) {
            view.setOnClickListener(this);
            view.setTag(tag);
        }
    }

    /**
     * Finds an item by any of its three addresses; returns null when nothing is stored under the
     * key.
     */
    public ContactItem findItem(String key) {
        return (ContactItem) itemsByKey.get(key);
    }

    /**
     * Lists every entry, but indexes the three addresses only for ContactItem entries, so
     * placeholder contacts cannot be found by key.
     */
    public void addItem(Contact object) {
        super.add(object);
        if (object instanceof ContactItem) {
            ContactItem item = (ContactItem) object;
            itemsByKey.put(item.getBluetoothAddress(), item);
            itemsByKey.put(item.getWifiAddress(), item);
            itemsByKey.put(item.getWifiDirectAddress(), item);
        }
    }

    /**
     * Sends ArrayAdapter's generic add through addItem so the index is updated too; a non-Contact
     * argument fails the cast with ClassCastException.
     */
    @Override
    public void add(Object object) {
        addItem((Contact) object);
    }

    /**
     * Mirrors addItem: unlists the entry and, for a ContactItem, removes the keys of its three
     * addresses.
     */
    public void removeItem(Contact object) {
        super.remove(object);
        if (object instanceof ContactItem) {
            ContactItem item = (ContactItem) object;
            itemsByKey.remove(item.getBluetoothAddress());
            itemsByKey.remove(item.getWifiAddress());
            itemsByKey.remove(item.getWifiDirectAddress());
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int viewType;
        // The entry's type picks the layout, and any entry that is not one of the two placeholders
        // is treated as a ContactItem.
        Contact contact = (Contact) getItem(position);

        if (contact instanceof NullContact) {
            viewType = R.layout.contact_list_item_add;

            // A recycled view is kept only when its id equals the chosen layout resource id;
            // otherwise a fresh row is inflated, and only then do its two add buttons get their
            // listeners.
            if (convertView == null || convertView.getId() != viewType) {

                convertView = LayoutInflater.from(getContext()).inflate(viewType, parent, false);

                Button btBt = (Button) convertView.findViewById(R.id.btAddBT);
                Button btWf = (Button) convertView.findViewById(R.id.btAddWF);

                btBt.setOnClickListener(new AddBluetoothClickListener(this));
                btWf.setOnClickListener(new AddWifiClickListener(this));
            }
        } else if (contact instanceof EmptyContactItem) {
            viewType = R.layout.contact_list_item_empty;

            if (convertView == null || convertView.getId() != viewType) {
                convertView = LayoutInflater.from(getContext()).inflate(viewType, parent, false);
            }
        } else {
            viewType = R.layout.contact_list_item;

            // Any Contact other than NullContact and EmptyContactItem must be a ContactItem, or
            // this cast throws.
            ContactItem contactItem = (ContactItem) contact;

            if (convertView == null || convertView.getId() != viewType) {
                convertView = LayoutInflater.from(getContext()).inflate(viewType, parent, false);
            }

            TextView tvContactName = (TextView) convertView.findViewById(R.id.tv_ContactName);
            ImageView ivContactBT = (ImageView) convertView.findViewById(R.id.iv_bt_indicator);
            ImageView ivContactWiFi = (ImageView) convertView.findViewById(R.id.iv_wf_indicator);

            ImageView ivContactImage = (ImageView) convertView.findViewById(R.id.iv_picture);
            ImageView ivChatIndicator = (ImageView) convertView.findViewById(R.id.iv_chat_indicator);

            ImageView ivWifiDirect = (ImageView) convertView.findViewById(R.id.contactListItem_wifiDirect);
            ivContactBT.setOnClickListener(this);

            tvContactName.setText(contact.getName());

            attachClickListener(contactItem, ivContactBT, ivContactWiFi, ivContactImage, ivChatIndicator, ivWifiDirect);

            // The photo is loaded and cropped on every bind; when there is none, the image view is
            // left as it was.
            Bitmap image = loadContactPhoto(getContext(), contact.getContactId());
            if (image != null) {
                ivContactImage.setBackground(null);
                ivContactImage.setImageBitmap(image);
                ivContactImage.setPadding(0, 0, 0, 0);
            }

            // Bluetooth indicator: accent circle when connected, plain circle when an address is
            // known but not connected, hidden otherwise. The Wi-Fi block below follows the same
            // rule.
            int visibility = View.GONE;

            if (contact.isBluetoothConnected()) {
                visibility = View.VISIBLE;
                ivContactBT.setBackgroundResource(R.drawable.circle_accent);
            } else if (contact.getBluetoothAddress() != null) {
                visibility = View.VISIBLE;
                ivContactBT.setBackgroundResource(R.drawable.circle);
            }
            ivContactBT.setVisibility(visibility);

            visibility = View.GONE;
            if (contact.isWifiConnected()) {
                visibility = View.VISIBLE;
                ivContactWiFi.setBackgroundResource(R.drawable.circle_accent);
            } else if (contact.getWifiAddress() != null) {
                visibility = View.VISIBLE;
                ivContactWiFi.setBackgroundResource(R.drawable.circle);
            }
            ivContactWiFi.setVisibility(visibility);

            // Unread messages take precedence over read ones, and the chat indicator is always
            // shown so the detail view stays reachable.
            if (contactItem.hasUnreadMessages()) {
                ivChatIndicator.setBackgroundResource(R.drawable.circle_accent_red);
            } else if (contactItem.hasMessages()) {
                ivChatIndicator.setBackgroundResource(R.drawable.circle_accent);
            } else {
                ivChatIndicator.setBackgroundResource(R.drawable.circle);
            }
            ivChatIndicator.setVisibility(View.VISIBLE);

            visibility = View.GONE;
            // Priority picks the Wi-Fi Direct look: 0 shows a plain icon only if an address
            // exists, 1 an accent icon, and 2 the connected icon; any other value leaves it
            // hidden.
            switch (contactItem.getPriority()) {

                case 0:
                    if (contactItem.getWifiDirectAddress() != null) {
                        visibility = View.VISIBLE;
                        ivWifiDirect.setBackgroundResource(R.drawable.circle);
                        ivWifiDirect.setImageResource(R.drawable.wifi_direct);
                    }
                    break;

                case 1:
                    visibility = View.VISIBLE;
                    ivWifiDirect.setBackgroundResource(R.drawable.circle_accent);
                    ivWifiDirect.setImageResource(R.drawable.wifi_direct);
                    break;

                case 2:
                    visibility = View.VISIBLE;
                    ivWifiDirect.setBackgroundResource(R.drawable.circle_accent);
                    ivWifiDirect.setImageResource(R.drawable.wifi_direct_connected);
                    break;
            }
            ivWifiDirect.setVisibility(visibility);
        }


        return convertView;
    }

    @Override
    public void onClick(View v) {
        // attachClickListener set this tag, so only views bound in getView reach this method; the
        // add buttons use their own listeners.
        ContactItem contactItem = (ContactItem) v.getTag();

        // Dispatches by view id; the photo view, the one bound view with no case of its own, falls
        // to default and opens the contact options.
        switch (v.getId()) {
            case R.id.iv_chat_indicator:
                fragment.openContactDetail(contactItem);
                break;
            case R.id.iv_bt_indicator:
                fragment.placeCall(contactItem, InterfaceType.BLUETOOTH, true);
                break;
            case R.id.iv_wf_indicator:
                fragment.placeCall(contactItem, InterfaceType.WIFI, true);
                break;
            case R.id.contactListItem_wifiDirect:
                fragment.placeCall(contactItem, InterfaceType.WIFI_DIRECT, true);
                break;
            default:
                fragment.showContactOptions(contactItem);
                break;
        }
    }

    @Override
    public void remove(Object object) {
        removeItem((Contact) object);
    }
}

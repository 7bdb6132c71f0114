/*
 * Shows chat messages from an in-memory list in a list view. Each row's layout and avatar are
 * chosen from the message's status code, and its child views are filled through a ViewHolder
 * stored as the view's tag. Callers change the list with addMessage, updateStatus or clear, and
 * each of these calls notifyDataSetChanged so the view redraws. Avatars for received messages come
 * from the fragment's contact photo, which is cached by contact id until releaseBitmaps recycles
 * the cache.
 */
package com.melvario.btcom.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvario.btcom.R;
import com.melvario.btcom.contactstuff.ContactListAdapter;
import com.melvario.btcom.fragments.ChatFragment;
import com.melvario.btcom.storage.ChatMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class ChatAdapter extends BaseAdapter {
	/**
	 * Raw list of messages in the order they were added; getMessage casts every element to
	 * ChatMessage, so nothing else may be added.
	 */
	private final List items;
	private final Context context;
	private final Bitmap placeholderBitmap;
	private final ChatFragment fragment;
	/**
	 * Photos keyed by boxed contact id; a null result is stored too, so a contact without a photo
	 * is loaded only once.
	 */
	private final Map imageCache = new HashMap();
	/**
	 * Status text colours are resolved once in the constructor and reused for every row.
	 */
	private final int sendingColor;
	private final int failedColor;
	private final int sentColor;

	public ChatAdapter(Context context, ChatFragment fragment) {
		this.context = context;
		this.items = new ArrayList();
		this.fragment = fragment;
		this.placeholderBitmap = null;
		
		sendingColor = this.context.getResources().getColor(R.color.chatStatusSending);
		failedColor = this.context.getResources().getColor(R.color.chatStatusFailedToSend);
		sentColor = this.context.getResources().getColor(R.color.chatStatusSent);
	}
	
	/**
	 * Inflates without attaching, because the list view attaches rows itself, and caches the three
	 * child views in the tag so reused rows skip findViewById.
	 */
	private View inflateItem(int layout, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(layout, parent, false);
		ViewHolder vh = new ViewHolder();
		ImageView iv = (ImageView)(view.findViewById(R.id.iv_chat_avatar));
		TextView tvText = (TextView)(view.findViewById(R.id.tv_chat_message));
		TextView tvExtra = (TextView)(view.findViewById(R.id.tv_chat_status));
		vh.avatar = iv;
		vh.message = tvText;
		vh.status = tvExtra;
		view.setTag(vh);
		return view;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getMessage(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Elapsed whole minutes, truncated by integer division: a message 150000 ms old shows "2
	 * mins".
	 */
	private static final String formatElapsed(long ago) {
		return ((System.currentTimeMillis() - ago) / (60 * 1000)) + " mins";
	}
	
	/**
	 * For Long.MIN_VALUE no photo is loaded and the lookup returns only what is already stored
	 * under that key.
	 */
	private Bitmap getAvatar() {
		final long contactId = fragment.getAndroidContactId();
		if (contactId != Long.MIN_VALUE && !imageCache.containsKey(contactId)) {
			Bitmap b = ContactListAdapter.loadContactPhoto(fragment.getActivity(), contactId);
			imageCache.put(contactId, b);
		}
		return (Bitmap)imageCache.get(contactId);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ChatMessage item = getMessage(position);
		final boolean outgoing;
		// status: 0 = received unread, 1 = received read, 2 = sending, 3 = sent, 4 = failed
		switch (item.getStatus()) {
			case 1:
			case 0: {
				outgoing = false;
				break;
			}
			case 2:
			case 3:
			case 4: {
				outgoing = true;
				break;
			}
			default: {
				outgoing = false;
				break;
			}
		}
		
		View view;
		if (convertView == null) {
			// Outgoing statuses 2, 3 and 4 use the left layout; received messages and unknown
			// codes use the right one.
			view = inflateItem(outgoing ? R.layout.chat_line_item_left : R.layout.chat_line_item_right, parent);
		} else {
			if (outgoing && convertView.getId() != R.layout.chat_line_item_left) {
				view = inflateItem(R.layout.chat_line_item_left, parent);
			} else if (!outgoing && convertView.getId() != R.layout.chat_line_item_right) {
				view = inflateItem(R.layout.chat_line_item_right, parent);
			} else {
				view = convertView;
			}
		}
		
		final ViewHolder vh = (ViewHolder)view.getTag();
		vh.message.setText(item.getText());
		
		// For an unknown status code this switch sets nothing, so a recycled row keeps its
		// previous avatar.
		switch (item.getStatus()) {
			case 4:
			case 2:
			case 3: {
				vh.avatar.setImageResource(R.drawable.bluefi_android_black);
				break;
			}
			case 1:
			case 0: {
				final Bitmap p = getAvatar();
				if (p != null) {
					// Background and padding are cleared so the contact photo fills the whole
					// image view.
					vh.avatar.setBackground(null);
					vh.avatar.setPadding(0, 0, 0, 0);
					vh.avatar.setImageBitmap(p);
				} else {
					vh.avatar.setImageResource(R.drawable.bluefi_android_black);
				}
				break;
			}
		}
		
		switch (item.getStatus()) {
			case 2: {
				vh.status.setTextColor(sendingColor);
				vh.status.setVisibility(View.VISIBLE);
				vh.status.setText(R.string.chat_sending);
				break;
			}
			case 4: {
				vh.status.setTextColor(failedColor);
				vh.status.setVisibility(View.VISIBLE);
				vh.status.setText(R.string.chat_sending_failed);
				break;
			}
			case 1:
			case 0:
			case 3: {
				vh.status.setTextColor(sentColor);
				// Only the newest row shows its age: with five messages only position 4 shows the
				// time, and earlier sent or received rows hide the status line.
				if (position == (items.size() - 1)) {
					vh.status.setVisibility(View.VISIBLE);
					vh.status.setText(formatElapsed(item.getTimestamp()));
				} else {
					vh.status.setVisibility(View.GONE);
				}
				break;
			}
		}
		
		return view;
	}
	
	public ChatMessage getMessage(int pos) {
		return (ChatMessage)items.get(pos);
	}
	
	public void clear() {
		items.clear();
		notifyDataSetChanged();
	}
	
	public void updateStatus(long id, int status) {
		final ListIterator i = items.listIterator();
		ChatMessage m;
		while (i.hasNext()) {
			m = (ChatMessage)i.next();
			if (m.getId() == id) {
				// The message is replaced by a copy carrying the new status. Only the first match
				// by id is replaced, and the list is redrawn even when no id matches.
				i.set(new ChatMessage(m.getId(), m.getContactId(), status, m.getText(), m.getTimestamp()));
				break;
			}
		}
		notifyDataSetChanged();
	}
	
	public void addMessage(ChatMessage msg) {
		items.add(msg);
		notifyDataSetChanged();
	}
	
	/**
	 * Recycles the placeholder and every cached photo and empties the cache, so the next getView
	 * reloads photos from the contact.
	 */
	public void releaseBitmaps() {
		if (placeholderBitmap != null) {
			placeholderBitmap.recycle();
		}
		for (Object o : imageCache.values()) {
			if (o != null) {
				((Bitmap)o).recycle();
			}
		}
		imageCache.clear();
	}
}

/*
 * Shows and sends the chat messages of one contact, whose ids and name come from the fragment
 * arguments read in onResume. onResume marks that contact's messages read, reloads them into
 * messageAdapter and sets the title. The send button and the IME send action both go through
 * sendMessage, which hands the text to the PhoneController and appends the returned message.
 * ChatHandler, reached through getMessageHandler, reads the package-visible contactId and
 * messageAdapter to update statuses and add incoming messages. The same object is the listener for
 * the send button, the IME, list taps and the delete-all dialog.
 */
package com.melvario.btcom.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvario.btcom.BFActivity;
import com.melvario.btcom.R;
import com.melvario.btcom.chat.ChatAdapter;
import com.melvario.btcom.storage.ChatMessage;
import com.melvario.btcom.storage.ContactDatabase;
import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.state.InterfaceType;

import java.util.List;

public class ChatFragment extends Fragment implements DialogInterface.OnClickListener, View.OnClickListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener, HandlerHost {
	
	private final Handler handler = new ChatHandler(this);
	
	private EditText messageInput;
	private ListView messageList;
	private ImageButton sendButton, callButton;
	/**
	 * Read by ChatHandler to decide whether an incoming message belongs to this chat; stays 0
	 * until onResume finds arguments.
	 */
	long contactId;
	private String contactName;
	private long androidContactId;
	
	ChatAdapter messageAdapter;
	private ContactDatabase chatStore;
	
	@Override
	public Handler getMessageHandler() {
		return handler;
	}
	
	@Override
	public void refresh() {}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the Delete button of the delete-all dialog uses this listener, so which is not
		// checked; the store and the shown list are both emptied.
		chatStore.deleteMessages(contactId);
		messageAdapter.clear();
	}
	
	@Override
	public void onClick(View v) {
		// Only clicks on the send button send a message.
		if (v != callButton && v == sendButton) {
		    sendMessage();
        }
	}
	
	private void sendMessage() {
		String text = messageInput.getText().toString();
		// Blank or whitespace-only text is ignored and left in the input.
		if(text.trim().isEmpty()) return;
		
		InterfaceType type = currentInterfaceType();
		PhoneController phone = ((BFActivity)getActivity()).getPhone();

		// Without a phone or an available interface nothing is sent and the typed text stays;
		// currentInterfaceType has already shown a toast when the phone is missing.
		if(phone == null || type == null) return;
		
		ChatMessage m = phone.createCall(type, contactId, text);
		// The input is cleared only after createCall returned the message, which is then shown at
		// once.
		messageInput.getText().clear();

		messageAdapter.addMessage(m);
		messageAdapter.notifyDataSetChanged();
	}

    /**
     * Asks the phone which interface can currently reach contactId. It returns null after a toast
     * when no phone exists, and passes on any null from findAvailableInterface.
     */
    private InterfaceType currentInterfaceType() {
        InterfaceType type;
        BFActivity act = (BFActivity) getActivity();
        PhoneController phone = act.getPhone();

        if (phone != null) {
            type = phone.findAvailableInterface(contactId);
        } else {
            Toast.makeText(act, "Currently unable to send message.", Toast.LENGTH_SHORT).show();
            type = null;
        }
        return type;
    }

    /**
     * Android contact id from the arguments; 0 before onResume has read them.
     */
    public long getAndroidContactId() {
        return androidContactId;
    }
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_chat, menu);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_chat, container, false);
		setHasOptionsMenu(true);
		
		BFActivity contextActivity = (BFActivity) getActivity();
		
		chatStore = contextActivity.getContactManager();
		
		messageList = (ListView)rootView.findViewById(R.id.lv_ChatArea);
		messageAdapter = new ChatAdapter(contextActivity, this);
		messageList.setAdapter(messageAdapter);
        messageList.setOnItemClickListener(this); //we set the onclick listener of the messages to this fragment.
		
        sendButton = (ImageButton)rootView.findViewById(R.id.ib_Send);
        callButton = (ImageButton)rootView.findViewById(R.id.ib_Call);
		messageInput = (EditText)rootView.findViewById(R.id.et_MessageToSend);
		messageInput.setOnEditorActionListener ( this ) ;
        
        sendButton.setOnClickListener(this);
        callButton.setOnClickListener(this);
        
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Frees the bitmaps held by the ChatAdapter when the fragment is destroyed.
		messageAdapter.releaseBitmaps();
	}
	
	@Override
	public boolean onEditorAction (TextView v, int actionId, KeyEvent event ) {
		boolean handled = false;
		// Only the send action of the message field is consumed; other actions return false so
		// their default handling runs.
		if(v == messageInput) {
			if (actionId == EditorInfo.IME_ACTION_SEND) {
				sendMessage();
				handled = true;
			}
		}
		return handled;
	}

	@Override
	public void onItemClick(AdapterView av, View view, int position, long id) {
		BFActivity activity = (BFActivity) getActivity();
		ChatMessage msg = (ChatMessage)av.getItemAtPosition(position);
		
		//only clicks on messages that have a failed status are handled.
		if(msg.getStatus() != 4) return;
		
		// The stored message is re-sent with startCall instead of creating a new one. Its status
		// is then set to 2 so the row changes at once, and ChatHandler later sets 3 or 4 for its
		// id.
		PhoneController phone = activity.getPhone();
		InterfaceType type = currentInterfaceType();
		if(phone == null || type == null) return;
		Toast.makeText(activity, "Re-sending message...", Toast.LENGTH_SHORT).show();
		
		phone.startCall(type, msg.getContactId(), msg);
		msg.setStatus(2);
		messageAdapter.notifyDataSetChanged();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		BFActivity activity = (BFActivity) getActivity();
		boolean res;
		
		switch(item.getItemId()) {
	        case android.R.id.home:
	        	activity.showHomeFragment();
	            res = true;
	            break;
	        case R.id.menu_chat_delete_all:
	        	// The confirmation dialog only appears when there is something to delete.
	        	if(messageAdapter.getCount() > 0) {
					new AlertDialog.Builder(activity)
						.setTitle("Delete")
						.setMessage("Are you sure you want to delete all messages?")
						.setPositiveButton("Delete", this)
						.setNegativeButton("Cancel", null)
						.create()
						.show();
				}
				else {
					Toast.makeText(getActivity(), "No messages to delete", Toast.LENGTH_SHORT).show();
				}
	        	res = true;
	            break;
	        default:
	            res = super.onOptionsItemSelected(item);
	            break;
		}
		
		return res;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		BFActivity activity = (BFActivity) getActivity();
		activity.setCurrentFragment(this);
		
		Bundle bundle = getArguments();
		// Without arguments nothing is reloaded, and the previous contact and list stay.
		if(bundle != null) {
			contactId = bundle.getLong("ARG_CONTACT_ID");
			contactName = bundle.getString("ARG_CONTACT_NAME");
			androidContactId = bundle.getLong("ARG_CONTACT_ANDROID_ID");
			
			//Marks all messages for contact as read:
			chatStore.markMessagesRead(contactId);
			
			//Retrieve data from storage:
			List<ChatMessage> messages = chatStore.getMessages(contactId);
			
			// Cleared before refilling so each resume shows the stored list once.
			messageAdapter.clear();
			for(ChatMessage msg : messages) {
				messageAdapter.addMessage(msg);
			}
			messageAdapter.notifyDataSetChanged();

			String fmt = "Chat with %s";
			String title = String.format(fmt, contactName);
			activity.getSupportActionBar().setTitle(title);
		}
	}
}

/*
 * Shows a chat list and sends typed lines through OnlineService, which it talks to by Messenger.
 * Once bound, it sends code 0 and then 230, each with its own Messenger as replyTo. Replies with
 * code 230 carry the whole chat as a serialized list under "data", which replaces the list
 * adapter. Text goes out as code 3 with a "command" of "say " plus the text. On destroy, code -1
 * is sent and the service is unbound.
 */
package com.garlalia.chessstudio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ChatActivity extends android.support.v7.app.AppCompatActivity {
	ListView listView = null;
	EditText commandField = null;
	String lastCommand = "";
	/**
	 * Runs on the main thread, so it can update the ListView directly.
	 */
	class ReplyHandler extends Handler {
		@Override	
		public void handleMessage(Message message) {
			switch (message.what) {
			case 230: 
				// Each reply holds the full chat, so a new adapter is built and the view scrolls
				// to the last entry.
				List chat = (ArrayList)message.getData().getSerializable("data");
				listView.setAdapter(new HighlightListAdapter(ChatActivity.this, R.layout.simple_list_2, chat));
				if (chat.size() > 0)
					listView.smoothScrollToPosition(chat.size()-1);
				break;
			default:
				super.handleMessage(message);
			}
		}
	}

	/**
	 * Passed as replyTo on every message, so the service can answer into ReplyHandler.
	 */
	final Messenger replyMessenger = new Messenger(new ReplyHandler());
	Messenger serviceMessenger = null;
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			serviceMessenger = new Messenger(service);
			try {
				// Sends code 0 first, then asks for the chat with 230; both messages carry the
				// reply Messenger.
				Message message = Message.obtain(null, 0);
				message.replyTo = replyMessenger;
				serviceMessenger.send(message);
				message = Message.obtain(null, 230);
				message.replyTo = replyMessenger;
				serviceMessenger.send(message);
			} catch (RemoteException e) {
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceMessenger = null;
		}
	};

	/**
	 * Sends -1 only while connected, then unbinds. Errors from either step are ignored.
	 */
	private void disconnect() {
		if (serviceMessenger != null) {
			try {
				Message message = Message.obtain(null, -1);
				message.replyTo = replyMessenger;
				serviceMessenger.send(message);
			} catch (RemoteException e) {}
		}
		try {
			unbindService(serviceConnection);
		} catch (Exception e) {}
	}

	/**
	 * Nothing is sent while serviceMessenger is null, but lastCommand still keeps the text.
	 */
	public void sendChatText (String chat) {
		lastCommand = chat;
		if (serviceMessenger != null) {
			try {
				Bundle data = new Bundle();
				data.putString("command", "say " + lastCommand);
				Message message = Message.obtain(null, 3);
				message.setData(data);
				message.replyTo = replyMessenger;
				serviceMessenger.send(message);
			} catch (RemoteException e) {}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);

		Toolbar toolbar = (Toolbar) findViewById(R.id.mtoolbar);
		setSupportActionBar(toolbar);
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true); 
		actionBar.setHomeAsUpIndicator(R.drawable.ic_back); 

		listView = (ListView)findViewById(R.id.listView);
		commandField = (EditText)findViewById(R.id.command);

		commandField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Pressing Done on the keyboard sends the line, the same as the send button.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					sendCommand (null);
					return true;    
				}
				return false;
			}
		});
		// BIND_AUTO_CREATE starts OnlineService if it is not running. serviceMessenger stays null
		// until onServiceConnected.
		bindService(new Intent(this, OnlineService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so the toolbar shows no menu items.
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		disconnect();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the up arrow is handled; it closes the activity. Every item is reported as handled.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void sendCommand (View view) {
		sendChatText(commandField.getText().toString());
		// The field is cleared in a posted runnable, after the text has already been read and
		// sent.
		commandField.post(new Runnable() {
			@Override
			public void run() {	
				commandField.setText("");
			}
		});
	}
}

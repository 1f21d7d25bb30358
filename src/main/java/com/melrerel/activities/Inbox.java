/*
 * Lists stored messages through an ArrayAdapter whose rows are inflated here and coloured by read
 * state. Each resume re-queries the database through loadMessages, and so does each
 * MelrerelManager.INBOX_UPDATED broadcast received while the screen is resumed. Tapping a row
 * starts InboxMessage with the row's id. A row's delete button runs a Delete task, which
 * broadcasts INBOX_UPDATED when it finishes, as InboxTest checks, so the same receiver reloads the
 * list.
 */
package com.melrerel.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melrerel.MelrerelManager;
import com.melrerel.inbox.Delete;
import com.melrerel.inbox.Message;
import com.melrerel.utils.Utils;

import java.sql.SQLException;

/**
 * Lists the stored messages that are not deleted, newest first. A tapped message opens in
 * InboxMessage; its delete button removes it. The list reloads on every inbox update.
 */
public class Inbox extends MelrerelBaseActivity {

	/**
	 * Filled only by loadMessages. The 0 given as a resource id to its constructor is never used,
	 * because getView inflates rows itself.
	 */
	private ArrayAdapter<Message> adapter;

	/**
	 * Registered only between onResume and onPause. An update that arrives while the screen is
	 * paused is covered by the reload in onResume.
	 */
	private BroadcastReceiver inboxUpdated = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadMessages();
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(MelrerelManager.getResourceId("inbox_layout"));
		((TextView) findViewById(MelrerelManager.getResourceId("inbox_title"))).setText(MelrerelManager.getInboxTitle_V3());

		// A recycled convertView still holds the previous message's text, colours and delete
		// listener, so bindMessage must set all of them each time.
		adapter = new ArrayAdapter<Message>(this, 0) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View item = convertView != null ? convertView
						: getLayoutInflater().inflate(MelrerelManager.getResourceId("inbox_list_item_view"), parent, false);
				bindMessage(item, getItem(position));
				return item;
			}
		};
		ListView list = (ListView) findViewById(MelrerelManager.getResourceId("inbox_list"));
		// The ListView shows this view in place of the rows whenever the adapter count is 0.
		list.setEmptyView(findViewById(MelrerelManager.getResourceId("empty_inbox")));
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// fromInbox makes InboxMessage close back to this screen, as InboxTest checks.
				// messageId is put as a long because getId returns long.
				Intent intent = new Intent(Inbox.this, InboxMessage.class);
				intent.putExtra("fromInbox", true);
				intent.putExtra("hasMessage", true);
				intent.putExtra("messageId", adapter.getItem(position).getId());
				startActivity(intent);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// The receiver is registered before the load, so an update that arrives during the load
		// still triggers a fresh query.
		registerReceiver(inboxUpdated, new IntentFilter(MelrerelManager.INBOX_UPDATED));
		loadMessages();
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(inboxUpdated);
	}

	private void loadMessages() {
		// Clearing first makes a reload replace the rows instead of appending to them. If the
		// query throws, the list stays empty and only a log line is written.
		adapter.clear();
		try {
			// false makes the order descending. With messages 101 to 103 and 103 posted last, row
			// 0 is 103.
			adapter.addAll(MelrerelManager.getHelper().getMessageDao().queryBuilder()
					.orderBy("postDate", false).where().eq("deleted", false).query());
		} catch (SQLException e) {
			Utils.Error("Inbox cannot load messages : " + e.getMessage());
		}
	}

	private void bindMessage(View item, final Message message) {
		// read or unread colours, as the resources name them
		String state = message.isRead() ? "read" : "unread";
		// The title and the date share this colour, while the background and the description each
		// have their own. An unread message, for example, uses inbox_message_unread_color,
		// inbox_message_unread_backgound_color and inbox_message_content_unread_color.
		int titleColor = getResources().getColor(MelrerelManager.getResourceId("inbox_message_" + state + "_color"));

		item.findViewById(MelrerelManager.getResourceId("inbox_message_layout")).setBackgroundColor(
				getResources().getColor(MelrerelManager.getResourceId("inbox_message_" + state + "_backgound_color")));
		TextView title = (TextView) item.findViewById(MelrerelManager.getResourceId("inbox_message_title"));
		title.setText(message.getTitle());
		title.setTextColor(titleColor);
		TextView description = (TextView) item.findViewById(MelrerelManager.getResourceId("inbox_message_description"));
		description.setText(message.getDescription());
		description.setTextColor(getResources().getColor(MelrerelManager.getResourceId("inbox_message_content_" + state + "_color")));
		TextView date = (TextView) item.findViewById(MelrerelManager.getResourceId("inbox_message_date"));
		// Formatted with the device's short date format for the current locale.
		date.setText(DateFormat.getDateFormat(this).format(message.getPostDate()));
		date.setTextColor(titleColor);

		item.findViewById(MelrerelManager.getResourceId("delete_button")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Delete takes an int, so the long id is narrowed here.
				new Delete().execute((int) message.getId());
			}
		});
	}
}

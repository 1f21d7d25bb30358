package com.melrerel.inbox;

import com.melrerel.utils.Utils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * An inbox message as the server sends it, stored in SQLite with its read and deleted flags.
 */
@DatabaseTable(tableName = "messages")
public class Message {

	public static final String POST_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	@DatabaseField(id = true, columnName = "_id")
	private long id;
	@DatabaseField
	private String title;
	@DatabaseField
	private String description;
	@DatabaseField
	private String link;
	@DatabaseField
	private Date postDate;
	@DatabaseField(columnName = "read")
	private boolean read;
	@DatabaseField
	private boolean deleted;

	Message() {
		// for ORMLite
	}

	/**
	 * Reads a message of the server's messages array: id, title, description, link and postDate
	 * (yyyy-MM-dd'T'HH:mm:ss).
	 *
	 * @return the message, or null when one of the fields is missing or unreadable
	 */
	public static Message FromJson_V3(JSONObject json) {
		try {
			Message message = new Message();
			message.id = json.getLong("id");
			message.title = json.getString("title");
			message.description = json.getString("description");
			message.link = json.getString("link");
			message.postDate = new SimpleDateFormat(POST_DATE_FORMAT).parse(json.getString("postDate"));
			return message;
		} catch (Exception e) {
			Utils.Debug("Message.FromJson_V3 cannot read " + json + " : " + e.getMessage());
			return null;
		}
	}

	/**
	 * Reads a single message object, in the same fields as FromJson_V3.
	 */
	public static Message FromJson(JSONObject json) {
		return FromJson_V3(json);
	}

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getLink() {
		return link;
	}

	public Date getPostDate() {
		return postDate;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
}

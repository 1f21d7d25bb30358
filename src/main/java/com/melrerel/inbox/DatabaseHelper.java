/*
 * Opens melrerel_inbox.db through ORMLite and creates the messages table from the Message class
 * the first time the file is created. When the file's version is below DATABASE_VERSION, the table
 * is dropped and rebuilt, which discards every stored message. Any SQL failure in either step is
 * logged and rethrown unchecked. getMessageDao builds one DAO and hands the same one to later
 * callers.
 */
package com.melrerel.inbox;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.melrerel.utils.Utils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The inbox database: one table of messages.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "melrerel_inbox.db";
	/**
	 * Raising this number makes onUpgrade run on existing installs, and that wipes every message
	 * along with its read and deleted flags.
	 */
	private static final int DATABASE_VERSION = 1;

	private Dao<Message, Long> messageDao = null;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, Message.class);
		} catch (SQLException e) {
			Utils.Error("DatabaseHelper cannot create the messages table : " + e.getMessage());
			// The override cannot throw SQLException, so the error is wrapped and opening the
			// database fails instead of running without a table.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			// true tells ORMLite to ignore errors, so a missing table does not stop the rebuild.
			TableUtils.dropTable(connectionSource, Message.class, true);
			onCreate(database, connectionSource);
		} catch (SQLException e) {
			Utils.Error("DatabaseHelper cannot upgrade the messages table : " + e.getMessage());
			throw new RuntimeException(e);
		}
	}

	public Dao<Message, Long> getMessageDao() throws SQLException {
		// Built on the first call and reused after that.
		if (messageDao == null)
			messageDao = getDao(Message.class);
		return messageDao;
	}
}

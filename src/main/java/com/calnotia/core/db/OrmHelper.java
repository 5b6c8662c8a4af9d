/*
 * Manages a per-user SQLite database through ORMLite, stored on external storage under the app
 * directory and the current user id. One shared instance comes from getInstance via
 * OpenHelperManager. The four DAO getters create their DAOs lazily and keep them in fields until
 * release clears them along with the shared instance. The overridden database getters open the
 * file at getDbPath directly, so the user id from IMApplication.getUserId_2 is read at each open.
 * onCreate builds the four tables when the database is first made.
 */
package com.calnotia.core.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.calnotia.core.IMApplication;
import com.calnotia.core.common.FilesCommon;
import com.calnotia.core.db.model.ChatInfo;
import com.calnotia.core.db.model.MessageInfo;
import com.calnotia.core.db.model.UserActionLineInfo;
import com.calnotia.core.db.model.UserInfo;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.evvilio.common.utils.SDCardUtils;

import java.io.File;
import java.sql.SQLException;

public class OrmHelper extends OrmLiteSqliteOpenHelper {
	private static final String DB_NAME = "im.db";
	/**
	 * Passed to the superclass as the schema version and also written into the database in
	 * onCreate.
	 */
	public static final int DB_VERSION = 7;// 数据库版本

	private static final String TAG = OrmHelper.class.getSimpleName();
	private ConnectionSource connectionSource = null;
	private static OrmHelper mInstance = null;
	private Dao<ChatInfo, Integer> mChatDao;
	private Dao<MessageInfo, Integer> mMessageDao;
	private Dao<UserInfo, Integer> mUserDao;
	private Dao<UserActionLineInfo, Integer> mUserActionLineDao;

	public OrmHelper(Context ctx) {
		super(ctx, DB_NAME, null, DB_VERSION);
	}

	/**
	 * @return 单例获取该Helper
	 */
	public static synchronized OrmHelper getInstance() {
		// Synchronized lazy creation: OpenHelperManager builds the helper from the application
		// context on the first call only.
		if (mInstance == null) {
			mInstance = OpenHelperManager.getHelper(IMApplication.getContext(), OrmHelper.class);
		}
		return mInstance;
	}

	@Override
	public ConnectionSource getConnectionSource() {
		if (null == connectionSource) {
			connectionSource = super.getConnectionSource();
		}
		return connectionSource;
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, ChatInfo.class);
			TableUtils.createTable(connectionSource, MessageInfo.class);
			TableUtils.createTable(connectionSource, UserInfo.class);
			TableUtils.createTable(connectionSource, UserActionLineInfo.class);

			db.setVersion(DB_VERSION);
		} catch (SQLException e) {
			// A failure is only logged, so tables after the one that failed stay uncreated and the
			// method returns normally.
			Log.i(TAG, "onCreate()--->创建表发生异常e:" + e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
	}

	@Override
	public SQLiteDatabase getReadableDatabase() {
		// Opens a new handle on the file at getDbPath on each call instead of using the
		// superclass's cached database.
		return SQLiteDatabase.openDatabase(getDbPath(), null, SQLiteDatabase.OPEN_READONLY);
	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		// Without CREATE_IF_NECESSARY, this open throws SQLiteException if no file exists yet at
		// getDbPath.
		return SQLiteDatabase.openDatabase(getDbPath(), null, SQLiteDatabase.OPEN_READWRITE);
	}

	public void release() {
		if (mInstance != null) {
			OpenHelperManager.release();
			OpenHelperManager.releaseHelper();
			mChatDao = null;
			mUserDao = null;
			mMessageDao = null;
			mUserActionLineDao = null;
			// Clearing the static reference lets the next getInstance build a fresh helper, which
			// then resolves getDbPath again.
			mInstance = null;
		}
	}

	public Dao<ChatInfo, Integer> getChatDao() {
		// On SQLException the error is logged and null is returned, and because the field stays
		// null the next call tries again.
		if (mChatDao == null) {
			try {
				mChatDao = getDao(ChatInfo.class);
			} catch (SQLException e) {
				e.printStackTrace();
				Log.w(TAG, "getChatDao()--->" + e);
			}
		}
		return mChatDao;
	}

	public Dao<MessageInfo, Integer> getMessageDao() {
		if (mMessageDao == null) {
			try {
				mMessageDao = getDao(MessageInfo.class);
			} catch (SQLException e) {
				e.printStackTrace();
				Log.w(TAG, "getMessageDao()--->" + e);
			}
		}
		return mMessageDao;
	}

	public Dao<UserInfo, Integer> getUserDao() {
		if (mUserDao == null) {
			try {
				mUserDao = getDao(UserInfo.class);
			} catch (SQLException e) {
				e.printStackTrace();
				Log.w(TAG, "getUserDao()--->" + e);
			}
		}
		return mUserDao;
	}

	/**
	 * @return db_name完整路径
	 */
	public static String getDbPath() {
		// For example, storage path /sdcard and user id 42 give /sdcard/hhr_im/42/im.db.
		return SDCardUtils.getPath() + File.separator + FilesCommon.DIR_APP_NAME + File.separator
				+ IMApplication.getUserId_2() + File.separator + DB_NAME;
	}

	/** 用户动态信息 **/
	public Dao<UserActionLineInfo, Integer> getUserActionLineDao() {
		// Uses the same lazy caching as the other DAO getters, retrying after a failed creation.
		if (mUserActionLineDao == null) {
			try {
				mUserActionLineDao = getDao(UserActionLineInfo.class);
			} catch (SQLException e) {
				e.printStackTrace();
				Log.w(TAG, "getUserActionDao()--->" + e);
			}
		}
		return mUserActionLineDao;
	}

}

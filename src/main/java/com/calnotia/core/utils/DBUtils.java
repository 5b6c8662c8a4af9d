/*
 * Creates, migrates and clears the app's local SQLite database. initDB builds the tables on first
 * use through OrmHelper's onCreate. upgrade adds columns missing from older schemas and records
 * version 7. clearTables and transaction run work in ORMLite transactions on the OrmHelper
 * singleton's connection source. Each method closes what it opened before returning, so callers
 * get no open handle back.
 */
package com.calnotia.core.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.calnotia.core.db.OrmHelper;
import com.calnotia.core.db.model.ChatInfo;
import com.calnotia.core.db.model.MessageInfo;
import com.calnotia.core.db.model.UserActionLineInfo;
import com.calnotia.core.db.model.UserInfo;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.evvilio.common.utils.SDCardUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

public class DBUtils {
    private static final String TAG = DBUtils.class.getSimpleName();
    /**
     * Run on every upgrade; IF NOT EXISTS leaves an existing table untouched.
     */
    private static final String SQL_TAB_ACTION_LINE_CREATE = "CREATE TABLE IF NOT EXISTS "+"tab_user_action_line_info" + " (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
            + "action_line TEXT"
            + ",time_line TEXT"
            + ");";
    /*
    * 先判断数据库是否存在
    * 
    */
    public static void initDB(){
    	// The parent directory is made before any open, so the database file has a place to be
    	// created.
    	File dbFile = new File(OrmHelper.getDbPath());

		if(!dbFile.getParentFile().exists()){
			dbFile.getParentFile().mkdirs();
		}
		OrmHelper sqLiteHelperOrm = OrmHelper.getInstance();
    	// An existing file gets no table creation; only the helper is closed.
    	if(dbFile.exists()){
    		sqLiteHelperOrm.close();
    	}else{

    		SQLiteDatabase db = null;
    		// If opening fails, the helper is closed and nothing is created.
    		try {
    			db = SQLiteDatabase.openOrCreateDatabase(OrmHelper.getDbPath() ,null);
    		} catch (Exception e) {
    			e.printStackTrace();
    			sqLiteHelperOrm.close();
    			return;
    		}
    		Log.i("LoginActivity", "SQLiteHelperOrm.getInstance()......");
    		// Builds the tables through the helper's own onCreate on this raw handle, then closes
    		// both.
    		sqLiteHelperOrm.onCreate(db);
    		if(db != null){
    			db.close();
    		}
    		sqLiteHelperOrm.close();
    	}
    }
    /**
	 * 清空表
	 * @param dbHelper
	 */
	public static boolean clearTables(final OrmHelper dbHelper) {
		// Result is false only when the helper or its connection source is missing; an
		// SQLException from clearing is logged and the result stays true.
		boolean status = true;
		if(dbHelper == null){
			Log.i(TAG, "clearTables()---> SQLiteHelperOrm object is null!");
			status = false;
		}else {
			final ConnectionSource	cs = dbHelper.getConnectionSource();
			if(cs == null){
				Log.i(TAG, "clearTables()---> ConnectionSource object is null!");
				status = false;
			}else{
				try {
					// All four tables are emptied in one transaction, so a failure partway through
					// rolls back and no table stays cleared.
					TransactionManager.callInTransaction(cs, new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							TableUtils.clearTable(cs, UserInfo.class);
							TableUtils.clearTable(cs, ChatInfo.class);
							TableUtils.clearTable(cs, MessageInfo.class);
                            TableUtils.clearTable(cs, UserActionLineInfo.class);
							return null;
						}
					});
				} catch (SQLException e) {
					Log.e(TAG, "close", e);
				}finally{
					// The connection source and helper are closed whatever the outcome.
					try {
						cs.close();
					} catch (SQLException e) {
						Log.e(TAG, "close", e);
					}
					dbHelper.close();
				}
			}
		}
		return status;
	}
    
    public static void upgrade(){
		// Nothing is opened unless SDCardUtils.checkSDCard reports true.
		if(SDCardUtils.checkSDCard()){
	    	SQLiteDatabase db = null;
			try {
				db = SQLiteDatabase.openOrCreateDatabase(OrmHelper.getDbPath() ,null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
	    	if(db == null){
	    		return;
	    	}
	    	// The stored version is read only for logging; the column checks below decide what
	    	// changes.
	    	int version = db.getVersion();
	    	int upToVersion = 7;
			Log.i(TAG, "upgrade()---> oldVersion="+version+", newVersion="+upToVersion);
			try {
			    db.beginTransaction();
                // Column names come from the shape of the result, so they are there even when no
                // row matches the where clause; each cursor is closed before the next query.
                Cursor cursor=db.rawQuery("select * from tab_message_info  where chat_id=1", null);
			    List<String> tab_message_infos = Arrays.asList(cursor.getColumnNames());
                cursor.close();
                cursor=db.rawQuery("select * from tab_user_info where user_id=1 ",null);
                List<String> tab_user_info=Arrays.asList(cursor.getColumnNames());
                cursor.close();
                cursor=db.rawQuery("select * from tab_chat_info where chat_id=1",null);
                List<String> tab_chat_info=Arrays.asList(cursor.getColumnNames());
                cursor.close();


                // Each ALTER runs only if its column is absent, so upgrade can run again on a
                // migrated database without failing on a duplicate column.
                if (!tab_message_infos.contains("status")){
                        db.execSQL("ALTER TABLE `tab_message_info` ADD COLUMN status INTEGER;");
                        }
                if (!tab_user_info.contains("mobile")){
                        db.execSQL("ALTER TABLE `tab_user_info` ADD COLUMN mobile INTEGER;");
                        }
                if (!tab_user_info.contains("mobile_verify")){
                        db.execSQL("ALTER TABLE `tab_user_info` ADD COLUMN mobile_verify INTEGER;");
                        }
                if (!tab_user_info.contains("name_remark")){
                        db.execSQL("ALTER TABLE `tab_user_info` ADD COLUMN name_remark TEXT;");
                        }
                if (!tab_chat_info.contains("is_del")){
                        db.execSQL("ALTER TABLE `tab_chat_info` ADD COLUMN is_del INTEGER;");
                        }
                if (!tab_chat_info.contains("pushOn")){
                        db.execSQL("ALTER TABLE `tab_chat_info` ADD COLUMN pushOn INTEGER;");
                        }
                if (!tab_chat_info.contains("event_id")){
                        db.execSQL("ALTER TABLE `tab_chat_info` ADD COLUMN event_id TEXT;");
                        }
                if (!tab_chat_info.contains("project_id")){
                        db.execSQL("ALTER TABLE `tab_chat_info` ADD COLUMN project_id TEXT;");
                        }
                if (!tab_chat_info.contains("local_chat_msg_id")){
                        db.execSQL("ALTER TABLE `tab_chat_info` ADD COLUMN local_chat_msg_id TEXT;");
                }
                if (!tab_message_infos.contains("local_chat_msg_id")){
                    db.execSQL("ALTER TABLE `tab_message_info` ADD COLUMN local_chat_msg_id TEXT;");
                }
                db.execSQL(SQL_TAB_ACTION_LINE_CREATE);
                if (!tab_user_info.contains("user_type")){
                    db.execSQL("ALTER TABLE `tab_user_info` ADD COLUMN user_type INTEGER;");
                }
                if (!tab_message_infos.contains("chat_msg_id")){
                    db.execSQL("ALTER TABLE `tab_message_info` ADD COLUMN chat_msg_id TEXT;");
                }
                if (!tab_message_infos.contains("chat_msg_type")){
                    db.execSQL("ALTER TABLE `tab_message_info` ADD COLUMN chat_msg_type TEXT;");
                }
                // Version 7 is written inside the transaction, so it is kept only if every
                // statement above succeeded; an android SQLException skips
                // setTransactionSuccessful, and endTransaction then rolls everything back.
                db.setVersion(upToVersion);
                db.setTransactionSuccessful();
			} catch(android.database.SQLException e){
			    e.printStackTrace();
			}finally{
			    db.endTransaction();
			    if(db != null){
				    Log.i("DEBUG", "upgrade()---> version="+version);
				    db.close();
				    db.releaseReference();
			    }
			}
		}
    }
    
    /**
     * Runs ca in an ORMLite transaction on the singleton helper's connection source: it commits if
     * ca returns and rolls back if it throws. The result is dropped, an SQLException is only
     * printed, and the connection source and helper are closed afterwards.
     */
    public static void transaction(Callable<?> ca) {
    	OrmHelper dbHelper = OrmHelper.getInstance();
		final ConnectionSource	cs = dbHelper.getConnectionSource();
		try {
			TransactionManager.callInTransaction(cs, ca);
		} catch (SQLException e) {
			e.printStackTrace();
		} 
		finally {
			if(cs != null){
				try {
					cs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			dbHelper.close();
		}
	}
}

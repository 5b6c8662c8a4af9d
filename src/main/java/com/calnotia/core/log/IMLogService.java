/*
 * Supplies values to the LogService base through overridden getters: two action strings, the log
 * directory from FilesCommon, and a list of log tags.
 */
package com.calnotia.core.log;

import com.calnotia.core.common.FilesCommon;
import com.evvilio.common.log.LogService;

public class IMLogService extends LogService{

	@Override
	public String getSwitchLogAction() {
		return "com.calnotia.core.im.log.SWITCH_LOG_FILE_ACTION";
	}

	@Override
	public String getMonitorLogAction() {
		return "com.calnotia.core.im";
	}

	@Override
	public String getTags() {
		// Each tag is padded with spaces, giving " SyncThread  ChatListFragment ..."; SyncThread
		// is the tag WeiboUploadUrlText logs under.
		StringBuffer buffer = new StringBuffer();
		buffer.append(" SyncThread ");
		buffer.append(" ChatListFragment ");
		buffer.append(" BaseDao ");
		buffer.append(" NewFriendListActivity ");
		buffer.append(" PushMessageReceiver ");
		buffer.append(" SinaWeiBoFriendListActivity ");
		return buffer.toString();
	}

	@Override
	public String getLogDir() {
		return FilesCommon.getLogDir();
	}
}

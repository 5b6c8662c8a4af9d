/*
 * Handles three push-service broadcasts, told apart only by the intent action. A bind reply
 * records the bind flag, a message payload is parsed as a JSON map and posted as a notification,
 * and a notification click opens HomeActivity directly. Both the posted notification and the click
 * path build the same home intent through getHomeIntent, with the tab chosen by getTabId. The
 * static mNotificationsCount is shared between calls and gives each notification its own id and
 * request code.
 */
package com.calnotia.core.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.calnotia.core.R;
import com.calnotia.core.activity.HomeActivity;
import com.calnotia.core.utils.BaiduPushUtils;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.MapUtils;
import com.evvilio.common.utils.ObjectUtils;

import java.util.Map;

/**
 * 百度推送的接收器。绑定成功时记下绑定状态; 透传消息显示为通知; 点击通知进入首页的人脉标签,
 * 由tabid决定显示聊天(1)还是人脉(2)。消息为JSON: title, description, 以及tabid
 * (或custom_content中的tabid)。
 */
public class PushMessageReceiver extends BroadcastReceiver {

	private static final String TAG = PushMessageReceiver.class.getSimpleName();

	private static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
	private static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
	private static final String ACTION_NOTIFICATION_CLICK = "com.baidu.android.pushservice.action.notification.CLICK";

	private static final String CHANNEL_ID = "push_message";

	/**
	 * 已显示的通知个数, 也是下一条通知的id。HomeActivity清除通知时归零
	 */
	public static int mNotificationsCount = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.i(TAG, "onReceive()--->action=" + action);
		if (ACTION_RECEIVE.equals(action)) {
			// 绑定结果
			String method = intent.getStringExtra("method");
			int errorCode = intent.getIntExtra("error_msg", 0);
			Log.i(TAG, "onReceive()--->method=" + method + ", errorCode=" + errorCode);
			// Only a bind with error code 0 is recorded. A failed bind leaves the stored flag as
			// it was.
			if ("method_bind".equals(method) && errorCode == 0) {
				BaiduPushUtils.setBind(context, true);
			}
		} else if (ACTION_MESSAGE.equals(action)) {
			String message = intent.getStringExtra("message_string");
			Log.i(TAG, "onReceive()--->message=" + message);
			// An empty payload posts nothing.
			if (!TextUtils.isEmpty(message)) {
				showNotification(context, message);
			}
		} else if (ACTION_NOTIFICATION_CLICK.equals(action)) {
			String customContent = intent.getStringExtra("extra_extra_custom_content");
			Log.i(TAG, "onReceive()--->customContent=" + customContent);
			// Started from a receiver context, which is why getHomeIntent adds
			// FLAG_ACTIVITY_NEW_TASK.
			context.startActivity(getHomeIntent(context, getTabId(JsonUtils.string2Map(customContent))));
		}
	}

	private void showNotification(Context context, String message) {
		Map<String, Object> map = JsonUtils.string2Map(message);
		String title = MapUtils.getStringValue(map, "title");
		String content = MapUtils.getStringValue(map, "description");
		// When the message is not JSON with a description, the raw string becomes the text. The
		// app name is the fallback title.
		if (TextUtils.isEmpty(content)) {
			content = message;
		}
		if (TextUtils.isEmpty(title)) {
			title = context.getString(R.string.app_name);
		}

		// Post-increment, so the first notification gets id 0 and the counter moves to 1. The same
		// number is the PendingIntent request code, so FLAG_UPDATE_CURRENT does not overwrite an
		// earlier notification's tab id.
		int id = mNotificationsCount++;
		PendingIntent pendingIntent = PendingIntent.getActivity(context, id,
				getHomeIntent(context, getTabId(map)),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			// Creating a channel that already exists does not duplicate it, so this runs on every
			// message.
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title)
				.setContentText(content)
				.setTicker(content)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentIntent(pendingIntent);
		nm.notify(id, builder.build());
	}

	/**
	 * tabid在消息顶层或custom_content中, 没有时为"1"(聊天)
	 */
	private String getTabId(Map<String, Object> map) {
		// For example, {"tabid":"2"} gives "2", {"custom_content":{"tabid":"2"}} also gives "2",
		// and with neither key present the result is "1".
		String tabId = MapUtils.getStringValue(map, "tabid");
		if (TextUtils.isEmpty(tabId)) {
			tabId = ObjectUtils.obj2String(MapUtils.getValue(map, "custom_content", "tabid"));
		}
		return TextUtils.isEmpty(tabId) ? "1" : tabId;
	}

	private Intent getHomeIntent(Context context, String tabId) {
		Intent intent = new Intent(context, HomeActivity.class);
		intent.putExtra(HomeActivity.KEY_TAB_INDEX, HomeActivity.TAB_CONTACT_CHAT);
		intent.putExtra("tabid", tabId);
		// CLEAR_TOP brings back an existing HomeActivity and drops any screens stacked above it,
		// instead of piling up a new copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}
}

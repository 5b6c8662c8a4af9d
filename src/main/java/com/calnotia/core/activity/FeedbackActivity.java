/*
 * Collects free-text feedback and submits it with a label for the current connection type. The
 * confirm button first checks for non-empty text and a passing network check, then shows a loading
 * dialog that both the success and failure callbacks dismiss. A reply that needs login opens the
 * re-login dialog; otherwise the server message is shown, and the screen closes only on success.
 */
package com.calnotia.core.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.calnotia.core.R;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonFeedback;
import com.calnotia.core.model.BaseResponse;
import com.evvilio.common.utils.DeviceUtils;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.NetUtils;
import com.evvilio.common.utils.ToastUtil;

public class FeedbackActivity extends BaseActivity {

	/**
	 * Filled in onCreate; getConnectedType reads indexes 0 to 3, so the array needs at least four
	 * entries.
	 */
	private String[] mNetworkTypes;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_feedback);
		setPageTitle(R.string.feedback);
		// The listener field is set by its initializer when the activity is constructed, so it is
		// already non-null here.
		setRightButton(mRightClickEvent, R.string.confirm);
		mNetworkTypes = getResources().getStringArray(R.array.net_type_connection);
	}

	private View.OnClickListener mRightClickEvent = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			EditText editText = (EditText) findViewById(R.id.editFeedback);
			String content = editText.getText().toString();
			if (TextUtils.isEmpty(content)) {
				ToastUtil.show(FeedbackActivity.this, R.string.feedback_content_is_not_null);
				return;
			}

			if (!NetUtils.isNetworkWell(FeedbackActivity.this)) {
				ToastUtil.show(FeedbackActivity.this, R.string.net_error);
				return;
			}

			showLoadingDialog(R.string.committing);
			JsonFeedback j = new JsonFeedback(content, getConnectedType());
			j.sendRequest(new IMJsonHttpHandler() {

				@Override
				public void onSuccess(String json) {
					super.onSuccess(json);
					dismissLoadingDialog();
					// If parsing yields null, nothing is shown and the screen stays open with the
					// dialog already dismissed.
					BaseResponse info = JsonUtils.string2Obj(json, BaseResponse.class);
					if (info != null) {
						if (info.isNeedLogin()) {
							showReLoginDialog();
						} else {
							if (!TextUtils.isEmpty(info.msg)) {
								ToastUtil.show(FeedbackActivity.this, info.msg);
							}
							if (info.isSucessed()) {
								finish();
							}
						}
					}
				}

				@Override
				public void onFailure(int statusCode, String json) {
					super.onFailure(statusCode, json);
					dismissLoadingDialog();
				}
			});
		}
	};

	/**
	 * Maps the device network code to a label, for example 2 gives mNetworkTypes[1]. Code 4 and
	 * every unlisted code, including 0, fall back to the fourth label.
	 */
	private String getConnectedType() {
		int netType = DeviceUtils.getNetworkType(this);
		String ret;
		switch (netType) {
			case 1:
				ret = mNetworkTypes[0];
				break;
			case 2:
				ret = mNetworkTypes[1];
				break;
			case 3:
				ret = mNetworkTypes[2];
				break;
			case 4:
				ret = mNetworkTypes[3];
				break;
			default:
				ret = mNetworkTypes[3];
				break;
		}
		return ret;
	}
}

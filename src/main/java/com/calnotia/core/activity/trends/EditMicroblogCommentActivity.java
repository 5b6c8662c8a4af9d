/*
 * Sends a comment on a microblog post from a BaseInputDialogActivity input dialog: syncCommit
 * checks and posts the typed text, and commitSuccessed handles the server reply. The post id and
 * comment id come from the launching intent's "id" and KEY_COMMENT_ID extras. On success, the
 * reply's data object goes back to the caller as a JSON string under "json" with RESULT_OK.
 */
package com.calnotia.core.activity.trends;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.calnotia.core.R;
import com.calnotia.core.activity.BaseInputDialogActivity;
import com.calnotia.core.http.json.JsonBlogCommentAdd;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.NetUtils;
import com.evvilio.common.utils.ObjectUtils;
import com.evvilio.common.utils.ToastUtil;

import java.util.Map;

public class EditMicroblogCommentActivity extends BaseInputDialogActivity {
	
	public static final String KEY_COMMENT_ID = "commentId";
	
	@Override
	protected void syncCommit(String content) {
		if (TextUtils.isEmpty(content)) {
			ToastUtil.show(this, R.string.toast_edit_text_is_null);
		} else if (!NetUtils.isNetworkWell(this)) {
			ToastUtil.show(this, R.string.net_error);
		} else {
			String json = getJson();
			// The test uses the trimmed text, but replace works on the untrimmed text and removes
			// every occurrence of the getJson string.
			if(content.trim().contains(json)){
				content = content.replace(json, "");
			}
			showLoadingDialog(R.string.committing);
			JsonBlogCommentAdd jsonRequest = new JsonBlogCommentAdd(getMicroblogId(), getCommentId(), content);
			jsonRequest.sendRequest(mAsyncHandler);
		}
	}

	@Override
	protected void commitSuccessed(String content) {
		dismissLoadingDialog();
		
		Map<String, Object> json = JsonUtils.string2Map(content);
		// If the reply cannot be parsed, no result is set and the screen stays open, though the
		// loading dialog is already gone.
		if (json != null) {
			Map<String, Object> dataJson = ObjectUtils.obj2Map(json.get("data"));
			Intent i = new Intent();
			i.putExtra("json", JsonUtils.map2Json(dataJson));
			setResult(Activity.RESULT_OK, i);
			finish();
		}
	}
	
	/**
	 * Both id getters return 0 when there is no intent or the extra is absent.
	 */
	private long getMicroblogId() {
		long id = 0;
		Intent i = getIntent();
		if (i != null) {
			id = i.getLongExtra("id", 0);
		}
		return id;
	}
	
	private long getCommentId(){
		long id = 0;
		Intent i = getIntent();
		if (i != null) {
			id = i.getLongExtra(KEY_COMMENT_ID, 0);
		}
		return id;
	}
}

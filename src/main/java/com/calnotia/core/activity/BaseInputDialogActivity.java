/*
 * Shows a dialog-sized input screen filled with a JSON string from the launching intent, and hands
 * the edited text to the subclass when the user confirms. The subclass submits it in syncCommit.
 * mAsyncHandler parses the reply as a BaseResponse: a reply that needs login opens the relogin
 * dialog, and otherwise it shows the server message and calls commitSuccessed on success.
 */
package com.calnotia.core.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.calnotia.core.R;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.model.BaseResponse;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.ToastUtil;

public abstract class BaseInputDialogActivity extends BaseActivity implements View.OnClickListener
{
	
	public static final String KEY_ID = "id";//实体id
	public static final String KEY_JSON = "json";//实体对应的json格式内容

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_input);
		
		final Button btnConfirm = (Button)findViewById(R.id.btnConfirm);
		btnConfirm.setOnClickListener(this);
		
		//设置输入框内容
		initEditTextContent();
		
		//设置窗口大小
		initWindowParams();
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.btnConfirm:
			{
				onClickEvent();
				break;
			}
		}
	}
	
	private void initWindowParams()
	{
		final int width = getScreenWidth();
		final int height = getScreenHeight();
		
		final WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Sizes the window as fractions of the screen; on a 1080x1920 screen it becomes 864 wide
		// and 576 high.
		lp.width = (int)(width * 0.8);//Options:FILL_PARENT/WRAP_CONTENT
		lp.height = (int)(height * 0.3);
		getWindow().setAttributes(lp);
	}
	
	private void initEditTextContent()
	{
		EditText editText = (EditText) findViewById(R.id.editInput);
		if(editText != null)
		{
			editText.setText(getJson());
		}
	}
	
	private String getEditTextContent()
	{
		String content = "";
		EditText editText = (EditText) findViewById(R.id.editInput);
		if(editText != null)
		{
			content = editText.getText().toString();
		}
		return content;
	}
	
	private void onClickEvent()
	{
		String content = getEditTextContent();
		// Only empty text is refused; text made only of spaces still reaches syncCommit.
		if(TextUtils.isEmpty(content))
		{
			ToastUtil.show(this, R.string.toast_edit_text_is_null);
		}
		else
		{
			syncCommit(content);
		}
	}
	
	/**
	 * 获取实体内容
	 * @return
	 */
	protected String getJson()
	{
		final Intent intent = getIntent();
		final String json = (intent == null) ? "" : intent.getStringExtra(KEY_JSON);
		
		return json;
	}
	
	/**
	 * 获取实体id
	 * @return
	 */
	protected long getId()
	{
		final Intent intent = getIntent();
		// Returns 0 when there is no intent or the extra is missing.
		final long id = (intent != null) ? intent.getLongExtra(KEY_ID, 0) : 0;
		
		return id;
	}
	
	/**
	 * 提交参数
	 * @param content
	 */
	protected abstract void syncCommit(String content);
	
	/**
	 * 提交成功后续处理
	 * @param json
	 */
	protected abstract void commitSuccessed(String json);
	
	protected IMJsonHttpHandler mAsyncHandler = new IMJsonHttpHandler()
	{
		@Override
		public void onSuccess(String json)
		{
			final BaseResponse info = JsonUtils.string2Obj(json, BaseResponse.class);
			if(info != null)
			{
				if(info.isNeedLogin())
				{
					//need relogin
					BaseInputDialogActivity.this.showReLoginDialog();
				}
				else
				{
					// The server message is shown whether or not the request succeeded, and
					// commitSuccessed gets the whole raw JSON, not the parsed object.
					if(!TextUtils.isEmpty(info.msg))
					{
						ToastUtil.show(BaseInputDialogActivity.this, info.msg);
					}
					
					if(info.isSucessed())
					{
						commitSuccessed(json);
					}
				}
			}
		}
		
		@Override
		public void onFailure(int statusCode, String json)
		{
			super.onFailure(statusCode, json);
			
			// Only the failure path closes the loading dialog here; the success path does not.
			BaseInputDialogActivity.this.dismissLoadingDialog();
		}
	};

}

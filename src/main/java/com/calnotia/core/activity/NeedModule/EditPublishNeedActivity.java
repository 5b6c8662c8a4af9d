/*
 * Lets the user write and post a need: six type buttons each set a "have"/"need" pair, and the
 * project picker and tag picker fill in optional fields through onActivityResult. onClick is the
 * single place that writes needType, needHave and needNeed. The tag picker and commit read those
 * fields, so onCreate always runs onClick once before anything else can read them. commit checks
 * the input, posts "need.add" and, when the server returns code 200, opens NeedFinishActivity with
 * the raw response JSON and closes this screen.
 */
package com.calnotia.core.activity.NeedModule;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.BaseActivity;
import com.calnotia.core.activity.ProjectModule.ChoiseMyProjectListActivity;
import com.calnotia.core.activity.ProjectModule.ProjectTagActivity;
import com.calnotia.core.activity.login.LoginActivity;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonNormalPost;
import com.calnotia.core.model.JsonResponse;
import com.calnotia.core.widget.EditText;
import com.calnotia.core.widget.TextItemView;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.MapUtils;
import com.evvilio.common.utils.ToastUtil;

import java.util.Map;

/**
 * 发布需求的第一步 需求类型的选择 
 *
 */
public class EditPublishNeedActivity extends BaseActivity implements View.OnClickListener{
    
	public static final Integer REQUEST_TYPE =1;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; the Integer
	 * values are unboxed when compared with the int request code.
	 */
	public static final Integer REQUEST_PROJECT = 1<<1;
	public static final Integer REQUEST_NEED_KEY_WORDS = 1<<2;

	/**
	 * The caller can preselect a project with these extras: the name is shown and the id is kept
	 * as the view's tag.
	 */
	public static final String PROJECT_ID = "PROJECT_ID";
	public static final String PROJECT_NAME = "PROJECT_NAME";
	
	/**
	 * Text in this extra is matched by substring in onCreate to preselect one type button.
	 */
	public static final String NEED_CHOISE_TYPE = "NEED_CHOISE_TYPE";

	public static final String FOR_RESULT = "FOR_RESULT";

    /** 需求标签，理解成需求的分类**/
	TextItemView mNeedKeyWords;
    /** 输入要发布的需求的内容 **/
	EditText mInput;
	TextView mProjectName;
	View mNeedApply;
	View mNeedIdea;
	View mNeedMember;
	View mFindMoney;
	View mFindCoo;
	View mHasMoney;
	
	/**
	 * needNeed and needHave are sent as type_need and type_have; needType keeps the pressed
	 * button's label for the finish screen.
	 */
	String needNeed;
	String needHave;
	String needType;
	
	boolean hasProject;
	
	public static final String HAS_PROJECT = "has_project";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish_need);
		setPageTitle("发布需求");

		mProjectName = (TextView)findViewById(R.id.projectName);
		mInput = (EditText)findViewById(R.id.inputText);
		mInput.setMaxLength(500);
		mInput.getEditText().setGravity(Gravity.TOP|Gravity.LEFT);
		
		hasProject = getIntent().getBooleanExtra(HAS_PROJECT, false);
		// The project id lives only in mProjectName's tag, and the tag is what commit and both
		// pickers read.
		if(getIntent().hasExtra(PROJECT_ID)){
			mProjectName.setText(getIntent().getStringExtra(PROJECT_NAME));
			mProjectName.setTag(getIntent().getStringExtra(PROJECT_ID));
		}
		mNeedKeyWords = (TextItemView)findViewById(R.id.needKeyWords);

		mNeedApply = findViewById(R.id.need_apply);
		mNeedIdea = findViewById(R.id.need_idea);
		mNeedMember = findViewById(R.id.need_member);
		mFindMoney = findViewById(R.id.find_money);
		mFindCoo = findViewById(R.id.find_coo);
		mHasMoney = findViewById(R.id.has_money);
		mNeedApply.setOnClickListener(this);
		mNeedIdea.setOnClickListener(this);
		mNeedMember.setOnClickListener(this);
		mFindMoney.setOnClickListener(this);
		mFindCoo.setOnClickListener(this);
		
		// The invest button stays disabled unless the stored login user JSON has a phases string
		// containing "投资人".
		mHasMoney.setEnabled(false);
		if(!TextUtils.isEmpty(IMApplication.getLoginUser())){
			LoginActivity.LoginUser user = new Gson().fromJson(IMApplication.getLoginUser(), LoginActivity.LoginUser.class);
			if(user != null
					&& !TextUtils.isEmpty(user.phases) 
					&& user.phases.contains("投资人")){
				mHasMoney.setEnabled(true);
			}
		}
		
		if(getIntent().hasExtra(NEED_CHOISE_TYPE)){
			String type = getIntent().getStringExtra(NEED_CHOISE_TYPE);
			// This only makes the project row visible early; the onClick calls below set its
			// visibility again from needHave.
			if(type.contains("有项目")){
				((View)mProjectName.getParent().getParent()).setVisibility(View.VISIBLE);
			}
			// The checks run in order and stop at the first match, so "寻求项目投资" reaches mFindMoney
			// through "项目投资", and "投资靠谱项目" reaches mHasMoney through "靠谱项目".
			if(type.contains("加入")){
				onClick(mNeedApply);
			}else if(type.contains("交流")){
				onClick(mNeedIdea);
			}else if(type.contains("搭档")){
				onClick(mNeedMember);
			}else if(type.contains("项目投资")){
				onClick(mFindMoney);
			}else if(type.contains("合作")){
				onClick(mFindCoo);
			}else if(type.contains("靠谱项目")){
				onClick(mHasMoney);
			}
		}else{
			//默认选中 寻求加入
			onClick(mNeedApply);
		}
		
		
		setRightImage(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				commit();
			}
		}, R.drawable.ic_check_white);

		mProjectName.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), ChoiseMyProjectListActivity.class);
				// Passes the current project id so the picker knows which project is already
				// chosen.
				if(mProjectName.getTag() != null ){
					intent.putExtra("project_id", mProjectName.getTag().toString());
				}
				startActivityForResult(intent, REQUEST_PROJECT);
			}
		});
		
		
		mInput.getEditText().setHintTextColor(0xff666666);
		mInput.getEditText().setTextColor(0xff333333);
		mInput.getEditText().setTextSize(16);
		
		mNeedKeyWords.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), NeedTagActivity.class);
				intent.putExtra("default", mNeedKeyWords.getRightText());
				// Sent as "needHave needNeed", so after the default choice the tag picker receives
				// "有技能 求加入".
				intent.putExtra("NEED_TYPE", needHave+" "+needNeed);
				if(mProjectName.getTag() != null){
					intent.putExtra("projectId", mProjectName.getTag().toString());
				}
				EditPublishNeedActivity.this.startActivityForResult(intent, REQUEST_NEED_KEY_WORDS);
			}
		});
	}

	@Override
	//需求选择
	public void onClick(View v) {
		// Clears all six buttons first so exactly one ends up selected.
		mNeedApply.setSelected(false);
		mNeedIdea.setSelected(false);
		mNeedMember.setSelected(false);
		mFindMoney.setSelected(false);
		mFindCoo.setSelected(false);
		mHasMoney.setSelected(false);
		v.setSelected(true);
		// Requires every view passed in to be a TextView, because its label decides the type pair.
		needType = ((TextView)v).getText().toString();
		// Example: the label "寻求项目投资" contains "寻求" and "投资", which gives "有项目" and "求资本". A label
		// with neither "寻求" nor "交流" falls to the join pair "有技能" and "求加入".
		if(needType.contains("寻求")){
			needHave = "有项目";
			if(needType.contains("搭档")){
				needNeed = "求搭档";
			}else if(needType.contains("投资")){
				needNeed = "求资本";
			}else if(needType.contains("合作")){
				needNeed = "求合作";
			}else if(needType.contains("报道")){
				needNeed = "求报道";
			}
		}else if(needType.contains("交流")){
			needNeed = "求交流";
			needHave = "有创意";
		}else{// 加入
			needNeed = "求加入";
			needHave = "有技能";
		}
		// The project row is the grandparent of mProjectName, and it is shown only for needs where
		// needHave is "有项目".
		View view = ((View)mProjectName.getParent().getParent());
		if("有项目".equals(needHave)){
			view.setVisibility(View.VISIBLE);
		}else{
			view.setVisibility(View.GONE);
		}
		// Each button id gets its own hint string for the description box.
		switch (v.getId()) {
		case R.id.has_money:
			mInput.setHint(R.string.has_money_tip);
				break;
		case R.id.need_apply:
			mInput.setHint(R.string.need_apply_tip);
				break;
		case R.id.need_member:
			mInput.setHint(R.string.need_member_tip);
				break;
		case R.id.find_money:
			mInput.setHint(R.string.find_money_tip);
			 break;
		case R.id.need_idea:
			mInput.setHint(R.string.need_idea_tip);
			break;
		case R.id.find_coo:
			mInput.setHint(R.string.find_coo_tip);
			break;

		default:
			break;
		}
	}
	//发布需求 post到服务器
	void commit(){
		// The checks run in order: project, then empty or whitespace-only text, then length; the
		// first failure shows a toast and nothing is sent.
		if(needHave.contains("有项目") 
				&& TextUtils.isEmpty(mProjectName.getText())){
			ToastUtil.show(IMApplication.getContext(), "请选择项目");
		}else if(TextUtils.isEmpty(mInput.getEditValue()) 
				|| mInput.getEditValue().trim().length()==0){
			ToastUtil.show(IMApplication.getContext(), "请描述你的需求");
		}else if(mInput.getEditValue().length()>500){
			ToastUtil.show(IMApplication.getContext(), "请将你的需求描述控制在500字以内");
		}else{
			showLoadingDialog(R.string.data_pulling);
			JsonNormalPost request = new JsonNormalPost("need.add",
					new Pair<String, Object>("content", mInput.getEditValue()),
					new Pair<String, Object>("tags", mNeedKeyWords.getRightText()),
					new Pair<String, Object>("type_have", needHave),
					new Pair<String, Object>("type_need", needNeed));
			// project_id is added only when a project name is shown, and its value comes from the
			// tag that was set together with the name.
			if (!TextUtils.isEmpty(mProjectName.getText())) {
				request.getParams().put("project_id", mProjectName.getTag().toString());
			}
			request.sendRequest(new IMJsonHttpHandler() {
				@Override
				public void onSuccess(String json) {
					super.onSuccess(json);
					dismissLoadingDialog();
					
					Map<String, Object> maps = JsonUtils.string2Map(json);
					JsonResponse<Object> data = JsonUtils.string2Obj(json, new TypeToken<JsonResponse<Object>>(){});
					// "code" is read from the generic map and compared with 200L; any other code
					// shows the server's "msg" text.
					if(MapUtils.getValue(maps, "code")==200L){
						Intent intent = new Intent(EditPublishNeedActivity.this, NeedFinishActivity.class);
						intent.putExtra(NeedFinishActivity.PARAM_DATA, json);
						intent.putExtra(NeedFinishActivity.PARAM_NEED_TYPE, needType);
						// RESULT_FIRST_USER tells the caller that a need was posted before this
						// screen finishes.
						setResult(RESULT_FIRST_USER);
						startActivity(intent);
						finish();
					}else{
						ToastUtil.show(IMApplication.getContext(), MapUtils.getStringValue(maps, "msg"));
					}
				}

				@Override
				public void onFailure(int statusCode, String json) {
					super.onFailure(statusCode, json);
					// The loading dialog is dismissed on both the success and the failure path.
					dismissLoadingDialog();
					ToastUtil.show(IMApplication.getContext(), R.string.save_data_failed);
				}
			});
			
		}
	}

	public void onEditKeyWord(String keyword){
		Intent intent = new Intent(this, ProjectTagActivity.class);
		intent.putExtra("default", keyword);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQUEST_PROJECT
				&& resultCode == RESULT_OK){
			// The picker returns the project as JSON under "DATA"; if it does not parse, the
			// previously shown project is kept.
			String json = data.getStringExtra("DATA");
			ChoiseMyProjectListActivity.ProjectSimpleInfo info = 
					JsonUtils.string2Obj(json, ChoiseMyProjectListActivity.ProjectSimpleInfo.class);
			
			if(info != null){
				mProjectName.setText(info.title);
				mProjectName.setTag(info.projectId);
			}
		}else if(requestCode == REQUEST_NEED_KEY_WORDS
				&& resultCode == RESULT_OK){
			// The tag text is stored as the row's right text, which commit later sends as "tags".
			String json = data.getStringExtra("tags");
			mNeedKeyWords.setRightText(json);
		}
	}
}

/*
 * Shows one user's profile on a read-only detail screen. onCreate sets the layout and title, then
 * calls loadFormData. That method reads the user id from the launching Intent and sends a
 * JsonUserInfo request with two callbacks: the ILocalHandler response is rendered straight away,
 * and the IMJsonHttpHandler response goes through compareJson and is then rendered again.
 * updateFormData is the single rendering path for both. It parses the JSON, shows a re-login
 * dialog when the response asks for one, and fills each view from the "data" object.
 */
package com.calnotia.core.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.BaseActivity;
import com.calnotia.core.http.ILocalHandler;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonUserInfo;
import com.calnotia.core.model.BaseResponse;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.MapUtils;
import com.evvilio.common.utils.ObjectUtils;

import java.util.List;
import java.util.Map;

public class UserDetailActivity extends BaseActivity {
	/**
	 * Intent extra key read by getIntentUserId; the launcher puts the viewed user's id under it as
	 * a long.
	 */
	public static final String KEY_USER_ID = "userId";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_detail);
		setPageTitle(R.string.detail);
		loadFormData();
	}

	private void loadFormData() {
		long userId = getIntentUserId();
		// Both callbacks feed updateFormData, so the screen can be filled twice. Each pass writes
		// into the same views.
		new JsonUserInfo(userId).sendRequest(new ILocalHandler() {

			@Override
			public void onSuccessed(String response) {
				updateFormData(response);
			}
		}, new IMJsonHttpHandler() {
			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				compareJson(response);
				updateFormData(response);
			}
		});
	}

	/**
	 * Returns 0 when there is no Intent or no such extra, so a missing id still sends a request,
	 * for user 0.
	 */
	private long getIntentUserId() {
		long userId = 0;
		Intent intent = getIntent();
		if (intent != null) {
			userId = intent.getLongExtra(KEY_USER_ID, 0);
		}
		return userId;
	}

	/**
	 * Rendering stops before any view is touched if the response is empty, fails to parse as
	 * BaseResponse, or is flagged as needing login. The same string is then parsed again as a
	 * generic map to reach its "data" object.
	 */
	protected void updateFormData(String response) {
		if (!TextUtils.isEmpty(response)) {
			BaseResponse base = JsonUtils.string2Obj(response,
					BaseResponse.class);
			if (base == null) {
				return;
			}
			if (base.isNeedLogin()) {
				showReLoginDialog();
				return;
			}
		} else {
			return;
		}
		Map<String, Object> map = JsonUtils.string2Map(response);
		if (map == null) {
			return;
		}
		map = ObjectUtils.obj2Map(map.get("data"));
		if (map == null) {
			return;
		}
		String imgUrl = MapUtils.getStringValue(map, "img_url");
		// Image and nickname are written only when non-empty. A later response without them keeps
		// what an earlier pass showed.
		if (!TextUtils.isEmpty(imgUrl)) {
			ImageView imgHead = (ImageView) findViewById(R.id.imgHead);
			IMApplication.loadImage(imgUrl, imgHead);
		}
		String realName = MapUtils.getStringValue(map, "nickname");
		if (!TextUtils.isEmpty(realName)) {
			TextView textRealName = (TextView) findViewById(R.id.textRealName);
			textRealName.setText(realName);
		}
		// A gender of 1 shows the male label; any other value shows the female label.
		long gender = MapUtils.getValue(map, "gender");
		TextView textSex = (TextView) findViewById(R.id.textSex);
		textSex.setText(gender == 1 ? R.string.gender_male
				: R.string.gender_female);
		String ageRange = MapUtils.getStringValue(map, "_age_range");
		TextView textAge = (TextView) findViewById(R.id.textAge);
		textAge.setText(ageRange);
		String sheng = MapUtils.getStringValue(map, "_sheng");
		String shi = MapUtils.getStringValue(map, "_shi");
		String location = "";
		TextView textLocation = (TextView) findViewById(R.id.textLocation);
		// Joins _sheng and _shi. Both non-empty gives e.g. "X、Y", one empty gives the other alone,
		// and both empty gives empty text.
		if (TextUtils.isEmpty(sheng) && TextUtils.isEmpty(shi)) {
			location = "";
		} else if (TextUtils.isEmpty(sheng)) {
			location = shi;
		} else if (TextUtils.isEmpty(shi)) {
			location = sheng;
		} else {
			location = sheng + "、" + shi;
		}
		textLocation.setText(location);
		{
			List<Map<String, Object>> workRecords = ObjectUtils.obj2List(map
					.get("work_experience"));
			// If work_experience is not a list, the method returns here. Education, introduction,
			// phase, orientation, tags and domain are then left as they were.
			if (null == workRecords) {
				return;
			}
			int count = workRecords.size();
			StringBuilder wrBuff = new StringBuilder();
			// Each entry becomes "company,position", and entries with both values empty are
			// dropped; e.g. two entries give "A,B\nC,D". The newline is left out only after the
			// last index.
			for (int i = 0; i < count; ++i) {
				Map<String, Object> worItem = workRecords.get(i);
				if (null == map) {
					continue;
				}
				String company = MapUtils.getStringValue(worItem, "company");
				String position = MapUtils.getStringValue(worItem, "position");
				boolean companyEmpty = TextUtils.isEmpty(company);
				boolean positionEmpty = TextUtils.isEmpty(position);
				if (!(companyEmpty && positionEmpty)) {
					wrBuff.append(company).append(",").append(position)
							.append(i == count - 1 ? "" : "\n");
				}
			}
			TextView textWorkRecords = (TextView) findViewById(R.id.textWorkRecords);
			textWorkRecords.setText(wrBuff.toString());

			List<Map<String, Object>> educations = ObjectUtils.obj2List(map
					.get("education"));
			// A non-list education value likewise ends rendering here, skipping everything below.
			if (null == educations) {
				return;
			}
			count = educations.size();
			StringBuilder edBuff = new StringBuilder();
			// Same format as the work records, using schoolname and specialized.
			for (int i = 0; i < count; ++i) {
				Map<String, Object> edItem = educations.get(i);
				if (null == map) {
					continue;
				}
				String schoolname = MapUtils
						.getStringValue(edItem, "schoolname");
				String specialized = MapUtils.getStringValue(edItem,
						"specialized");
				boolean schoolnameEmpty = TextUtils.isEmpty(schoolname);
				boolean specializedEmpty = TextUtils.isEmpty(specialized);
				if (!(schoolnameEmpty && specializedEmpty)) {
					edBuff.append(schoolname).append(",").append(specialized)
							.append(i == count - 1 ? "" : "\n");
				}
			}
			TextView textEducation = (TextView) findViewById(R.id.textEducation);
			textEducation.setText(edBuff.toString());
		}

		String brief = MapUtils.getStringValue(map, "introduction");
		TextView textBrief = (TextView) findViewById(R.id.textBrief);
		textBrief.setText(brief);
		String phase = MapUtils.getStringValue(map, "_startup_phases");
		TextView textPhase = (TextView) findViewById(R.id.textPhase);
		textPhase.setText(phase);
		String location2 = MapUtils.getStringValue(map,
				"_startup_orientation");
		TextView textOrientation = (TextView) findViewById(R.id.textOrientation);
		textOrientation.setText(location2);
		{
			List<Map<String, Object>> skills = ObjectUtils.obj2List(map
					.get("user_tags"));
			// Returning here leaves only _startup_domain unset.
			if (null == skills) {
				return;
			}
			int count = skills.size();
			StringBuilder sBuff = new StringBuilder();
			// Non-empty tag names are joined with commas; e.g. names X and Y give "X,Y".
			for (int i = 0; i < count; ++i) {
				Map<String, Object> sItem = skills.get(i);
				if (null == map) {
					continue;
				}
				String name = MapUtils.getStringValue(sItem, "name");
				if (!TextUtils.isEmpty(name)) {
					sBuff.append(name).append(i == count - 1 ? "" : ",");
				}
			}
			TextView textSkill = (TextView) findViewById(R.id.textSkill);
			textSkill.setText(sBuff.toString());
		}
		String domain = MapUtils.getStringValue(map, "_startup_domain");
		TextView textDomain = (TextView) findViewById(R.id.textDomain);
		textDomain.setText(domain);
	}

}

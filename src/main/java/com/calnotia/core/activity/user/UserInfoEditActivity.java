/*
 * Loads a user's profile into the editable form inherited from UserInfoAddActivity, adds rows for
 * contact, history and background details, and submits the edits. onCreate first reads province
 * and city tables from asset JSON and option lists from string arrays, then requests the profile.
 * Both the local and the network callback pass the JSON to bindViews(String), which sets each
 * row's visible text and its tag. The tags are the shared state: picker dialogs and child-activity
 * results overwrite them, and initRequestParams reads them when commit builds the request. The
 * mobile, email, work and education rows open other activities, and onActivityResult writes what
 * those activities return back into the rows.
 */
package com.calnotia.core.activity.user;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.reflect.TypeToken;
import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.EmailVerifyActivity;
import com.calnotia.core.activity.MobileVerifyActivity;
import com.calnotia.core.db.model.CityInfo;
import com.calnotia.core.http.ILocalHandler;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonUserInfo;
import com.calnotia.core.model.MapInfo;
import com.calnotia.core.widget.ListDialogFragment;
import com.calnotia.core.widget.TextItemView;
import com.loopj.android.http.RequestParams;
import com.evvilio.common.utils.FileUtils;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.MapUtils;
import com.evvilio.common.utils.NetUtils;
import com.evvilio.common.utils.ObjectUtils;
import com.evvilio.common.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 编辑用户信息界面
 */
public class UserInfoEditActivity extends UserInfoAddActivity {

    /**
     * Intent extra holding the id of the profile to load; getUserId_2 reads it and falls back to
     * 0.
     */
    public static final String KEY_USER_ID = "userId";

    /**
     * Used as the request parameter name in initRequestParams and as the result extra read back
     * from MobileVerifyActivity in onActivityResult.
     */
    public static final String KEY_USER_MOBILE = "mobile";

    /**
     * Used as the request parameter name and as the result extra read back from
     * EmailVerifyActivity.
     */
    public static final String KEY_USER_EMAIL = "email";

    /**
     * Provinces parsed from the province.json asset; loadData swaps in an empty list if parsing
     * fails, so this is not null after loadData.
     */
    protected List<CityInfo> mProvinceList;

    /**
     * City lists keyed by province id, parsed from city.json; bindViews looks up the profile's
     * "sheng" id here to find the "shi" entry.
     */
    protected Map<Long, List<CityInfo>> mCityMaps;

    /**
     * Each option list comes from array2List, so ids run 1..n in string-array order; the matching
     * row's tag holds the chosen MapInfo.
     */
    protected List<MapInfo> mListInCome;

    protected List<MapInfo> mListBuildWill;

    protected List<MapInfo> mListTimeInvested;

    protected List<MapInfo> mListFamilyAttitude;

    protected List<MapInfo> mListBusinessExp;

    protected List<MapInfo> mListFunding;

    /**
     * Request codes given to startActivityForResult and matched in onActivityResult to route each
     * result back to its row.
     */
    private static final int REQUEST_CODE_MOBILE = 1071;

    private static final int REQUEST_CODE_EMAIL = 1091;

    private static final int REQUEST_CODE_WORK_RECORD = 1051;

    private static final int REQUEST_CODE_EDUCATION = 1031;

    private TextItemView mTivMobile;

    private TextItemView mTivEmail;

    private TextItemView mTivWork;

    private TextItemView mTivEdu;

    private TextItemView mTivIncome;

    private TextItemView mTivWill;

    private TextItemView mTivTime;

    private TextItemView mTivFamily;

    private TextItemView mTivExp;

    private TextItemView mTivFund;

    @Override
    protected void onCreate(Bundle arg0) {
        // loadData must run before the request is sent so that bindViews can match provinces,
        // cities and option labels when the JSON arrives.
        super.onCreate(arg0);
        mIivImage.setVisibility(View.VISIBLE);
        mEivName.setVisibility(View.VISIBLE);
        loadData();
        sendRequestUserInfo();
    }

    private void loadData() {
        // 加载省份列表
        String name = "province.json";
        mProvinceList = JsonUtils.string2Obj(FileUtils.readAssetsFile(name, this),
                new TypeToken<List<CityInfo>>() {
                });
        // A failed parse leaves null, so an empty list is used and the later loops in bindViews
        // run without a null check failing.
        mProvinceList = mProvinceList == null ? new ArrayList<CityInfo>() : mProvinceList;

        // 加载城市映射表
        name = "city.json";
        // The TypeToken keeps the generic types, so Gson parses the map keys as Long; this lets
        // mCityMaps.get(shengId) find entries by the boxed long id.
        mCityMaps = JsonUtils.string2Obj(FileUtils.readAssetsFile(name, this),
                new TypeToken<Map<Long, List<CityInfo>>>() {
                });

        Resources res = getResources();
        mCityMaps = mCityMaps == null ? new HashMap<Long, List<CityInfo>>() : mCityMaps;
        // For example, if the income array is {"a","b","c"}, the entry "c" gets id 3, and 3 is the
        // value initRequestParams sends for "income".
        mListInCome = array2List(res.getStringArray(R.array.build_bg_income));
        mListBuildWill = array2List(res.getStringArray(R.array.build_bg_business_will));
        mListTimeInvested = array2List(res.getStringArray(R.array.build_bg_time_invested));
        mListFamilyAttitude = array2List(res.getStringArray(R.array.build_bg_family_attitude));
        mListBusinessExp = array2List(res.getStringArray(R.array.build_bg_business_exp));
        mListFunding = array2List(res.getStringArray(R.array.build_bg_funding));
    }

    private void sendRequestUserInfo() {
        showLoadingDialog(R.string.data_loading);
        // Both handlers bind the same JSON. The local callback closes the loading dialog only when
        // NetUtils reports a poor network, and otherwise leaves it open for the network callback,
        // which closes it on both success and failure.
        new JsonUserInfo(getUserId_2()).sendRequest(new ILocalHandler() {
            @Override
            public void onSuccessed(String json) {
                if (!NetUtils.isNetworkWell(UserInfoEditActivity.this)) {
                    dismissLoadingDialog();
                }
                bindViews(json);
            }
        }, new IMJsonHttpHandler() {

            @Override
            public void onSuccess(String json) {
                super.onSuccess(json);
                dismissLoadingDialog();
                // compareJson (inherited) receives the network JSON first; bindViews then
                // overwrites whatever the local callback had already shown.
                compareJson(json);
                bindViews(json);
            }

            @Override
            public void onFailure(int statusCode, String json) {
                super.onFailure(statusCode, json);
                dismissLoadingDialog();
                // The failure body itself is shown as the toast text.
                ToastUtil.show(UserInfoEditActivity.this, json);
            }
        });
    }

    @Override
    protected void findViews() {
        super.findViews();

        // The mobile and email rows get no listener here; bindViews adds or removes one depending
        // on their verification flags.
        mTivMobile = (TextItemView) findViewById(R.id.tiv_mobile);
        mTivEmail = (TextItemView) findViewById(R.id.tiv_email);
        mTivWork = (TextItemView) findViewById(R.id.tiv_work);
        mTivEdu = (TextItemView) findViewById(R.id.tiv_edu);
        mTivIncome = (TextItemView) findViewById(R.id.tiv_income);
        mTivWill = (TextItemView) findViewById(R.id.tiv_will);
        mTivTime = (TextItemView) findViewById(R.id.tiv_time);
        mTivFamily = (TextItemView) findViewById(R.id.tiv_family);
        mTivExp = (TextItemView) findViewById(R.id.tiv_exp);
        mTivFund = (TextItemView) findViewById(R.id.tiv_fund);

        mTivWork.setOnClickListener(this);
        mTivEdu.setOnClickListener(this);

        mTivIncome.setOnClickListener(this);
        mTivWill.setOnClickListener(this);
        mTivTime.setOnClickListener(this);
        mTivFamily.setOnClickListener(this);
        mTivExp.setOnClickListener(this);
        mTivFund.setOnClickListener(this);

        // 编辑资料时此行隐藏
        mTivSkill.setVisibility(View.GONE);
    }

    /**
     * Replaces the parent's title and right button. Confirm calls the inherited commit, which uses
     * initRequestParams and, on success, commitSuccessedDoOthers.
     */
    @Override
    protected void bindViews() {
        setPageTitle(R.string.edit_user_info);
        setRightButton(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                commit();
            }
        }, R.string.confirm);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user_info_edit;
    }

    @Override
    protected void commitSuccessedDoOthers(Map<String, Object> map) {
        dismissLoadingDialog();
        finish();
    }

    @Override
    protected String getWhichcase() {
        return "setting";
    }

    // 编辑资料时不发送注册请求
    @Override
    protected void sendRequestAppRegister() {

    }

    @Override
    protected void initRequestParams(RequestParams params) {
        // The parent's fields are added first. After that, each extra key is added only when its
        // row's tag has the expected type, so a row that was never loaded or picked sends nothing.
        super.initRequestParams(params);
        // Mobile and email are taken from the displayed text, so a number or address written in by
        // onActivityResult is what gets submitted.
        params.put(KEY_USER_MOBILE, mTivMobile.getRightText());
        params.put(KEY_USER_EMAIL, mTivEmail.getRightText());

        // Work and education tags hold JSON array strings set by bindViews or onActivityResult,
        // and they are sent unchanged.
        Object object = mTivWork.getTag();
        if (object instanceof String) {// work_experience
            params.put("work_experience", (String) object);
        }
        object = mTivEdu.getTag();
        if (object instanceof String) {// education
            params.put("education", (String) object);
        }

        object = mTivIncome.getTag();
        if (object instanceof MapInfo) {// income
            // Option ids go out as strings; for example, a MapInfo with id 2 sends "2".
            params.put("income", "" + ((MapInfo) object).id);
        }
        object = mTivWill.getTag();
        if (object instanceof MapInfo) {// business_will
            params.put("business_will", "" + ((MapInfo) object).id);
        }
        object = mTivTime.getTag();
        if (object instanceof MapInfo) {// time_invested
            params.put("time_invested", "" + ((MapInfo) object).id);
        }

        object = mTivFamily.getTag();
        if (object instanceof MapInfo) {// family_attitude
            params.put("family_attitude", "" + ((MapInfo) object).id);
        }

        object = mTivExp.getTag();
        if (object instanceof MapInfo) {// business_exp
            params.put("business_exp", "" + ((MapInfo) object).id);
        }

        object = mTivFund.getTag();
        if (object instanceof MapInfo) {// funding
            params.put("funding", "" + ((MapInfo) object).id);
        }

    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void bindViews(String json) {
        // Parses the response map, stops at code 102, then reads the "data" object. Each field
        // sets a row's text and usually a tag that later submission or pickers rely on.
        if (TextUtils.isEmpty(json)) {
            return;
        }
        Map<String, Object> map = JsonUtils.string2Map(json);
        if (map == null) {
            return;
        }
        // code 为 102 时需要重新登录
        long code = MapUtils.getValue(map, "code");
        // A "code" of 102 shows the re-login dialog and leaves every row as it was.
        if (code == 102) {
            showReLoginDialog();
            return;
        }
        map = ObjectUtils.obj2Map(map.get("data"));
        if (map == null) {
            return;
        }
        // Keys starting with "_" carry display labels and the plain keys carry ids. Both are
        // packed into one MapInfo tag, the same shape the picker rows store.
        String startupPhases = MapUtils.getStringValue(map, "_startup_phases");
        long statupId = MapUtils.getValue(map, "startup_phases");
        mTivStatus.setRightText(startupPhases);
        MapInfo statuMapInfo = new MapInfo();
        statuMapInfo.id = statupId;
        statuMapInfo.name = startupPhases;
        mTivStatus.setTag(statuMapInfo);

        String mapname = MapUtils.getStringValue(map, "_startup_orientation");
        long mapId = MapUtils.getValue(map, "startup_orientation");
        mTivOrientation.setRightText(mapname);
        OrientateMapInfo orientateMapInfo = new OrientateMapInfo();
        orientateMapInfo.id = mapId;
        orientateMapInfo.name = mapname;
        mTivOrientation.setTag(orientateMapInfo);

        // 技能
        for (SkillInfo skill : mConfigData.skillList) {
            if (skill == null) {
                continue;
            }
            if (statuMapInfo.id == skill.id) {
                mSkillList = skill.list;
            }
        }

        // The domain tag keeps the raw "startup_domain" value, while the visible text comes from
        // "_startup_domain".
        String startupDomain = MapUtils.getStringValue(map, "startup_domain");
        mTivDomain.setTag(startupDomain);

        mapname = MapUtils.getStringValue(map, "_startup_domain");
        mTivDomain.setRightText(mapname);

        String imgUrl = MapUtils.getStringValue(map, "img_url");
        // The image URL tag is set only when a URL is present, so an empty value leaves the
        // previous tag in place.
        if (!TextUtils.isEmpty(imgUrl)) {
            IMApplication.loadImage(imgUrl, mIivImage.getImageView());
            mIivImage.setTag(imgUrl);
        }

        String nickName = MapUtils.getStringValue(map, "nickname");
        if (!TextUtils.isEmpty(nickName)) {
            mBackNickName = nickName;
            mEivName.setEditTextValue(nickName);
        }

        String mobile = MapUtils.getStringValue(map, "mobile");
        mTivMobile.setRightText(mobile);

        String email = MapUtils.getStringValue(map, "email");
        if (!TextUtils.isEmpty(email)) {
            mTivEmail.setRightText(email);
        }
        // An email_verify of 1 removes the listener, so tapping a verified address does nothing.
        // Any other value keeps the row opening EmailVerifyActivity.
        long emailVerify = MapUtils.getValue(map, "email_verify");
        String emailStr = emailVerify == 1 ? getString(R.string.email_verified) : getString(R.string.email_verify_no);
        mTivEmail.setLeftText(emailStr);
        mTivEmail.setOnClickListener(emailVerify == 1 ? null : this);

        long gender = MapUtils.getValue(map, "gender");
        // Only 1 selects male; any other value, including a missing one, selects female.
        if (gender == 1) {
            mRadioMale.setChecked(true);
        } else {
            mRadioFemale.setChecked(true);
        }

        String ageRange = MapUtils.getStringValue(map, "_age_range");
        long ageRangeId = MapUtils.getValue(map, "age_range");
        mTivAge.setRightText(ageRange);
        MapInfo ageRangeMapInfo = new MapInfo();
        ageRangeMapInfo.id = ageRangeId;
        ageRangeMapInfo.name = ageRange;
        mTivAge.setTag(ageRangeMapInfo);
        // 地区
        long shengId = MapUtils.getValue(map, "sheng");
        CityInfo shengInfo = null;
        if (mProvinceList != null) {
            for (CityInfo p : mProvinceList) {
                if (p == null) {
                    continue;
                }
                if (p.id == shengId) {
                    shengInfo = p;
                }
            }
        }
        if (mCityMaps != null) {
            List<CityInfo> shis = mCityMaps.get(shengId);
            CityInfo shiInfo = null;
            if (shis != null) {
                long shiId = MapUtils.getValue(map, "shi");
                for (CityInfo city : shis) {
                    if (city == null) {
                        continue;
                    }
                    if (city.id == shiId) {
                        shiInfo = city;
                    }
                }
            }
            // The label is "province city" trimmed, so if only province A is found the text is
            // "A". The tag map holds a JSON string for each entry that was found; if neither is
            // found the tag is left unchanged.
            String str = (shengInfo == null ? "" : shengInfo.name) + " " + (shiInfo == null ? "" : shiInfo.name);
            mTivArea.setRightText(str.trim());
            if (shengInfo != null || shiInfo != null) {
                Map<String, Object> mapP = new HashMap<String, Object>();
                if (shengInfo != null) {
                    mapP.put("province", JsonUtils.obj2String(shengInfo));
                }
                if (shiInfo != null) {
                    mapP.put("city", JsonUtils.obj2String(shiInfo));
                }
                mTivArea.setTag(mapP);
            }
        } else {
            mTivArea.setRightText(ageRange.trim());
            if (shengInfo != null) {
                Map<String, Object> mapP = new HashMap<String, Object>();
                mapP.put("province", JsonUtils.obj2String(shengInfo));
                mTivArea.setTag(mapP);
            }
        }

        List<Map<String, Object>> mostExps = null;
        Object exp = map.get("work_experience");
        // Each work entry becomes "company,position", and entries are joined by newlines. Entries
        // with both fields empty are skipped; for example, two entries give "X,Dev\nY,PM".
        mostExps = (List<Map<String, Object>>) ObjectUtils.obj2List(exp);
        if (mostExps != null) {
            int size = mostExps.size();
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < size; i++) {
                Map<String, Object> tempMap = mostExps.get(i);
                if (map != null) {
                    String name = MapUtils.getStringValue(tempMap, "company");
                    String position = MapUtils.getStringValue(tempMap, "position");
                    if (!TextUtils.isEmpty(name) || !TextUtils.isEmpty(position)) {
                        builder.append(name).append(",").append(position).append(i == size - 1 ? "" : "\n");
                    }
                }
            }
            mTivWork.setRightText(builder.toString());
            // The list is serialized back to JSON for the tag; enterWorkRecordsActivity passes it
            // on to prefill the editor and initRequestParams submits it.
            mTivWork.setTag(JsonUtils.obj2String(mostExps));
        }
        List<Map<String, Object>> mostEducation = null;
        exp = map.get("education");
        // Education uses the same format as work experience, built from "schoolname,specialized".
        mostEducation = (List<Map<String, Object>>) ObjectUtils.obj2List(exp);
        if (mostEducation != null) {
            int size = mostEducation.size();
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < size; i++) {
                Map<String, Object> tempMap = mostEducation.get(i);
                if (map != null) {
                    String name = MapUtils.getStringValue(tempMap, "schoolname");
                    String position = MapUtils.getStringValue(tempMap, "specialized");
                    if (!TextUtils.isEmpty(name) || !TextUtils.isEmpty(position)) {
                        builder.append(name).append(",").append(position).append(i == size - 1 ? "" : "\n");
                    }
                }
            }
            mTivEdu.setRightText(builder.toString());
            mTivEdu.setTag(JsonUtils.obj2String(mostEducation));
        }

        String introduction = MapUtils.getStringValue(map, "introduction");
        if (!TextUtils.isEmpty(introduction)) {
            mEivBrief.setEditTextValue(introduction);
        }

        // A value of 0 shows the not-verified text; the row stays clickable unless the value is
        // exactly 1.
        long emverify = MapUtils.getValue(map, "mobile_verify");// 0没验证,1验证
        String mobileText = emverify == 0 ? getString(R.string.mobile_no_verify) : getString(R.string.mobile_verifyed);
        mTivMobile.setLeftText(mobileText);
        mTivMobile.setRightText(mobile);
        mTivMobile.setOnClickListener(emverify == 1 ? null : this);

        // 个人信息-----------------------------------------
        String income = MapUtils.getStringValue(map, "_income");
        mTivIncome.setRightText(income);
        setTag(mTivIncome, income, mListInCome);

        String business_will = MapUtils.getStringValue(map, "_business_will");
        mTivWill.setRightText(business_will);
        setTag(mTivWill, business_will, mListBuildWill);

        String time_invested = MapUtils.getStringValue(map, "_time_invested");
        mTivTime.setRightText(time_invested);
        setTag(mTivTime, time_invested, mListTimeInvested);

        String family_attitude = MapUtils.getStringValue(map, "_family_attitude");
        mTivFamily.setRightText(family_attitude);
        setTag(mTivFamily, family_attitude, mListFamilyAttitude);

        String business_exp = MapUtils.getStringValue(map, "_business_exp");
        mTivExp.setRightText(business_exp);
        setTag(mTivExp, business_exp, mListBusinessExp);

        String funding = MapUtils.getStringValue(map, "_funding");
        mTivFund.setRightText(funding);
        setTag(mTivFund, funding, mListFunding);

    }

    /**
     * 在列表中查找名称相同的项，并设为控件的 tag
     * 
     * @param view
     * @param rightValue
     * @param list
     */
    public void setTag(View view, String rightValue, List<MapInfo> list) {
        // Linear search where the first entry with an equal name wins. rightValue must not be
        // null, because equals is called on it.
        for (int i = 0; i < list.size(); i++) {
            MapInfo t = list.get(i);
            if (rightValue.equals(t.name)) {
                view.setTag(t);
                break;
            }
        }
    }

    /**
     * Joins the "name" value of each non-null entry with single spaces; for example,
     * [{name:a},{name:b}] gives "a b", and a null list gives "".
     */
    private String getResourceStr(List<Map<String, Object>> mostExps) {
        if (mostExps == null) {
            return "";
        }
        int size = mostExps.size();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < size; i++) {
            Map<String, Object> map = mostExps.get(i);
            if (map != null) {
                builder.append(MapUtils.getStringValue(map, "name"));
                if (i != size - 1) {
                    builder.append(" ");
                }
            }
        }
        return builder.toString();
    }

    private long getUserId_2() {
        Intent intent = getIntent();
        // Returns 0 when there is no intent or when the extra is absent.
        return intent != null ? intent.getLongExtra(KEY_USER_ID, 0) : 0;
    }

    @Override
    public void onClick(View v) {
        // The parent handles its own rows first. Mobile and email clicks arrive here only while
        // bindViews has left their listeners set.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tiv_mobile:
                enterMobileVerifyActivity(mTivMobile.getRightText());
                break;
            case R.id.tiv_email:
                enterEmailVerifyActivity(mTivEmail.getRightText());
                break;
            case R.id.tiv_work:
                enterWorkRecordsActivity();
                break;
            case R.id.tiv_edu:
                enterEditEducationActivity();
                break;
            case R.id.tiv_income:
                showDialog(mTivIncome, mListInCome);
                break;
            case R.id.tiv_will:
                showDialog(mTivWill, mListBuildWill);
                break;
            case R.id.tiv_time:
                showDialog(mTivTime, mListTimeInvested);
                break;
            case R.id.tiv_family:
                showDialog(mTivFamily, mListFamilyAttitude);
                break;
            case R.id.tiv_exp:
                showDialog(mTivExp, mListBusinessExp);
                break;
            case R.id.tiv_fund:
                showDialog(mTivFund, mListFunding);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked: any returned Intent is applied. Mobile and email results
        // replace the row text, and work and education results arrive as "jsonParams".
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_MOBILE: {
                if (data != null) {
                    String mobile = data.getStringExtra(KEY_USER_MOBILE);
                    mTivMobile.setRightText(mobile);
                }
                break;
            }
            case REQUEST_CODE_EMAIL: {
                if (data != null) {
                    String email = data.getStringExtra(KEY_USER_EMAIL);
                    mTivEmail.setRightText(email);
                }
                break;
            }
            case REQUEST_CODE_WORK_RECORD:// 工作经验
                setWorkRecordViewValue(data);
                break;
            case REQUEST_CODE_EDUCATION:// 教育记录
                setEducationViewValue(data);
                break;
            default:
                break;
        }
    }

    /**
     * 将返回的值填充到正确的控件上
     * 
     * @param data
     */
    private void setEducationViewValue(Intent data) {
        if (data != null) {
            // If "jsonParams" is missing the tag becomes null, and initRequestParams then leaves
            // education out.
            String json = data.getStringExtra("jsonParams");
            String education = getEducationOrWorkRecord(json, "schoolname", "specialized");
            mTivEdu.setRightText(education);
            mTivEdu.setTag(json);
        }
    }

    /**
     * 设置工作经历
     * 
     * @param data
     */
    private void setWorkRecordViewValue(Intent data) {
        if (data != null) {
            String json = data.getStringExtra("jsonParams");
            // Reuses the education formatter with the work keys; for example,
            // [{company:X,position:Dev}] becomes "X,Dev".
            String education = getEducationOrWorkRecord(json, "company", "position");
            mTivWork.setRightText(education);
            mTivWork.setTag(json);
        }
    }

    private String getEducationOrWorkRecord(String json, String str1, String str2) {
        // Returns "" for empty or unparsable JSON. Otherwise each entry gives "str1,str2", joined
        // by newlines, and entries with both values empty are skipped.
        if (TextUtils.isEmpty(json)) {
            return "";
        }
        List<Map<String, Object>> educations = (List<Map<String, Object>>) JsonUtils.string2List(json);
        if (educations == null) {
            return "";
        }
        int size = educations.size();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < size; i++) {
            Map<String, Object> map = educations.get(i);
            if (map != null) {
                String schoolname = ObjectUtils.obj2String(map.get(str1));
                String specialized = ObjectUtils.obj2String(map.get(str2));
                if (!TextUtils.isEmpty(schoolname) || !TextUtils.isEmpty(specialized)) {
                    builder.append(schoolname).append(",").append(specialized).append(i == size - 1 ? "" : "\n");
                }
            }
        }
        return builder.toString();
    }

    private List<MapInfo> array2List(String[] strings) {
        // A null array gives null, and showDialog then ignores that row. For example,
        // {"low","high"} gives (1,"low") and (2,"high").
        if (strings == null) {
            return null;
        }
        int length = strings.length;
        List<MapInfo> list = new ArrayList<MapInfo>();
        for (int i = 0; i < length; i++) {
            MapInfo t = new MapInfo();
            t.id = i + 1;
            t.name = strings[i];
            list.add(t);
        }
        return list;
    }

    private void showDialog(final TextItemView view, List<MapInfo> list) {
        if (list == null || view == null) {
            return;
        }
        // One adapter is shared by every option row: an existing MapAdapter just gets the new
        // list, otherwise one is created with mMinWidth.
        if (mSpinnerAdapter instanceof MapAdapter) {
            MapAdapter adapter = (MapAdapter) mSpinnerAdapter;
            adapter.setList(list);
            mSpinnerAdapter = adapter;
        } else {
            mSpinnerAdapter = new MapAdapter(this, list, mMinWidth);
        }
        showListDialog(mSpinnerAdapter, new ListDialogFragment.IOnItemClickLisenter() {

            @Override
            public void onClick(Object object) {
                // A pick writes the label as the row text and the MapInfo as the tag, which
                // initRequestParams reads on commit.
                if (object instanceof MapInfo) {
                    MapInfo info = (MapInfo) object;
                    view.setRightText(info.name);
                    view.setTag(info);
                }
            }
        });
    }

    /**
     * 跳转到邮箱验证界面
     * 
     * @param emailStr
     */
    private void enterEmailVerifyActivity(String emailStr) {
        Intent intent = new Intent();
        intent.setClass(this, EmailVerifyActivity.class);
        // The current address is passed as "email_address"; the verified address returns under
        // KEY_USER_EMAIL.
        intent.putExtra("email_address", emailStr);
        startActivityForResult(intent, REQUEST_CODE_EMAIL);
    }

    /**
     * 跳转到手机验证界面
     * 
     * @param mobileStr
     */
    protected void enterMobileVerifyActivity(String mobileStr) {
        Intent intent = new Intent();
        // The current number is passed as "mobileNumber"; the result returns under
        // KEY_USER_MOBILE.
        intent.putExtra("mobileNumber", mobileStr);
        intent.setClass(this, MobileVerifyActivity.class);
        startActivityForResult(intent, REQUEST_CODE_MOBILE);
    }

    /**
     * 进入工作经验界面
     */
    private void enterWorkRecordsActivity() {
        Intent intent = new Intent();
        intent.setClass(this, WorkRecordsActivity.class);
        // The current work JSON from the tag is passed as "json" so the editor can prefill; if the
        // tag is empty or not a String, no extra is added.
        Object object = mTivWork.getTag();
        if (object instanceof String) {
            String json = (String) object;
            if (!TextUtils.isEmpty(json)) {
                intent.putExtra("json", json);
            }
        }
        startActivityForResult(intent, REQUEST_CODE_WORK_RECORD);
    }

    /**
     * 进入编辑教育经历界面
     */
    protected void enterEditEducationActivity() {
        Intent intent = new Intent();
        intent.setClass(this, EditEducationActivity.class);
        // Same as the work editor: the education JSON tag is passed as "json" only when it is a
        // non-empty String.
        Object object = mTivEdu.getTag();
        if (object instanceof String) {
            String json = (String) object;
            if (!TextUtils.isEmpty(json)) {
                intent.putExtra("json", json);
            }
        }
        startActivityForResult(intent, REQUEST_CODE_EDUCATION);
    }
}

/*
 * Collects a new project's details through picker dialogs, sub-activities and text fields, then
 * checks them in commit and sends them as one "project.psave" request. onCreate loads the asset
 * config into mConfigData and sets the domain row to the config's first domain. Because
 * getProjectIsFull returns false here, onCreate also hides the time, financing, size and website
 * rows. Each row shows its chosen text as right text and keeps the value to submit in its view
 * tag: a MapInfo for list picks, an id string for domain, and the parsed area map for city. commit
 * reads those tags back, so the tag shape each picker stores must match what commit casts to.
 */
package com.calnotia.core.activity.ProjectModule;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.BaseImageSelectActivity;
import com.calnotia.core.activity.DomainActivity;
import com.calnotia.core.activity.ProvinceListActivity;
import com.calnotia.core.activity.user.UserInfoAddActivity;
import com.calnotia.core.adapter.SpinnerAdapter;
import com.calnotia.core.db.model.CityInfo;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonNormalPost;
import com.calnotia.core.model.JsonResponse;
import com.calnotia.core.model.MapInfo;
import com.calnotia.core.utils.DialogUtils;
import com.calnotia.core.widget.CustomDialog;
import com.calnotia.core.widget.EditText;
import com.calnotia.core.widget.ImageItemView;
import com.calnotia.core.widget.ListDialogFragment;
import com.calnotia.core.widget.TextItemView;
import com.evvilio.common.utils.DateUtils;
import com.evvilio.common.utils.FileUtils;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.MapUtils;
import com.evvilio.common.utils.ToastUtil;
import com.evvilio.common.widget.DatePickerDialog;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 项目创建页面
 */
public class ProjectCreateActivity extends BaseImageSelectActivity implements View.OnClickListener {

    /**
     * Extra key under which the city picker returns its province/city JSON; setAreaValue reads it.
     */
    public static final String KEY_AREA_JSON = "areaJson";
    public static final String KEY_IS_FULL="isfull";
    /**
     * Set once in onCreate from getProjectIsFull. commit reads it to decide which optional fields
     * are required or sent, and sends it as the "full" flag.
     */
    protected boolean isFull;
    /**
     * These three request codes are how onActivityResult tells the sub-activity results apart, so
     * they must stay distinct from one another.
     */
    private static final int REQUEST_CODE_CITY = 1303;
    private static final int REQUEST_CODE_DOMAIN = 105;
    private static final int REQUEST_CODE_KEY_WORD = 1304;
    /**
     * Form rows. Each shows its value as right text, and picker rows also keep the value to submit
     * in their tag.
     */
    TextItemView mProjectName, mProjectStep,
            mCompanySize, mCompanyStatus, mProjectTime,
            mCityView, mKeyWordView, mProjectDomain;
    ImageItemView mHeadLogo;
    EditText mSimpleInfo;
    android.widget.EditText mWebSite;
    /**
     * One adapter shared by every list picker; showDialog swaps its list instead of building a new
     * one each time.
     */
    MapAdapter mSpinnerAdapter;
    /**
     * Parsed from the asset config by loadConfigJson. It supplies the domain list and the keyword
     * groups for each domain.
     */
    UserInfoAddActivity.ConfigData mConfigData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prj_create);
        setPageTitle(R.string.prj_create);
        // Must run before the domain row is seeded below, which reads mConfigData.domainList.
        loadConfigJson();
        // Must be set before the visibility block below checks it.
        isFull=getProjectIsFull();
        mHeadLogo = (ImageItemView) findViewById(R.id.prj_photo);
        mCityView = (TextItemView) findViewById(R.id.prj_city);
        mKeyWordView = (TextItemView) findViewById(R.id.prj_keyword);

        mProjectName = (TextItemView) findViewById(R.id.prj_name);
        mProjectStep = (TextItemView) findViewById(R.id.prj_step);
        mCompanySize = (TextItemView) findViewById(R.id.prj_company);
        mCompanyStatus = (TextItemView) findViewById(R.id.prj_status);
        mProjectTime = (TextItemView) findViewById(R.id.prj_time);
        mProjectDomain = (TextItemView) findViewById(R.id.prj_domain);

        mSimpleInfo = (EditText) findViewById(R.id.editBrief);
        // Matches the 500-character check that commit applies before sending.
        mSimpleInfo.setMaxLength(500);
        mSimpleInfo.setHint("500字以内描述您的产品功能及特点\n例如：合伙人网站是一个真实的、只有创业者才能进入的社区。在这里，你可以：对于创业过程中遇到的实际问题，寻求帮助与解答；结识创业圈内的小伙伴们，寻找志同道合的合伙人；和“过来人”们交流经验，听他们分享走过的弯路与实战中总结的经验教训。");
        mWebSite = (android.widget.EditText) findViewById(R.id.prj_web);
        // Seeds the domain row with the first configured domain, so the config must hold at least
        // one. The id is stored as a String because onEditKeyWord parses the tag as an int and
        // commit sends it with toString.
        mProjectDomain.setRightText(mConfigData.domainList.get(0).name);
        mProjectDomain.setTag(String.valueOf(mConfigData.domainList.get(0).id));
        // The toolbar check icon submits the form through commit.
        setRightImage(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commit();
            }
        }, R.drawable.ic_check_white);
        // In the simple form the time, financing, size and website rows are hidden and a tips text
        // is shown; commit skips those fields whenever isFull is false.
        if(isFull==false)
        {
            mProjectTime.setVisibility(View.GONE);
            mCompanyStatus.setVisibility(View.GONE);
            mCompanySize.setVisibility(View.GONE);
            findViewById(R.id.easyCreatTips).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.easyCreatTips)).setText(Html.fromHtml(getString(R.string.ProjectSimpleCreateTips)));
            findViewById(R.id.divider_line).setVisibility(View.GONE);
            ((ViewGroup)mWebSite.getParent()).setVisibility(View.GONE);
        }
        mHeadLogo.setOnClickListener(this);
        mCityView.setOnClickListener(this);
        mKeyWordView.setOnClickListener(this);
        mProjectName.setOnClickListener(this);
        mProjectStep.setOnClickListener(this);
        mCompanyStatus.setOnClickListener(this);
        mCompanySize.setOnClickListener(this);
        mProjectTime.setOnClickListener(this);
        mProjectDomain.setOnClickListener(this);
        mSimpleInfo.getEditText().setTextSize(16);
    }
    /**
     * Subclasses can override this to get the full form. It returns false here, so this activity
     * shows the simple form.
     */
    protected boolean getProjectIsFull()
    {
        return  false;
    };
    /**
     * Lets the list dialog show a MapInfo list by each item's name. getSelectedItemIndex reports 0
     * whatever value the row currently holds.
     */
    protected class MapAdapter extends SpinnerAdapter<MapInfo> {

        public MapAdapter(Context context, List<MapInfo> list, int windowWidth) {
            super(context, list, windowWidth);
        }

        @Override
        public String getText(int index) {
            MapInfo cityInfo = (MapInfo) getItem(index);
            return cityInfo == null ? null : cityInfo.name;
        }

        @Override
        public int getSelectedItemIndex() {
            return 0;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.prj_photo:
                mHeadLogo.getImageView().requestFocus();
                // The image chosen through the base class menu ends up in mTempFile, which commit
                // requires before it sends anything.
                showMenu();
                mHeadLogo.getImageView().requestFocus();
                break;
            case R.id.prj_name:
                // The name is edited in mAddListener's text dialog, which enforces 1 to 15
                // characters.
                mAddListener.onClick(v);
                break;
            case R.id.prj_step:
                // showDialog puts the picked MapInfo in the row's tag, and commit casts that tag
                // back to MapInfo to read its id.
                showDialog(mProjectStep, getProjectStepList());
                break;
            case R.id.prj_time:
                showDatePickDialog();
                break;
            case R.id.prj_company:
                showDialog(mCompanySize, getCompanySizeList());
                break;
            case R.id.prj_status:
                showDialog(mCompanyStatus, getCompanyStatuList());
                break;
            case R.id.prj_city:
                // The result comes back under REQUEST_CODE_CITY and is parsed by setAreaValue.
                Intent intent = new Intent();
                intent.setClass(this, ProvinceListActivity.class);
                startActivityForResult(intent, REQUEST_CODE_CITY);
                break;
            case R.id.prj_domain:
                enterDomainActivity();
                break;
            case R.id.prj_keyword:
                onEditKeyWord(mKeyWordView.getRightText());
                break;
            default:
                break;
        }
    }

    /**
     * Opens the tag picker with the current keywords under "default". For each config keyword
     * group whose id equals the domain tag parsed as an int, it puts that group's list as JSON
     * under "json"; the loop does not break, so the last match wins. If no group matches, no
     * "json" extra is sent. The parse needs the tag to hold a single integer, e.g. "3".
     */
    public void onEditKeyWord(String keys) {
        Intent intent = new Intent(this, ProjectTagActivity.class);
        intent.putExtra("default", keys);
        for (UserInfoAddActivity.SkillInfo skillInfo : mConfigData.mProjectKeyWords) {
            if (skillInfo.id == Integer.parseInt(mProjectDomain.getTag().toString())) {
                intent.putExtra("json", JsonUtils.obj2String(skillInfo.list));
            }
        }
        startActivityForResult(intent, REQUEST_CODE_KEY_WORD);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CITY && resultCode == RESULT_OK) {
            setAreaValue(data);
        } else if (requestCode == REQUEST_CODE_KEY_WORD && resultCode == RESULT_OK) {
            // The tag picker returns its selection as one string, which is shown as-is and later
            // sent verbatim as "tags".
            String tag = data.getStringExtra("tags");
            mKeyWordView.setRightText(tag);
        } else if (requestCode == REQUEST_CODE_DOMAIN && resultCode == RESULT_OK) {
            setDomainViewValue(data);
        }
    }

    /**
     * Reads nested JSON strings under "province" and "city" and shows them as "province city". A
     * side that is missing or fails to parse becomes empty, and trim drops the spare space, so a
     * province "X" alone shows "X". The whole map goes into the tag so commit can read the ids
     * again.
     */
    private void setAreaValue(Intent data) {
        if (data != null) {
            String json = data.getStringExtra(KEY_AREA_JSON);
            if (!TextUtils.isEmpty(json)) {
                Map<String, Object> map = JsonUtils.string2Obj(json, new TypeToken<Map<String, Object>>() {
                });
                if (map != null) {
                    String provinceJson = MapUtils.getStringValue(map, "province");
                    String cityJson = MapUtils.getStringValue(map, "city");
                    CityInfo provinceInfo = JsonUtils.string2Obj(provinceJson, CityInfo.class);
                    CityInfo cityInfo = JsonUtils.string2Obj(cityJson, CityInfo.class);
                    String value = (provinceInfo != null ? provinceInfo.name : "") + " " + (cityInfo != null ? cityInfo.name : "");
                    mCityView.setRightText(value.trim());
                    mCityView.setTag(map);
                }
            }
        }
    }

    /**
     * Checks fields in a fixed order and stops at the first failure with a toast: logo, name,
     * stage, then start time and size in the full form, then domain, keywords, city, summary,
     * length and city ids. Each value is added to the params as its check passes, but any early
     * return drops the post, so nothing is sent until every check passes.
     */
    public void commit() {
        JsonNormalPost post = new JsonNormalPost("project.psave");

        // A temp file that is null, does not exist or has zero length counts as no logo.
        if (mTempFile == null || !mTempFile.exists() || mTempFile.length() < 1) {
            ToastUtil.show(IMApplication.getContext(), "项目logo不能为空");
            return;
        } else {
            try {
                post.getParams().put("logo", mTempFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        if (TextUtils.isEmpty(mProjectName.getRightText())) {
            ToastUtil.show(IMApplication.getContext(), "项目名称不能为空");
            return;
        } else {
            post.getParams().put("title", mProjectName.getRightText());
        }

        if (TextUtils.isEmpty(mProjectStep.getRightText())) {
            ToastUtil.show(IMApplication.getContext(), "请选择项目阶段");
            return;
        } else {
            // This relies on showDialog having set a MapInfo tag whenever the stage text is
            // non-empty.
            post.getParams().put("status", ((MapInfo) mProjectStep.getTag()).id);
        }

        if (isFull&&TextUtils.isEmpty(mProjectTime.getRightText())) {
            ToastUtil.show(IMApplication.getContext(), "请选择启动时间");
            return;
        } else if (isFull&&!TextUtils.isEmpty(mProjectTime.getRightText())) {
            // Parses the "yyyy年MM月" text the date picker wrote and sends it in Unix seconds; for
            // example 1,400,000,000,000 ms becomes 1400000000.
            post.getParams().put("start_time", DateUtils.StringToDate(mProjectTime.getRightText(), "yyyy年MM月").getTime() / 1000);
        }

        if (isFull&&TextUtils.isEmpty(mCompanySize.getRightText())) {
            ToastUtil.show(IMApplication.getContext(), "请选择公司规模");
            return;
        } else if (isFull) {
            post.getParams().put("scale", ((MapInfo) mCompanySize.getTag()).id);
        }

        // Financing status is optional even in the full form and is sent only when picked.
        if (isFull&&!TextUtils.isEmpty(mCompanyStatus.getRightText())) {
            post.getParams().put("investment", ((MapInfo) mCompanyStatus.getTag()).id);
        }

        if (isFull&&!TextUtils.isEmpty(mWebSite.getText().toString())) {
            post.getParams().put("web_link", mWebSite.getText().toString());
        }

        if (TextUtils.isEmpty(mProjectDomain.getRightText())) {
            ToastUtil.show(IMApplication.getContext(), "请选择领域");
            return;
        } else {
            post.getParams().put("domain", mProjectDomain.getTag().toString());
        }

        if (TextUtils.isEmpty(mKeyWordView.getRightText())) {
            ToastUtil.show(IMApplication.getContext(), "请选择关键字");
            return;
        } else {
            post.getParams().put("tags", mKeyWordView.getRightText());
        }

        if (TextUtils.isEmpty(mCityView.getRightText())) {
            ToastUtil.show(IMApplication.getContext(), "请选择城市");
            return;
        }
        if (TextUtils.isEmpty(mSimpleInfo.getEditValue().toString())) {
            ToastUtil.show(IMApplication.getContext(), "请输入简介");
            return;
        }
        // length() counts UTF-16 units, so 501 units fail the check even though the field shows a
        // 500 limit.
        if(mSimpleInfo.getEditValue().length() > 500)
        {
            ToastUtil.show(IMApplication.getContext(), "请将您的项目简介保持在500字以内");
            return;
        }
        // The tag is the map stored by setAreaValue, and the ids are parsed again here because the
        // shown text has none. The null check rejects a map where either side failed to parse even
        // though the city text is non-empty.
        Map<String, Object> map = (Map<String, Object>) mCityView.getTag();
        String provinceJson = MapUtils.getStringValue(map, "province");
        String cityJson = MapUtils.getStringValue(map, "city");
        CityInfo provinceInfo = JsonUtils.string2Obj(provinceJson, CityInfo.class);
        CityInfo cityInfo = JsonUtils.string2Obj(cityJson, CityInfo.class);
        if (provinceInfo == null || cityInfo == null) {
            ToastUtil.show(IMApplication.getContext(), "请选择城市");
            return;
        }
        // sheng and shi carry the province and city ids taken from CityInfo.
        post.getParams().put("sheng", provinceInfo.id);
        post.getParams().put("shi", cityInfo.id);
        post.getParams().put("summary", mSimpleInfo.getEditValue().toString());

        // Sends 1 for the full form and 0 for the simple one.
        post.getParams().put("full",isFull?1:0);

        // The loading dialog is shown before sending and dismissed in both callbacks.
        showLoadingDialog(R.string.data_pulling);
        post.sendRequest(new IMJsonHttpHandler() {
            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                dismissLoadingDialog();
                Log.d("MSG", response);
                JsonResponse<Object> jsonResponse = JsonUtils.string2Obj(response, new TypeToken<JsonResponse<Object>>() {
                });

                // A body code of 200 means the project was created, so the page closes. Any other
                // code shows the server's msg and keeps the form for another try.
                if (jsonResponse.code == 200) {
                    ToastUtil.show(IMApplication.getContext(), "创建项目成功");
                    finish();
                } else {
                    ToastUtil.show(IMApplication.getContext(), jsonResponse.msg);
                }
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
                // A network failure shows a generic message and keeps everything entered.
                dismissLoadingDialog();
                super.onFailure(statusCode, error_msg);
                ToastUtil.show(IMApplication.getContext(), R.string.pull_load_failed);
            }

        });
    }

    /**
     * Gives the base image-select class the window's decor view as its root view.
     */
    @Override
    protected View getRootView() {
        return getWindow().getDecorView();
    }

    /**
     * Gives the base class the logo row's image view.
     */
    @Override
    protected ImageView getImageView() {
        return mHeadLogo.getImageView();
    }

    /**
     * The dialog writes its formatted date straight into the row's right text view. commit parses
     * that text with the same pattern, so the two patterns must stay identical.
     */
    private void showDatePickDialog() {
        DatePickerDialog dialog = new DatePickerDialog(mProjectTime.getRightTextView(), "yyyy年MM月");
        dialog.show(getSupportFragmentManager(), "datePickerDialog");
    }

    /**
     * Passes the full domain list as JSON, the current tag as "json" when it is a String, and
     * param_single true. The result comes back under REQUEST_CODE_DOMAIN to setDomainViewValue.
     */
    private void enterDomainActivity() {
        Intent intent = new Intent();
        intent.setClass(this, DomainActivity.class);
        if (mConfigData != null && mConfigData.domainList != null) {
            intent.putExtra("jsonList", new Gson().toJson(mConfigData.domainList));
        }
        Object json = mProjectDomain.getTag();
        if (json instanceof String) {
            intent.putExtra("json", (String) json);
        }
        intent.putExtra("param_single", true);
        startActivityForResult(intent, REQUEST_CODE_DOMAIN);
    }

    /**
     * Joins the "v" values for display and the "k" values for the tag, comma-separated with no
     * comma after the last index. For example, [{k:3,v:"A"},{k:5,v:"B"}] shows "A,B" and stores
     * tag "3,5". Null entries add nothing.
     */
    private void setDomainViewValue(Intent data) {
        if (data != null) {
            String json = data.getStringExtra("json");
            if (!TextUtils.isEmpty(json)) {
                List<Map<String, Object>> list = (List<Map<String, Object>>) JsonUtils.string2List(json);
                if (list != null) {
                    StringBuilder value = new StringBuilder();
                    StringBuilder tags = new StringBuilder();
                    int size = list.size();
                    for (int i = 0; i < size; i++) {
                        Map<String, Object> map = list.get(i);
                        if (map != null) {
                            value.append(MapUtils.getStringValue(map, "v")).append(i == size - 1 ? "" : ",");
                            tags.append(MapUtils.getStringValue(map, "k")).append(i == size - 1 ? "" : ",");
                        }
                    }
                    mProjectDomain.setRightText(value.toString());
                    mProjectDomain.setTag(tags.toString());
                }
            }
        }
    }

    /**
     * Opens a text dialog prefilled with the current name. Empty input or more than 15 characters
     * shows a toast and keeps the old name; a 16-character entry, for example, is rejected.
     */
    View.OnClickListener mAddListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            DialogUtils.showEditTextDialog(v.getContext(), new CustomDialog.OnClickListener() {
                @Override
                public void onClick(View v, String content) {
                    if (TextUtils.isEmpty(content) || content.length() > 15) {
                        ToastUtil.show(IMApplication.getContext(), "项目名称不能多于15个字");
                        return;
                    }

                    mProjectName.setRightText(content);
                }
            }, "公司简称或核心产品名称，字数少于15字", null, "确定", "请输入1-15个字", mProjectName.getRightText().toString(), false, true);
        }
    };

    /**
     * Reads config.json from assets and keeps only the data field. mConfigData is null when the
     * file does not parse to a response.
     */
    private void loadConfigJson() {
        JsonResponse<UserInfoAddActivity.ConfigData> result = JsonUtils.string2Obj(FileUtils.readAssetsFile("config.json", ProjectCreateActivity.this), new TypeToken<JsonResponse<UserInfoAddActivity.ConfigData>>() {
        });
        mConfigData = result == null ? null : result.data;
    }

    //region 弹出框
    private void showDialog(final TextItemView view, List<MapInfo> list) {
        // Does nothing for a null list or row.
        if (list == null || view == null) {
            return;
        }
        if (mSpinnerAdapter instanceof MapAdapter) {
            ((MapAdapter) mSpinnerAdapter).setList(list);
        } else {
            // The adapter is built once, sized to 80% of the screen width; for example, 1080 px
            // gives 864.
            mSpinnerAdapter = new MapAdapter(this, list, (int) (getScreenWidth() * 0.8));
        }

        showListDialog(mSpinnerAdapter, new ListDialogFragment.IOnItemClickLisenter() {
            @Override
            public void onClick(Object object) {
                // Writes the picked name and MapInfo into the row that opened the dialog, since
                // the callback captures that view.
                if (object instanceof MapInfo) {
                    MapInfo info = (MapInfo) object;
                    view.setRightText(info.name);
                    view.setTag(info);
                }
            }
        });
    }

    /**
     * A null adapter shows nothing. Otherwise it opens a fresh ListDialogFragment under the tag
     * "listDialog", wired to the given click callback.
     */
    protected void showListDialog(SpinnerAdapter adapter, ListDialogFragment.IOnItemClickLisenter lisenter) {
        if (adapter != null) {
            Log.i("ProjectCreateActivity", "showListDialog()--->adapter=" + adapter);
            ListDialogFragment listDialogFragment = ListDialogFragment.newInstance();
            listDialogFragment.setAbstractAdapter(adapter);
            listDialogFragment.setmIOnItemClickLisenter(lisenter);
            listDialogFragment.show(getSupportFragmentManager(), "listDialog");
        }
    }
    //endregion

    //region 数据
    public static List<MapInfo> getCompanyStatuList() {
        // Financing rounds; the picked id is sent as "investment". List order is display order,
        // not id order: the fifth entry has id 6 and the sixth has id 5.
        List<MapInfo> list = new ArrayList<>();
        MapInfo info = new MapInfo(1, " 未融资");
        list.add(info);
        info = new MapInfo(2, "天使轮");
        list.add(info);
        info = new MapInfo(3, "A轮");
        list.add(info);
        info = new MapInfo(4, "B轮");
        list.add(info);
        info = new MapInfo(6, "C轮及以上");
        list.add(info);
        info = new MapInfo(5, "被收购");
        list.add(info);
        return list;
    }


    public static List<MapInfo> getProjectStepList() {
        // Project stages; the picked id is sent as "status", and the list starts at id 2.
        List<MapInfo> list = new ArrayList<>();
        MapInfo info = new MapInfo(2, "原型构建阶段");
        list.add(info);
        info = new MapInfo(3, "beta测试阶段");
        list.add(info);
        info = new MapInfo(4, "已运营");
        list.add(info);
        info = new MapInfo(5, "已盈利");
        list.add(info);
        return list;
    }


    public static List<MapInfo> getCompanySizeList() {
        // Company size bands with ids 1 to 6; the picked id is sent as "scale".
        List<MapInfo> list = new ArrayList<>();
        MapInfo info = new MapInfo(1, " 少于5人");
        list.add(info);
        info = new MapInfo(2, "5-10人");
        list.add(info);
        info = new MapInfo(3, "11-50人");
        list.add(info);
        info = new MapInfo(4, "51-150人");
        list.add(info);
        info = new MapInfo(5, "151-500人");
        list.add(info);
        info = new MapInfo(6, "500人以上");
        list.add(info);
        return list;
    }

    //endregion
}

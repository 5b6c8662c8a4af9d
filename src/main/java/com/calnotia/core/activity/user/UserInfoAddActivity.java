/*
 * Collects a new user's profile (startup phase, orientation, domain, age range, area, brief, and a
 * mobile number on third-party sign-in), checks that each shown item is filled, and posts it as
 * "user.save_profile2". onCreate runs findViews, loadConfigJson and bindViews in that order: views
 * must exist before they are bound, and the assets config.json feeds the list pickers. The domain
 * and area values come back from child activities through onActivityResult and are kept in each
 * item's tag, which initRequestParams later reads to build the request. A response code of 200
 * saves the user's session and profile, stores the user in the local database, opens HomeActivity
 * and finishes this page.
 */
package com.calnotia.core.activity.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.calnotia.core.IMApplication;
import com.calnotia.core.IMTongjiUtils;
import com.calnotia.core.R;
import com.calnotia.core.activity.BaseImageSelectActivity;
import com.calnotia.core.activity.DomainActivity;
import com.calnotia.core.activity.HomeActivity;
import com.calnotia.core.activity.ProvinceListActivity;
import com.calnotia.core.activity.login.LoginServer;
import com.calnotia.core.adapter.SpinnerAdapter;
import com.calnotia.core.db.dao.UserDao;
import com.calnotia.core.db.model.CityInfo;
import com.calnotia.core.db.model.UserInfo;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonSaveProfile2;
import com.calnotia.core.http.json.JsonVerifyMobile;
import com.calnotia.core.model.JsonResponse;
import com.calnotia.core.model.MapInfo;
import com.calnotia.core.utils.DBUtils;
import com.calnotia.core.widget.BaseItemView;
import com.calnotia.core.widget.EditItemView;
import com.calnotia.core.widget.ImageItemView;
import com.calnotia.core.widget.ListDialogFragment;
import com.calnotia.core.widget.TextItemView;
import com.loopj.android.http.RequestParams;
import com.evvilio.common.utils.FileUtils;
import com.evvilio.common.utils.InputMethodUtils;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.MapUtils;
import com.evvilio.common.utils.NetUtils;
import com.evvilio.common.utils.ToastUtil;
import com.evvilio.common.widget.ConfirmDialog;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;

/**
 * 完善个人信息页面
 */
public class UserInfoAddActivity extends BaseImageSelectActivity implements View.OnClickListener {
    private static final String TAG = UserInfoAddActivity.class.getSimpleName();
    /**
     * Intent extra keys read by getBrief, getGender and getThirdToken; KEY_AREA_JSON is the extra
     * that ProvinceListActivity's result is read from in setAreaValue.
     */
    public static final String KEY_BRIEF = "brief";
    public static final String KEY_GENDER = "gender";
    public static final String KEY_THIRD_TOKEN = "thirdToken";
    public static final String KEY_AREA_JSON = "areaJson";
    /**
     * 添加个人标签
     */
    private static final int REQUEST_CODE_TAG = 0x515;
    /**
     * 添加媒体来源
     */
    private static final int REQUEST_CODE_TAG_SOURCE = 0x516;
    /**
     * 所在地
     */
    private static final int REQUEST_CODE_CITY = 0x517;
    /**
     * 选择擅长领域 关键字
     */
    private static final int REQUEST_CODE_DOMAIN = 0x69;
    /**
     * 跟到完善资料的来源
     */
    public static final String KEY_TONGJI_TYPE = "tongjiType";
    /**
     * Only the presence of this extra is checked in onBackPressed, not its value: when present,
     * back closes the page normally; otherwise a confirm dialog is shown.
     */
    public static final String IS_SHOW_BACK = "is_show_back";
    //姓名输入框最小字符限制
    private static final int NAME_MIN_LENGTH = 4;
    //姓名输入框最大字符限制
    private static final int NAME_MAX_LENGTH = 30;
    /**
     * One adapter slot shared by the status, age and orientation pickers; status and age reuse a
     * MapAdapter through setList, while orientation swaps in an OrientateAdapter, which the next
     * status or age click replaces again.
     */
    protected SpinnerAdapter mSpinnerAdapter;
    protected TextItemView mTivOrientation;
    protected TextItemView mTivStatus;
    protected TextItemView mTivDomain;
    protected TextItemView mTivSkill;
    protected TextItemView mTivFind;
    protected ImageItemView mIivImage;
    protected EditItemView mEivName;
    /**
     * 有可能没有
     */
    private EditItemView mEivMobile;
    protected LinearLayout mLlGender;
    protected RadioButton mRadioMale;
    protected RadioButton mRadioFemale;
    protected TextItemView mTivAge;
    protected TextItemView mTivArea;
    protected EditItemView mEivBrief;
    private TextView mTvCommit;
    /**
     * 配置信息json对象
     */
    protected ConfigData mConfigData;
    /**
     * 列表显示对话框宽度
     */
    protected int mMinWidth;
    protected RadioGroup mSexRadioGroup;
    /**
     * Set to the orientation_tags entry whose id matches the chosen orientation; this class does
     * not read it after that.
     */
    protected List<String> mSkillList;
    protected ProgressDialog mProgressDialog;
    private TextView mTvTips;
    /**
     * 持有页面原始状态下昵称
     */
    protected String mBackNickName;
    /**
     * 第三方登录凭证
     */
    private String mThirdToken;
    /**
     * Returned by getRootView for the image-selecting base class.
     */
    private LinearLayout mLlRootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tracking request goes out before any view lookup, so it does not depend on the
        // layout.
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        //这里做统计
        sendRequestAppRegister();
        // Width passed to every list adapter: 80% of the screen, so on a 1080 px wide screen the
        // dialog list is 864 px wide.
        mMinWidth = (int) (getScreenWidth() * 0.8);

        findViews();
        loadConfigJson();
        bindViews();
    }

    @Override
    protected View getRootView() {
        return mLlRootView;
    }

    @Override
    protected ImageView getImageView() {
        // Hands the avatar's inner ImageView to the base class, or null if the layout has no photo
        // item.
        return mIivImage == null ? null : mIivImage.getImageView();
    }

    /**
     * Title and layout are hooks that a subclass can override to reuse this flow with another
     * screen.
     */
    protected int getPageTitleId() {
        return R.string.fill_user_info;
    }

    protected int getLayoutId() {
        return R.layout.activity_user_info;
    }

    protected void sendRequestAppRegister() {
        int tongJiType = getCompleteTongJiType();
        // getCompleteTongJiType returns 0 when the extra is absent, so the statistic is only sent
        // for a launch that names a positive type, or when there is no intent, which yields 4.
        if (tongJiType > 0) {
            IMTongjiUtils.sendRequestAppRegister(getCompleteTongJiType());
        }
    }

    @Override
    public void onClick(View v) {
        // Clicking a picker or the commit button closes the soft keyboard first; clicks on edit
        // items leave it open.
        if (!(v instanceof EditItemView)) {
            InputMethodUtils.autoDismiss(this);
        }
        switch (v.getId()) {
            case R.id.tiv_status:
                // With no config, or a config without the needed list, the click does nothing.
                if (mConfigData != null && mConfigData.phasesList != null) {
                    if (mSpinnerAdapter instanceof MapAdapter) {
                        ((MapAdapter) mSpinnerAdapter).setList(mConfigData.phasesList);
                    } else {
                        mSpinnerAdapter = new MapAdapter(this, mConfigData.phasesList, mMinWidth);
                    }
                    showListDialog(mSpinnerAdapter, new ListDialogFragment.IOnItemClickLisenter() {

                        @Override
                        public void onClick(Object position) {
                            // The dialog hands back the picked list element; the MapInfo is stored
                            // as the tag so initRequestParams can send its id while the row shows
                            // its name.
                            if (position instanceof MapInfo) {
                                MapInfo info = (MapInfo) position;
                                mTivStatus.setRightText(info.name);
                                mTivStatus.setTag(info);
                            }
                        }
                    });
                }
                break;
            case R.id.tiv_orientation:
                if (mConfigData != null && mConfigData.orientateList != null) {
                    if (mSpinnerAdapter instanceof OrientateAdapter) {
                        ((OrientateAdapter) mSpinnerAdapter).setList(mConfigData.orientateList);
                    } else {
                        mSpinnerAdapter = new OrientateAdapter(this, mConfigData.orientateList, mMinWidth);
                    }
                    showListDialog(mSpinnerAdapter, new ListDialogFragment.IOnItemClickLisenter() {

                        @Override
                        public void onClick(Object position) {
                            if (position instanceof OrientateMapInfo) {
                                OrientateMapInfo info = (OrientateMapInfo) position;
                                mTivOrientation.setRightText(info.name);
                                mTivOrientation.setTag(info);
                                if (mConfigData != null) {
                                    // Looks for the orientation_tags entry whose "k" equals the
                                    // picked orientation id; if several match, the last one wins.
                                    for (SkillInfo skill : mConfigData.skillList) {
                                        if (skill != null && info.id == skill.id) {
                                            mSkillList = skill.list;
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
                break;
            case R.id.tiv_domain:
                enterDomainActivity();
                break;
            case R.id.iiv_photo:
                showMenu();
                break;
            case R.id.tiv_age:
                // Age uses the same MapAdapter handling as status; the picked MapInfo's id is sent
                // later as age_range.
                if (mConfigData != null && mConfigData.ageList != null) {
                    if (mSpinnerAdapter instanceof MapAdapter) {
                        ((MapAdapter) mSpinnerAdapter).setList(mConfigData.ageList);
                    } else {
                        mSpinnerAdapter = new MapAdapter(this, mConfigData.ageList, mMinWidth);
                    }
                    showListDialog(mSpinnerAdapter, new ListDialogFragment.IOnItemClickLisenter() {

                        @Override
                        public void onClick(Object position) {
                            if (position instanceof MapInfo) {
                                MapInfo info = (MapInfo) position;
                                mTivAge.setRightText(info.name);
                                mTivAge.setTag(info);
                            }
                        }
                    });
                }
                break;
            case R.id.tiv_area:
                enterProvinceListActivity();
                break;
            case R.id.tv_commit:
                commit();
                break;
            default:
                break;
        }
    }

    /**
     * Looks up every item, wires click listeners, hides the skill, find, photo and name items,
     * pre-fills the name and avatar from the stored user, and adds length warnings to the name and
     * brief inputs.
     */
    protected void findViews() {
        mLlRootView = (LinearLayout) findViewById(R.id.ll_root);
        mTvTips = (TextView) findViewById(R.id.tv_user_tips);
        mTivStatus = (TextItemView) findViewById(R.id.tiv_status);
        mTivOrientation = (TextItemView) findViewById(R.id.tiv_orientation);
        mTivDomain = (TextItemView) findViewById(R.id.tiv_domain);
        mTivSkill = (TextItemView) findViewById(R.id.tiv_skill);
        mTivFind = (TextItemView) findViewById(R.id.tiv_find);
        mIivImage = (ImageItemView) findViewById(R.id.iiv_photo);
        mEivName = (EditItemView) findViewById(R.id.eiv_name);
        mEivMobile = (EditItemView) findViewById(R.id.eiv_mobile);
        mLlGender = (LinearLayout) findViewById(R.id.ll_gender);
        mSexRadioGroup = (RadioGroup) findViewById(R.id.sexRadioGroup);
        mRadioMale = (RadioButton) findViewById(R.id.radioMale);
        mRadioFemale = (RadioButton) findViewById(R.id.radioFemale);
        mTivAge = (TextItemView) findViewById(R.id.tiv_age);
        mTivArea = (TextItemView) findViewById(R.id.tiv_area);
        mEivBrief = (EditItemView) findViewById(R.id.eiv_brief);
        mTvCommit = (TextView) findViewById(R.id.tv_commit);

        mTivStatus.setOnClickListener(this);
        mTivOrientation.setOnClickListener(this);
        mTivDomain.setOnClickListener(this);
        mTivSkill.setVisibility(View.GONE);
        mTivFind.setVisibility(View.GONE);
        mIivImage.setOnClickListener(this);
        mTivAge.setOnClickListener(this);
        mTivArea.setOnClickListener(this);
        // The commit button is optional in the layout, so it is only labelled and wired when
        // found.
        if (mTvCommit != null) {
            mTvCommit.setText("提交");
            mTvCommit.setOnClickListener(this);
        }

        // Hidden photo and name items are also skipped by initRequestParams, which checks
        // visibility before adding img_url and nickname.
        mIivImage.setVisibility(View.GONE);

        mEivName.setVisibility(View.GONE);
        mEivName.setEditTextValue(IMApplication.getUserNickName());
        IMApplication.loadImage(IMApplication.getUserImgUrl(), mIivImage.getImageView());

        //注册输入框字数监听器
        final int nameMaxLength = mEivName.getMaxLength();
        mEivName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int length = s == null ? 0 : s.length();
                // Fires when the text length equals the limit exactly, for example on the 30th
                // character with a limit of 30; a limit of 0 or less never warns.
                if (length == nameMaxLength && nameMaxLength > 0) {
                    ToastUtil.show(UserInfoAddActivity.this, "姓名最多允许输入" + nameMaxLength + "个字符!");
                }
            }
        });
        final int briefMaxLength = mEivBrief.getMaxLength();
        mEivBrief.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same rule as the name watcher: the brief warning shows once the length reaches
                // the EditItemView's maximum, and only for a positive maximum.
                final int length = s == null ? 0 : s.length();
                Log.i("DEBUG", "length=" + length + ", briefMaxLength=" + briefMaxLength);
                if (length == briefMaxLength && briefMaxLength > 0) {
                    ToastUtil.show(UserInfoAddActivity.this, "简介最多允许输入" + briefMaxLength + "个字符!");
                }
            }
        });
    }

    /**
     * Fills the page from intent extras: the title and tips text, the gender radio, the brief,
     * and, for a third-party sign-in, the mobile item with its check on focus loss.
     */
    protected void bindViews() {
        setPageTitle(getPageTitleId());
        mTvTips.setText(Html.fromHtml(getString(R.string.user_info_tips)), TextView.BufferType.SPANNABLE);
        long gender = getGender();
        // Only gender 1 selects male; any other value, including 0, selects female, and a missing
        // extra defaults to 1.
        if (gender == 1L) {
            mRadioMale.setChecked(true);
        } else {
            mRadioFemale.setChecked(true);
        }
        final String brief = getBrief();
        mEivBrief.setEditTextValue(brief);
        mThirdToken = getThirdToken();
        // A non-empty third-party token is the sole trigger for showing the mobile field; it also
        // makes check require a mobile number and initRequestParams send "mobile" and "token".
        if (!TextUtils.isEmpty(mThirdToken)) {
            //第三方登录
            mEivMobile.setVisibility(View.VISIBLE);
            final EditText editText = mEivMobile.getEditText();
            if (editText != null) {
                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // The number is checked with the server when the field loses focus, so the
                        // user learns it is already taken before pressing commit.
                        if (!hasFocus) {
                            //输入框失去焦点，校验手机号是否注册过
                            sendRequestVerifyMobile(editText == null ? "" : editText.getText().toString().trim());
                        }
                    }
                });
            }
        }
    }

    /**
     * 读取配置文件，读取失败时配置为空
     */
    private void loadConfigJson() {
        // A missing or malformed config file leaves mConfigData null; the picker clicks and
        // enterDomainActivity all test for that.
        final String json = FileUtils.readAssetsFile("config.json", this);
        JsonResponse<ConfigData> jsonResp = JsonUtils.string2Obj(json, new TypeToken<JsonResponse<ConfigData>>() {
        });
        mConfigData = jsonResp == null ? null : jsonResp.data;
    }

    /**
     * Order matters: local validation runs first (it shows its own toast), then connectivity, and
     * only then are the params built and sent.
     */
    protected void commit() {
        if (check()) {
            if (!NetUtils.isNetworkWell(this)) {
                ToastUtil.show(this, R.string.net_error);
            } else {
                final RequestParams params = new RequestParams();
                initRequestParams(params);
                sendRequestSaveProfile2(params);
            }
        }
    }

    private boolean check() {
        // The && chain stops at the first empty item, so only that item's tip is shown: status,
        // orientation, domain, mobile (only when visible), age, area, then brief.
        return checkItemView(1, mTivStatus) && checkItemView(1, mTivOrientation) && checkItemView(1, mTivDomain) &&
                //当手机号编辑框可见时，才判断是否输入
                (mEivMobile == null || mEivMobile.getVisibility() != View.VISIBLE || checkItemView(0, mEivMobile)) &&
                checkItemView(1, mTivAge) && checkItemView(1, mTivArea) && checkItemView(0, mEivBrief);
    }

    /**
     * Type 0 means a text input and type 1 means a picker; they only change the tip wording. A
     * null view fails without a toast.
     */
    private boolean checkItemView(final int type, BaseItemView baseItemView) {
        boolean result;
        if (baseItemView == null) {
            result = false;
        } else {
            String httpValue = "";
            String leftText = "";
            // For pickers the value checked is the right-hand text set on selection; for edit
            // items it is the typed text; the left text is the label used in the tip.
            if (baseItemView instanceof TextItemView) {
                httpValue = ((TextItemView) baseItemView).getRightText();
                leftText = ((TextItemView) baseItemView).getLeftTextValue();
            } else if (baseItemView instanceof EditItemView) {
                httpValue = ((EditItemView) baseItemView).getEditTextValue();
                leftText = ((EditItemView) baseItemView).getLeftTextValue();
            } else if (baseItemView instanceof ImageItemView) {

            }
            int resTipId = 0;
            switch (type) {
                //类型为0时表示输入框未输入内容
                case 0:
                    resTipId = R.string.field_input_tips;
                    break;
                //类型为1时表示选择框未选择
                case 1:
                    resTipId = R.string.field_select_tips;
                    break;
                default:
                    break;
            }
            // Fails only when the value is empty and the item has a label. An item with no label,
            // or an ImageItemView, always passes. Example: label "年龄" with no right text gives the
            // field_select_tips string formatted with "年龄".
            if (TextUtils.isEmpty(httpValue) && !TextUtils.isEmpty(leftText) && resTipId > 0) {
                String tips = String.format(getString(resTipId), leftText);
                ToastUtil.show(this, tips);
                result = false;
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Copies each item's stored tag or text into the request. Optional fields are added only when
     * their tag has the expected type or their view is visible.
     */
    protected void initRequestParams(RequestParams params) {
        if (params == null) {
            params = new RequestParams();
        }
        params.put("method", "user.save_profile2");
        Object tagStatus = mTivStatus.getTag(); //id
        if (tagStatus instanceof MapInfo) {
            params.put("startup_phases", "" + ((MapInfo) tagStatus).id);
        }
        Object tagOrientation = mTivOrientation.getTag();//id
        // OrientateMapInfo extends MapInfo, so the orientation tag set in onClick passes this
        // test.
        if (tagOrientation instanceof MapInfo) {
            params.put("startup_orientation", "" + ((MapInfo) tagOrientation).id);
        }
        Object tagDomain = mTivDomain.getTag();
        // The domain tag is the comma-joined key list built in setDomainViewValue.
        if (tagDomain instanceof String) {
            params.put("startup_domain", (String) tagDomain);
        }
        //只有图片控件可见，并且头像文件路径不为空时，才会将图片文件参数放入
        if (mIivImage.getVisibility() == View.VISIBLE) {
            if (getImageFile() != null) {
                // If the image file cannot be opened, the trace is printed and the request goes on
                // without img_url.
                try {
                    params.put("img_url", getImageFile());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else if (mIivImage.getTag() instanceof String) {
                //这里保持原图
            }
        }
        if (mEivName.getVisibility() == View.VISIBLE) {
            params.put("nickname", mEivName.getEditTextValue());
        }
        if (mEivMobile != null && mEivMobile.getVisibility() == View.VISIBLE) {
            params.put("mobile", mEivMobile.getEditTextValue());
        }
        int genderId = mSexRadioGroup.getCheckedRadioButtonId();
        // The checked radio button id becomes "1" for male and "0" for anything else, matching
        // getGender's reading of the extra.
        params.put("gender", genderId == R.id.radioMale ? "1" : "0");
        Object age = mTivAge.getTag();//id
        if (age instanceof MapInfo) {
            params.put("age_range", "" + ((MapInfo) age).id);
        }
        Object area = mTivArea.getTag();
        Log.i("DEBUG", "area.tag=" + area);
        // The area tag is the map stored by setAreaValue; its "province" and "city" strings are
        // parsed again into CityInfo and sent as sheng and shi ids, each only when it parses.
        if (area instanceof Map) {
            final Map<String, Object> map = (Map) area;
            final String provinceJson = MapUtils.getStringValue(map, "province");
            final String cityJson = MapUtils.getStringValue(map, "city");
            final CityInfo provinceInfo = JsonUtils.string2Obj(provinceJson, CityInfo.class);
            final CityInfo cityInfo = JsonUtils.string2Obj(cityJson, CityInfo.class);
            if (provinceInfo != null) {
                params.put("sheng", "" + provinceInfo.id);
            }
            if (cityInfo != null) {
                params.put("shi", "" + cityInfo.id);
            }
        }
        params.put("introduction", mEivBrief.getEditTextValue());
        if (!TextUtils.isEmpty(mThirdToken)) {
            //第三方登录识别码 第三方登录时非空
            params.put("token", mThirdToken);
        }
        // Sends "register" unless a subclass overrides getWhichcase.
        params.put("whichcase", getWhichcase());
    }

    /**
     * 提交个人资料，提交期间显示加载框
     */
    private void sendRequestSaveProfile2(RequestParams params) {
        // The loading dialog is dismissed on every path of both callbacks before any follow-up
        // dialog or screen.
        showLoadingDialog(R.string.committing);
        new JsonSaveProfile2(params).sendRequest(new IMJsonHttpHandler() {
            @Override
            public void onSuccess(String json) {
                super.onSuccess(json);
                dismissLoadingDialog();
                //返回成功 进入首页
                final Map<String, Object> map = JsonUtils.string2Map(json);
                if (map == null) {
                    dismissLoadingDialog();
                } else {
                    // Any "msg" in the reply is shown whatever the code; code 102 then asks the
                    // user to log in again.
                    final String msg = MapUtils.getStringValue(map, "msg");
                    if (!TextUtils.isEmpty(msg)) {
                        ToastUtil.show(IMApplication.getContext(), msg);
                    }
                    final long code = MapUtils.getValue(map, "code");
                    if (102L == code) {
                        dismissLoadingDialog();
                        showReLoginDialog();
                    } else if (code == 200) {
                        final String nickName = mEivName.getEditTextValue();
                        // The stored nickname is only rewritten when the value differs from the
                        // page's original nickname.
                        if (!TextUtils.isEmpty(nickName) && !nickName.equals(mBackNickName)) {
                            IMApplication.saveUserNickName(nickName);
                        }
                        IMApplication.saveUserInfoRegisterState(true);
                        Object dataObject = map.get("data");
                        // Without a "data" map in the reply, nothing more happens and the page
                        // stays open even though the save succeeded.
                        if (dataObject instanceof Map) {
                            final Map<String, Object> dataMap = (Map) dataObject;
                            final String imgUrl = MapUtils.getStringValue(dataMap, "img_url");
                            if (!TextUtils.isEmpty(imgUrl)) {
                                IMApplication.saveUserImgUrl(imgUrl);
                            }
                            commitSuccessedDoOthers(dataMap);
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, String json) {
                super.onFailure(statusCode, json);
                dismissLoadingDialog();
                // A transport failure only shows a toast; the page stays open with its input
                // intact so the user can retry.
                ToastUtil.show(UserInfoAddActivity.this, "数据提交失败!");
            }


        });
    }

    /**
     * 提交完后需要做的其它处理操作
     *
     * @param dataMap 返回结果中的data
     */
    protected void commitSuccessedDoOthers(final Map<String, Object> dataMap) {
        // Saves the session from the reply's data map: auth code, then user id, avatar and
        // nickname from data.user, which replace the values stored earlier. It then marks the user
        // logged in, writes the user to the local database, opens the home page, starts
        // LoginServer and closes this page.
        if (dataMap == null) {
            dismissLoadingDialog();
        } else {
            IMApplication.saveUserInfoState(true);
            final String authCode = MapUtils.getStringValue(dataMap, "auth");
            if (!TextUtils.isEmpty(authCode)) {
                IMApplication.saveAuthCode(authCode);
            }
            final Object userObject = dataMap.get("user");
            // data.user arrives as a generic parsed object, so it is serialised back to JSON and
            // parsed into UserInfo.
            final String userJson = JsonUtils.obj2String(userObject);
            final UserInfo userInfo = JsonUtils.string2Obj(userJson, UserInfo.class);
            if (userInfo != null && userInfo.userId > 0) {
                IMApplication.saveUserId(userInfo.userId);
            }
            if (userInfo != null && !TextUtils.isEmpty(userInfo.imgUrl)) {
                IMApplication.saveUserImgUrl(userInfo.imgUrl);
            }
            if (userInfo != null && !TextUtils.isEmpty(userInfo.nickName)) {
                IMApplication.saveUserNickName(userInfo.nickName);
            }
            IMApplication.saveLoginState(true);
            // The database is initialised before the UserDao is created and written to.
            DBUtils.initDB();
            final UserDao userDao = new UserDao(this);
            userDao.insertOrUpdate(userInfo);
            dismissLoadingDialog();
            // HomeActivity is started before finish() so there is always a screen to return to.
            enterHomeActivity();

            startService(new Intent(this, LoginServer.class));
            finish();
        }
    }

    /**
     * 校验手机号，未通过时提示返回的信息
     *
     * @param mobile
     */
    private void sendRequestVerifyMobile(String mobile) {
        // An empty number is not checked, so leaving the field blank sends no request; check
        // reports it on commit instead.
        if (!TextUtils.isEmpty(mobile)) {
            //手机号不为空时，才需要校验手机号
            if (!NetUtils.isNetworkWell(this)) {
                ToastUtil.show(this, R.string.net_error);
            } else {
                new JsonVerifyMobile(mobile).sendRequest(new IMJsonHttpHandler() {

                    @Override
                    public void onSuccess(String json) {
                        super.onSuccess(json);
                        //提示
                        if (!TextUtils.isEmpty(json)) {
                            final JsonResponse<Object> resp = JsonUtils.string2Obj(json,
                                    new TypeToken<JsonResponse<Object>>() {
                                    });
                            // Only a reply whose code is not 200 and that carries a message is
                            // shown; a success or a failed request shows nothing.
                            if (resp != null && resp.code != 200 && !TextUtils.isEmpty(resp.msg)) {
                                ToastUtil.show(UserInfoAddActivity.this, resp.msg);
                            }
                        }
                    }
                });
            }
        }
    }

    protected void showListDialog(SpinnerAdapter spinnerAdapter, ListDialogFragment.IOnItemClickLisenter lisenter) {
        // A null adapter shows no dialog; the listener receives the picked list element, not its
        // index.
        if (spinnerAdapter != null) {
            Log.i("ProjectCreateActivity", "showListDialog()--->adapter=" + spinnerAdapter);
            ListDialogFragment dialog = ListDialogFragment.newInstance();
            dialog.setAbstractAdapter(spinnerAdapter);
            dialog.setmIOnItemClickLisenter(lisenter);
            dialog.show(getSupportFragmentManager(), "listDialog");
        }
    }

    /**
     * Gson model of the data object in assets config.json; each field maps to the JSON key in its
     * annotation. This class reads orientation, phases, orientation_tags, age_range and domain.
     */
    public static class ConfigData {
        @SerializedName("orientation")
        public List<OrientateMapInfo> orientateList;
        @SerializedName("phases")
        public List<MapInfo> phasesList;
        @SerializedName("search_resource")
        public List<String> resourceList;
        @SerializedName("prj_key")
        public List<SkillInfo> mProjectKeyWords;
        @SerializedName("orientation_tags")
        public List<SkillInfo> skillList;
        @SerializedName("age_range")
        public List<MapInfo> ageList;
        @SerializedName("domain")
        public List<MapInfo> domainList;
    }

    /**
     * One orientation_tags entry: "k" is matched against a picked orientation's id and "v" is its
     * list of skill names.
     */
    public static class SkillInfo {
        @SerializedName("k")
        public long id;
        @SerializedName("v")
        public List<String> list;
    }

    protected class OrientateMapInfo extends MapInfo {

    }

    /**
     * List adapter for the orientation picker; row text is the item name and the first row is
     * reported as selected.
     */
    protected class OrientateAdapter extends SpinnerAdapter<OrientateMapInfo> {

        public OrientateAdapter(Context context, List<OrientateMapInfo> data, int minWidth) {
            super(context, data, minWidth);
        }

        @Override
        public int getSelectedItemIndex() {
            return 0;
        }

        @Override
        public String getText(int position) {
            OrientateMapInfo info = (OrientateMapInfo) getItem(position);
            return info == null ? null : info.name;
        }

    }

    /**
     * Adapter for the status and age pickers; like OrientateAdapter, it reports row 0 as selected
     * and shows each MapInfo's name, or null for a null item.
     */
    protected class MapAdapter extends SpinnerAdapter<MapInfo> {

        public MapAdapter(Context context, List<MapInfo> data, int minWidth) {
            super(context, data, minWidth);
        }

        @Override
        public int getSelectedItemIndex() {
            return 0;
        }

        @Override
        public String getText(int position) {
            final MapInfo info = (MapInfo) getItem(position);
            return info == null ? null : info.name;
        }

    }

    /**
     * Hook for the whichcase request value; subclasses can return another case to reuse this page.
     */
    protected String getWhichcase() {
        return "register";
    }

    /**
     * 获取传入的数据中性别信息
     *
     * @return
     */
    private long getGender() {
        Intent intent = getIntent();
        // Defaults to 1 (male) when there is no intent or no extra.
        return intent == null ? 1L : intent.getLongExtra(KEY_GENDER, 1L);
    }

    /**
     * 获取传入简介
     *
     * @return
     */
    private String getBrief() {
        Intent intent = getIntent();
        // An absent extra gives null from getStringExtra, which setEditTextValue receives as is.
        return intent == null ? "" : intent.getStringExtra(KEY_BRIEF);
    }

    /**
     * 获取第三方登录凭证
     *
     * @return
     */
    private String getThirdToken() {
        final Intent intent = getIntent();
        return intent == null ? null : intent.getStringExtra(KEY_THIRD_TOKEN);
    }


    /**
     * 获取完善资料的统计类型
     *
     * @return
     */
    private int getCompleteTongJiType() {
        final Intent intent = getIntent();
        // A null intent yields 4; an intent without the extra yields 0, which
        // sendRequestAppRegister treats as nothing to send.
        return intent == null ? 4 : intent.getIntExtra(KEY_TONGJI_TYPE, 0);
    }


    /**
     * 根据跳转来源获取登录统计类型
     *
     * @return
     */
    private int getLoginTongJiType() {
        // Maps the completion type to a login type: 7 gives 8, 11 gives 12, and any other value,
        // including 0 and 4, gives 5.
        int tongJiType = 5;
        final int completeTongJiType = getCompleteTongJiType();
        switch (completeTongJiType) {
            case 7:
                tongJiType = 8;
                break;
            case 11:
                tongJiType = 12;
                break;
            default:
                break;
        }
        return tongJiType;
    }

    private void enterDomainActivity() {
        Intent intent = new Intent();
        intent.setClass(UserInfoAddActivity.this, DomainActivity.class);
        // The domain choices go to the picker as a JSON array under "jsonList", and the current
        // comma-joined keys under "json"; its result comes back through REQUEST_CODE_DOMAIN.
        if (mConfigData != null && mConfigData.domainList != null) {
            Gson gson = new Gson();
            intent.putExtra("jsonList", gson.toJson(mConfigData.domainList));
        }
        Object tag = mTivDomain.getTag();
        if (tag instanceof String) {
            intent.putExtra("json", (String) tag);
        }
        startActivityForResult(intent, REQUEST_CODE_DOMAIN);
    }

    private void enterProvinceListActivity() {
        Intent intent = new Intent();
        intent.setClass(UserInfoAddActivity.this, ProvinceListActivity.class);
        // The picked area comes back under KEY_AREA_JSON and is handled by setAreaValue.
        startActivityForResult(intent, REQUEST_CODE_CITY);
    }

    private void enterHomeActivity() {
        final int loginTongJiType = getLoginTongJiType();
        //进入首页时，做个登录数据统计
        IMTongjiUtils.sendRequestAppRegister(loginTongJiType);
        Intent intent = new Intent();
        IMApplication.saveUserInfoRegisterState(true);
        intent.setClass(UserInfoAddActivity.this, HomeActivity.class);
        // The "isRegister" flag tells HomeActivity it was opened from this registration flow.
        intent.putExtra("isRegister", true);
        startActivity(intent);
    }

    /**
     * 放弃注册确认框，确认后进入首页的第三个标签页
     */
    private void showBackConfirmDialog() {
        // Confirming opens HomeActivity with tabIndex 2 and finishes this page; cancelling leaves
        // the page as it is.
        final ConfirmDialog confirmDialog = new ConfirmDialog(R.string.abandon_register_title, R.string.abandon_register_text, R.string.cancel, R.string.abandon_register_confirm);
        confirmDialog.show(getSupportFragmentManager(), "confirmDialog");
        confirmDialog.setIConfirmDialogCliclLisenter(new ConfirmDialog.IConfirmDialogCliclLisenter() {

            @Override
            public void onConfirm() {
                Intent intent = new Intent(UserInfoAddActivity.this, HomeActivity.class);
                intent.putExtra("tabIndex", 2);
                startActivity(intent);
                finish();
            }


            @Override
            public void onCancel() {
            }
        });
    }

    @Override
    public void onBackPressed() {
        final Intent intent = getIntent();
        if (intent.hasExtra(IS_SHOW_BACK)) {
            super.onBackPressed();
        } else {
            showBackConfirmDialog();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored, so a cancelled picker keeps the earlier value
        // and tag.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case REQUEST_CODE_CITY:
                    setAreaValue(data);
                    break;
                case REQUEST_CODE_DOMAIN:
                    setDomainViewValue(data);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Turns the picker's JSON list of {k, v} maps into display text and a tag. For example,
     * [{k:"a",v:"A"},{k:"b",v:"B"}] shows "A,B" and stores "a,b", which initRequestParams sends as
     * startup_domain.
     */
    private void setDomainViewValue(Intent data) {
        if (data != null) {
            String json = data.getStringExtra("json");
            if (!TextUtils.isEmpty(json)) {
                List<Map<String, Object>> list = (List<Map<String, Object>>) JsonUtils.string2List(json);
                if (list != null) {
                    StringBuilder buffer = new StringBuilder();
                    StringBuilder tagBuffer = new StringBuilder();
                    int size = list.size();
                    for (int i = 0; i < size; i++) {
                        final Map<String, Object> map = list.get(i);
                        if (map != null) {
                            // No comma follows the last entry, so the joined strings neither start
                            // nor end with one.
                            buffer.append(MapUtils.getStringValue(map, "v")).append(i == size - 1 ? "" : ",");
                            tagBuffer.append(MapUtils.getStringValue(map, "k")).append(i == size - 1 ? "" : ",");
                        }
                    }
                    mTivDomain.setRightText(buffer.toString());
                    mTivDomain.setTag(tagBuffer.toString());
                }
            }
        }
    }


    /**
     * 设置所在地
     *
     * @param data
     */
    private void setAreaValue(Intent data) {
        // Parses the area result, shows "province city" on the row, and keeps the whole map as the
        // tag for initRequestParams to read again.
        if (data != null) {
            //外层是map实例，里面的value还是map实例
            final String areaJson = data.getStringExtra(KEY_AREA_JSON);
            if (!TextUtils.isEmpty(areaJson)) {
                final Map<String, Object> areaMap = JsonUtils.string2Obj(areaJson, new TypeToken<Map<String, Object>>() {
                });
                if (areaMap != null) {
                    final String provinceJson = MapUtils.getStringValue(areaMap, "province");
                    final String cityJson = MapUtils.getStringValue(areaMap, "city");
                    final CityInfo provinceInfo = JsonUtils.string2Obj(provinceJson, CityInfo.class);
                    final CityInfo cityInfo = JsonUtils.string2Obj(cityJson, CityInfo.class);
                    // Each missing part becomes an empty string and the result is trimmed, so a
                    // province with no city shows just the province name.
                    String cityText = (provinceInfo == null ? "" : provinceInfo.name) + " " + (cityInfo == null ? "" : cityInfo.name);
                    mTivArea.setRightText(cityText.trim());
                    mTivArea.setTag(areaMap);
                }
            }
        }
    }
}

/*
 * Prefills the project-creation form with an existing project and sends the edited fields to the
 * "project.psave" endpoint. onCreate decodes the project JSON from the launching intent into info,
 * copies its text into the inherited views, and stores selection objects as view tags. commit
 * reads those tags back (MapInfo ids for step, size and investment, the domain id, and the
 * province/city map) to build the request, and takes the project id from info. Validation stops at
 * the first missing required field with a toast and sends nothing.
 */
package com.calnotia.core.activity.ProjectModule;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.db.model.CityInfo;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonNormalPost;
import com.calnotia.core.model.JsonResponse;
import com.calnotia.core.model.MapInfo;
import com.evvilio.common.utils.DateUtils;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.MapUtils;
import com.evvilio.common.utils.ToastUtil;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

public class EditProjectActivity extends ProjectCreateActivity {

    public static final String PARAM_PROJECT_INFO = "project_info";

    ProjectPageActivity.ProjectInfo info;

    /**
     * Reports the form as full; onCreate also sets isFull and commit always sends full=1.
     */
    @Override
    protected boolean getProjectIsFull() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFull = true;
        setPageTitle(R.string.prj_edit);
        // Everything below dereferences info, so the intent must carry PARAM_PROJECT_INFO holding
        // a ProjectInfo that parses.
        info = JsonUtils.string2Obj(getIntent().getStringExtra(PARAM_PROJECT_INFO),ProjectPageActivity.ProjectInfo.class);
        IMApplication.loadImage(info.logo,mHeadLogo.getImageView());
        mKeyWordView.setRightText(info.keyWords);
        mProjectName.setRightText(info.title);
        mWebSite.setText(info.webSite);
        mSimpleInfo.setText(info.summary);

        mProjectDomain.setRightText(info.domain);
        // The domain id rides on the tag; commit sends tag.toString() as "domain", while the text
        // only decides whether a domain was chosen.
        mProjectDomain.setTag(info.domainId);

        // Ids arrive as strings and are matched against the string form of each MapInfo id, so id
        // 3 matches "3". The matching MapInfo becomes the tag whose id commit sends. With no
        // match, both text and tag stay unset.
        if(!TextUtils.isEmpty(info.investmentId)){
            for(MapInfo mapInfo : getCompanyStatuList()){
                if(String.valueOf(mapInfo.id).equals(info.investmentId)){
                    mCompanyStatus.setRightText(mapInfo.name);
                    mCompanyStatus.setTag(mapInfo);
                    break;
                }
            }
        }

        // Same lookup as the investment stage, against the company size list; commit reads the
        // tag's id as "scale".
        if(!TextUtils.isEmpty(info.scaleId)){
            for(MapInfo mapInfo : getCompanySizeList()){
                if(String.valueOf(mapInfo.id).equals(info.scaleId)){
                    mCompanySize.setRightText(mapInfo.name);
                    mCompanySize.setTag(mapInfo);
                    break;
                }
            }
        }

        // Same lookup against the project step list; commit sends the tag's id as "status".
        if(!TextUtils.isEmpty(info.stepId)){
            for(MapInfo mapInfo : getProjectStepList()){
                if(String.valueOf(mapInfo.id).equals(info.stepId)){
                    mProjectStep.setRightText(mapInfo.name);
                    mProjectStep.setTag(mapInfo);
                    break;
                }
            }
        }

        // startTime is in seconds, while long2String takes milliseconds: 1400000000 becomes
        // 1400000000000. An empty startTime leaves the field blank; a non-numeric one throws
        // NumberFormatException.
        if(!TextUtils.isEmpty(info.startTime)){
            mProjectTime.setRightText(DateUtils.long2String(Long.parseLong(info.startTime) * 1000,"yyyy年MM月"));
        }

        // Shown as "province city", separated by a single space.
        mCityView.setRightText(info.province+" "+info.city);
        Map<String,Object> map = new HashMap<String, Object>();
        // provinceId and cityId must be numeric; an empty or non-numeric value throws
        // NumberFormatException here.
        CityInfo cityInfo = new CityInfo(Long.parseLong(info.provinceId),info.province);
        CityInfo city = new CityInfo(Long.parseLong(info.cityId),info.city);
        // The tag map holds each CityInfo as a JSON string, the same form commit decodes back with
        // string2Obj.
        map.put("province",JsonUtils.obj2String(cityInfo));
        map.put("city",JsonUtils.obj2String(city));
        mCityView.setTag(map);
    }

    @Override
    public void commit() {
        JsonNormalPost request = new JsonNormalPost("project.psave");
        request.getParams().put("project_id",info.projectId);
        // The logo is attached only when a non-empty temp file exists. A FileNotFoundException is
        // printed, and the request then goes out without a logo.
        if(mTempFile != null && mTempFile.exists() && mTempFile.length() > 0){
            try {
                request.getParams().put("logo",mTempFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Required fields are checked in this order: title, step, size, domain, keywords, city,
        // summary. Investment, start time and website are optional.
        if(TextUtils.isEmpty(mProjectName.getRightText())){
            ToastUtil.show(IMApplication.getContext(),"项目名称不能为空");
            return;
        }
        request.getParams().put("title",mProjectName.getRightText());

        if(TextUtils.isEmpty(mProjectStep.getRightText())){
            ToastUtil.show(IMApplication.getContext(),"请选择项目阶段");
            return;
        }
        request.getParams().put("status",((MapInfo)mProjectStep.getTag()).id);

        if(!TextUtils.isEmpty(mProjectTime.getRightText())){
            // This reverses the seconds conversion in onCreate: the "yyyy年MM月" text is parsed back
            // to a Date and its milliseconds are divided by 1000. Day and time within the month
            // are lost, so a mid-month start is sent back as the first instant of that month.
            request.getParams().put("start_time",DateUtils.StringToDate(mProjectTime.getRightText(),"yyyy年MM月").getTime() / 1000);
        }

        if(TextUtils.isEmpty(mCompanySize.getRightText())){
            ToastUtil.show(IMApplication.getContext(),"请选择公司规模");
            return;
        }
        request.getParams().put("scale",((MapInfo)mCompanySize.getTag()).id);

        if(!TextUtils.isEmpty(mCompanyStatus.getRightText())){
            request.getParams().put("investment",((MapInfo)mCompanyStatus.getTag()).id);
        }

        if(!TextUtils.isEmpty(mWebSite.getText().toString())){
            request.getParams().put("web_link", mWebSite.getText().toString());
        }


        if(TextUtils.isEmpty(mProjectDomain.getRightText())){
            ToastUtil.show(IMApplication.getContext(),"请选择领域");
            return;
        }
        request.getParams().put("domain",mProjectDomain.getTag().toString());

        if(TextUtils.isEmpty(mKeyWordView.getRightText())){
            ToastUtil.show(IMApplication.getContext(),"请选择关键字");
            return;
        }
        request.getParams().put("tags",mKeyWordView.getRightText());

        if(TextUtils.isEmpty(mCityView.getRightText())){
            ToastUtil.show(IMApplication.getContext(),"请选择城市");
            return;
        }

        if(TextUtils.isEmpty(mSimpleInfo.getEditValue().toString())){
            ToastUtil.show(IMApplication.getContext(),"请输入简介");
            return;
        }

        // Decodes the two JSON strings held in the city tag. If either fails to decode, the form
        // is treated as having no city.
        Map<String,Object> map = (Map<String,Object>)mCityView.getTag();
        String provinceStr = MapUtils.getStringValue(map,"province");
        String cityStr = MapUtils.getStringValue(map,"city");
        CityInfo provinceInfo = JsonUtils.string2Obj(provinceStr,CityInfo.class);
        CityInfo cityInfo = JsonUtils.string2Obj(cityStr,CityInfo.class);
        if (provinceInfo == null || cityInfo == null) {
            ToastUtil.show(IMApplication.getContext(),"请选择城市");
            return;
        }
        // The numeric ids are sent, not the names shown in the city row.
        request.getParams().put("sheng",provinceInfo.id);
        request.getParams().put("shi",cityInfo.id);

        request.getParams().put("summary", mSimpleInfo.getEditValue().toString());
        request.getParams().put("full",1);


        // Both callbacks dismiss this dialog, whatever the outcome.
        showLoadingDialog(R.string.data_pulling);

        request.sendRequest(new IMJsonHttpHandler() {
            @Override
            public void onSuccess(String json) {
                super.onSuccess(json);
                dismissLoadingDialog();
                Log.d("MSG",json);
                JsonResponse<Object> response = JsonUtils.string2Obj(json,new TypeToken<JsonResponse<Object>>(){});
                // Only code 200 counts as success and closes the screen. Login-related codes open
                // the re-login dialog, and any other code shows the server's message.
                if(response.code == 200L){
                    ToastUtil.show(IMApplication.getContext(),"项目修改成功");
                    finish();
                }else{
                    if(response.isNeedLogin() || response.isReLogin()){
                        showReLoginDialog();
                    }else{
                        ToastUtil.show(IMApplication.getContext(),response.msg);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
                // On transport failure the form stays open with its values, so the user can submit
                // again.
                dismissLoadingDialog();
                super.onFailure(statusCode, error_msg);
                ToastUtil.show(IMApplication.getContext(),R.string.pull_load_failed);
            }
        });

    }

}

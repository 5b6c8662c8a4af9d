/*
 * Edits a project's business canvas, which has nine text fields. Tapping any of the nine rows
 * opens a shared text editor screen, and the text it returns fills the matching field. The project
 * arrives as JSON under PARAM_PROJECT and is parsed with Gson to pre-fill the fields, while the id
 * for saving comes from the separate projectId extra. The confirm button sends
 * project.project_huabu_save with only the non-empty fields. Request codes 1 to 9 link each editor
 * launch to its field, from ct1/tv1/et1 through ct9/tv9/et9.
 */
package com.calnotia.core.activity.ProjectModule;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.BaseActivity;
import com.calnotia.core.activity.common.EditTextActivity;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonNormalPost;
import com.calnotia.core.model.BaseResponse;
import com.evvilio.common.utils.ToastUtil;

public class ProjectBusinessModelActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Intent key whose value is a ProjectInfo serialized as JSON, read back with Gson in onCreate.
     */
    public static final String PARAM_PROJECT = "PARAM_PROJECT";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_proj_business);
        // Without a projectId extra the screen shows a toast and calls finish.
        if(!getIntent().hasExtra("projectId")) {
            ToastUtil.show(IMApplication.getContext(),"无法项目Id");
            finish();
        }
       setPageTitle("商业画布");
        findViewById(R.id.ct1).setOnClickListener(this);
        findViewById(R.id.ct2).setOnClickListener(this);
        findViewById(R.id.ct3).setOnClickListener(this);
        findViewById(R.id.ct4).setOnClickListener(this);
        findViewById(R.id.ct5).setOnClickListener(this);
        findViewById(R.id.ct6).setOnClickListener(this);
        findViewById(R.id.ct7).setOnClickListener(this);
        findViewById(R.id.ct8).setOnClickListener(this);
        findViewById(R.id.ct9).setOnClickListener(this);
        // The confirm button in the title bar is the only path to save; editing a field alone
        // sends nothing.
        setRightButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               save();
            }
        },R.string.confirm);
        // Fields are filled from the passed project, one ProjectInfo member per et view, in the
        // same order and with the same keys that save sends back.
        Gson gson=new Gson();
        ProjectPageActivity.ProjectInfo info=gson.fromJson(getIntent().getStringExtra(PARAM_PROJECT),ProjectPageActivity.ProjectInfo.class);
        setTextViewContent(R.id.et1,info.xqtd);
        setTextViewContent(R.id.et2,info.yfxf);
        setTextViewContent(R.id.et3,info.jzdw);
        setTextViewContent(R.id.et4,info.jjfa);
        setTextViewContent(R.id.et5,info.gjzb);
        setTextViewContent(R.id.et6,info.qd);
        setTextViewContent(R.id.et7,info.cbfx);
        setTextViewContent(R.id.et8,info.srly);
        setTextViewContent(R.id.et9,info.mkys);
    }

    /**
     * Starts from the project_id pair and adds each canvas key only when its field has text. For
     * example, if only et1 and et9 hold text, the request carries project_id, xqtd and mkys, and
     * fields left empty are left out of the request.
     */
    private void save() {
        showLoadingDialog(R.string.data_pulling);
        JsonNormalPost jsonNormalPost=new JsonNormalPost("project.project_huabu_save",new Pair<String, Object>("project_id",String.valueOf(getIntent().getStringExtra("projectId"))));
        if(!TextUtils.isEmpty(getTextViewContent(R.id.et1))){
            jsonNormalPost.getParams().put("xqtd",getTextViewContent(R.id.et1));
        }
        if(!TextUtils.isEmpty(getTextViewContent(R.id.et2))){
            jsonNormalPost.getParams().put("yfxf",getTextViewContent(R.id.et2));
        }
        if(!TextUtils.isEmpty(getTextViewContent(R.id.et3))){
            jsonNormalPost.getParams().put("jzdw",getTextViewContent(R.id.et3));
        }
        if(!TextUtils.isEmpty(getTextViewContent(R.id.et4))){
            jsonNormalPost.getParams().put("jjfa",getTextViewContent(R.id.et4));
        }
        if(!TextUtils.isEmpty(getTextViewContent(R.id.et5))){
            jsonNormalPost.getParams().put("gjzb",getTextViewContent(R.id.et5));
        }
        if(!TextUtils.isEmpty(getTextViewContent(R.id.et6))){
            jsonNormalPost.getParams().put("qd",getTextViewContent(R.id.et6));
        }
        if(!TextUtils.isEmpty(getTextViewContent(R.id.et7))){
            jsonNormalPost.getParams().put("cbfx",getTextViewContent(R.id.et7));
        }
        if(!TextUtils.isEmpty(getTextViewContent(R.id.et8))){
            jsonNormalPost.getParams().put("srly",getTextViewContent(R.id.et8));
        }
        if(!TextUtils.isEmpty(getTextViewContent(R.id.et9))){
            jsonNormalPost.getParams().put("mkys",getTextViewContent(R.id.et9));
        }
        jsonNormalPost.sendRequest(new IMJsonHttpHandler() {
            @Override
            public void onSuccess(String json) {
                super.onSuccess(json);
                // The reply is parsed before the dialog closes. Code 200 shows a toast and closes
                // the screen. Login-related codes open the re-login dialog. Any other code shows
                // the server message and keeps the screen open for another try.
                BaseResponse response=new Gson().fromJson(json, BaseResponse.class);
                dismissLoadingDialog();
                if(response.code==200){
                    ToastUtil.show(ProjectBusinessModelActivity.this,"商业画布保存成功");
                    finish();
                }else if(response.isNeedLogin()||response.isReLogin()){
                    showReLoginDialog();
                }else{
                    ToastUtil.show(ProjectBusinessModelActivity.this,response.msg);
                }
            }

            @Override
            public void onFailure(int statusCode, String json) {
                super.onFailure(statusCode, json);
                dismissLoadingDialog();
                ToastUtil.show(ProjectBusinessModelActivity.this,R.string.save_data_failed);
            }
        });
    }

    /**
     * Each row sends three things to the editor: its tvN label as the title, a fixed hint string
     * and the current etN text. N becomes the request code, so onActivityResult knows which field
     * the edit belongs to.
     */
    @Override
    public void onClick(View v) {
        Intent intent=new Intent(v.getContext(), EditTextActivity.class);
        // The value -1 remains only for a view outside ct1..ct9. A negative request code makes
        // startActivityForResult deliver no result.
        int requestCode=-1;
        switch (v.getId()){
            case R.id.ct1:
                requestCode=1;
                intent.putExtra("PARAM_TITLE",getTextViewContent(R.id.tv1));
                intent.putExtra("PARAM_HINT",getString(R.string.Problem));
                intent.putExtra("PARAM_CONTENT",getTextViewContent(R.id.et1));
                break;
            case R.id.ct2:
                requestCode=2;
                intent.putExtra("PARAM_TITLE",getTextViewContent(R.id.tv2));
                intent.putExtra("PARAM_HINT",getString(R.string.Users));
                intent.putExtra("PARAM_CONTENT",getTextViewContent(R.id.et2));
                break;
            case R.id.ct3:
                requestCode=3;
                intent.putExtra("PARAM_TITLE",getTextViewContent(R.id.tv3));
                intent.putExtra("PARAM_HINT",getString(R.string.Position));
                intent.putExtra("PARAM_CONTENT",getTextViewContent(R.id.et3));
                break;
            case R.id.ct4:
                requestCode=4;
                intent.putExtra("PARAM_TITLE",getTextViewContent(R.id.tv4));
                intent.putExtra("PARAM_HINT",getString(R.string.Solution));
                intent.putExtra("PARAM_CONTENT",getTextViewContent(R.id.et4));
                break;
            case R.id.ct5:
                requestCode=5;
                intent.putExtra("PARAM_TITLE",getTextViewContent(R.id.tv5));
                intent.putExtra("PARAM_HINT",getString(R.string.KeyActivity));
                intent.putExtra("PARAM_CONTENT",getTextViewContent(R.id.et5));
                break;
            case R.id.ct6:
                requestCode=6;
                intent.putExtra("PARAM_TITLE",getTextViewContent(R.id.tv6));
                intent.putExtra("PARAM_HINT",getString(R.string.Channels));
                intent.putExtra("PARAM_CONTENT",getTextViewContent(R.id.et6));
                break;
            case R.id.ct7:
                requestCode=7;
                intent.putExtra("PARAM_TITLE",getTextViewContent(R.id.tv7));
                intent.putExtra("PARAM_HINT",getString(R.string.Cost));
                intent.putExtra("PARAM_CONTENT",getTextViewContent(R.id.et7));
                break;
            case R.id.ct8:
                requestCode=8;
                intent.putExtra("PARAM_TITLE",getTextViewContent(R.id.tv8));
                intent.putExtra("PARAM_HINT",getString(R.string.Revenue));
                intent.putExtra("PARAM_CONTENT",getTextViewContent(R.id.et8));
                break;
            case R.id.ct9:
                requestCode=9;
                intent.putExtra("PARAM_TITLE",getTextViewContent(R.id.tv9));
                intent.putExtra("PARAM_HINT",getString(R.string.Advantage));
                intent.putExtra("PARAM_CONTENT",getTextViewContent(R.id.et9));
                break;
        }
        startActivityForResult(intent,requestCode);
    }
    /**
     * Returns empty text when the id is not in this layout, so callers never get null from a
     * missing view.
     */
    public String getTextViewContent(int res) {
        TextView textView=(TextView)findViewById(res);
        return textView==null?"":textView.getText().toString();
    }
    /**
     * Ignores ids not found in this layout; a null content shows as empty text in the TextView.
     */
    public void setTextViewContent(int res,String content) {
        TextView textView=(TextView)findViewById(res);
        if(textView!=null){
            textView.setText(content);
        }
    }
    public String getTextViewHint(int res) {
        TextView textView=(TextView)findViewById(res);
        return textView==null?"":textView.getHint().toString();
    }

    /**
     * Only RESULT_OK replies are applied. The request code picks the etN field and PARAM_CONTENT
     * gives its new text, for example code 3 writes into et3. The text is saved only when the
     * confirm button is tapped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode==RESULT_OK){
            switch (requestCode){
                case 1:
                    setTextViewContent(R.id.et1,data.getStringExtra("PARAM_CONTENT"));
                    break;
                case 2:
                    setTextViewContent(R.id.et2,data.getStringExtra("PARAM_CONTENT"));
                    break;
                case 3:
                    setTextViewContent(R.id.et3,data.getStringExtra("PARAM_CONTENT"));
                    break;
                case 4:
                    setTextViewContent(R.id.et4,data.getStringExtra("PARAM_CONTENT"));
                    break;
                case 5:
                    setTextViewContent(R.id.et5,data.getStringExtra("PARAM_CONTENT"));
                    break;
                case 6:
                    setTextViewContent(R.id.et6,data.getStringExtra("PARAM_CONTENT"));
                    break;
                case 7:
                    setTextViewContent(R.id.et7,data.getStringExtra("PARAM_CONTENT"));
                    break;
                case 8:
                    setTextViewContent(R.id.et8,data.getStringExtra("PARAM_CONTENT"));
                    break;
                case 9:
                    setTextViewContent(R.id.et9,data.getStringExtra("PARAM_CONTENT"));
                    break;
            }
        }
    }
}

/*
 * Lets the user record a milestone for a project by picking a date, picking one of six fixed types
 * and typing a description, then posts these to "project.mark_save". Tapping the type field builds
 * the type list with getTypeList and shows it through showDialog and showListDialog. Picking an
 * item writes its name into the field as text and its id into the field's tag. Tapping the time
 * field opens a date picker that writes the formatted date into mTimeView. The right-hand button
 * runs commit, which checks the fields, takes the project id from the intent and finishes the
 * activity when the server returns code 200.
 */
package com.calnotia.core.activity.ProjectModule;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.BaseActivity;
import com.calnotia.core.adapter.SpinnerAdapter;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonNormalPost;
import com.calnotia.core.model.MapInfo;
import com.calnotia.core.widget.EditText;
import com.calnotia.core.widget.ListDialogFragment;
import com.evvilio.common.data.BaseJsonMode;
import com.evvilio.common.utils.DateUtils;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.ToastUtil;
import com.evvilio.common.widget.DatePickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 项目里程碑创建
 */
public class ProjectCreateMarkActivity extends BaseActivity {
    /**
     * Key of the intent extra that holds the project id; commit also sends it as the request
     * parameter name.
     */
    public static final String PARAM_PROJECT_ID = "project_id";

    private TextView mTimeView;
    private TextView mTypeView;
    private EditText mContentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_mark_project);
        setPageTitle("创建项目里程碑");

        mTimeView = (TextView) findViewById(R.id.text_time);
        mTypeView = (TextView) findViewById(R.id.text_type);
        mContentView = (EditText) findViewById(R.id.text_content);
        // The 100-character limit is checked again in commit before anything is sent.
        mContentView.setMaxLength(100);
        mContentView.setHint("100字以内描述您的项目里程碑\n例如：今天团队有新成员加入啦~");


        mTypeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new type list is built on every tap, and showDialog loads it into the shared
                // adapter.
                showDialog(mTypeView, getTypeList());
            }
        });

        mTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickDialog();
            }
        });


        setRightButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commit();
            }
        }, "确定");

    }

    /**
     * Checks run in order: a date is present, the date is before now, a type is chosen, a
     * description is present, and the description is at most 100 characters. Each failing check
     * shows a toast and returns before any request is made.
     */
    void commit() {
        if (TextUtils.isEmpty(mTimeView.getText())) {
            ToastUtil.show(this, "请选择时间");
            return;
        }
        // This pattern must match the one passed to the picker in showDatePickDialog, or parsing
        // fails.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
        try {
            Date date = sdf.parse(mTimeView.getText().toString().trim());
            // A parsed date falls at local midnight, so today's date is earlier than now and
            // passes, while tomorrow's date is rejected.
            if (date.getTime() >= System.currentTimeMillis()) {
                ToastUtil.show(this, "不能大于当前日期");
                return;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(mTypeView.getText())) {
            ToastUtil.show(this, "请选择类型");
            return;
        }

        if (TextUtils.isEmpty(mContentView.getEditValue())) {
            ToastUtil.show(this, "请填写描述");
            return;
        }
        if (mContentView.getEditValue().length() > 100) {
            ToastUtil.show(this, "请在100字以内描述您的项目里程碑");
            return;
        }

        showLoadingDialog(R.string.data_pulling);
        String projectId = getIntent().getStringExtra(PARAM_PROJECT_ID);

        // mark_date is epoch seconds: millis / 1000 with integer division, so 1500000000123
        // becomes "1500000000". mark_type is the id string that showDialog put into the tag, for
        // example "3".
        JsonNormalPost request = new JsonNormalPost("project.mark_save",

                new Pair<String, String>(PARAM_PROJECT_ID, projectId),
                new Pair<String, String>("mark_date", String.valueOf(DateUtils.StringToDate(mTimeView.getText().toString(),"yyyy年MM月dd日").getTime() / 1000)),
                new Pair<String, String>("mark_type", mTypeView.getTag().toString()),
                new Pair<String, String>("content", mContentView.getEditValue().toString())
        );
        // Both callbacks dismiss the loading dialog that was shown before sending.
        request.sendRequest(new IMJsonHttpHandler() {
            @Override
            public void onSuccess(String responseString) {
                super.onSuccess(responseString);
                dismissLoadingDialog();
                BaseJsonMode bean = JsonUtils.string2Obj(responseString, BaseJsonMode.class);
                if (bean.code == 200) {
                    ToastUtil.show(IMApplication.getContext(),"项目里程碑提交成功");
                    ProjectCreateMarkActivity.this.finish();

                } else {
                    ToastUtil.show(IMApplication.getContext(), bean.msg);
                }
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
                super.onFailure(statusCode, error_msg);
                dismissLoadingDialog();
                ToastUtil.show(IMApplication.getContext(), R.string.save_data_failed);
            }
        });
    }


    // 日期选择对话框
    private void showDatePickDialog() {

        DatePickerDialog datePickerDialog = new DatePickerDialog(mTimeView, "yyyy年MM月dd日");
        datePickerDialog.show(getSupportFragmentManager(), "datePickerDialog");
    }

    /**
     * A null list or view does nothing. An existing MapAdapter gets the new list. Otherwise an
     * adapter is created at 80% of screen width, for example 864 px on a 1080 px screen.
     */
    private void showDialog(final TextView view, List<MapInfo> list) {
        if (list != null && view != null) {
            if (mSpinnerAdapter instanceof MapAdapter) {
                ((MapAdapter) mSpinnerAdapter).setList(list);
            } else {
                mSpinnerAdapter = new MapAdapter(this, list, (int) (getScreenWidth() * 0.8));
            }

            showListDialog(mSpinnerAdapter, new ListDialogFragment.IOnItemClickLisenter() {

                @Override
                public void onClick(Object obj) {
                    // The name becomes the visible text and the id becomes the tag. commit only
                    // checks the text, so the two must always be set together.
                    if (obj instanceof MapInfo) {
                        MapInfo info = (MapInfo) obj;
                        view.setText(info.name);
                        view.setTag(String.valueOf(info.id));
                    }
                }
            });
        }
    }

    /**
     * Created on the first showDialog call and reused after that.
     */
    MapAdapter mSpinnerAdapter;

    /**
     * Adapter for the list dialog: each row shows the MapInfo name, or null for a missing item,
     * and the selected index is always reported as 0.
     */
    protected class MapAdapter extends SpinnerAdapter<MapInfo> {

        public MapAdapter(Context context, List<MapInfo> list, int width) {
            super(context, list, width);
        }

        @Override
        public String getText(int index) {
            MapInfo info = (MapInfo) getItem(index);
            if (info == null) {
                return null;
            }
            return info.name;
        }

        @Override
        public int getSelectedItemIndex() {
            return 0;
        }
    }


    /**
     * Builds six types with ids 1 to 6; the chosen id is what commit posts as mark_type.
     */
    List<MapInfo> getTypeList() {
        List<MapInfo> list = new ArrayList<>();
        MapInfo info = null;
        info = new MapInfo(1L, "团队");
        list.add(info);
        info = new MapInfo(2L, "产品");
        list.add(info);
        info = new MapInfo(3L, "运营数据");
        list.add(info);
        info = new MapInfo(4L, "媒体报道");
        list.add(info);
        info = new MapInfo(5L, "投资");
        list.add(info);
        info = new MapInfo(6L, "其它");
        list.add(info);
        return list;
    }

    /**
     * Does nothing when the adapter is null; otherwise it shows the adapter in a new list dialog
     * that forwards taps to the listener.
     */
    protected void showListDialog(SpinnerAdapter adapter, ListDialogFragment.IOnItemClickLisenter lisenter) {
        if (adapter != null) {
            ListDialogFragment dialogFragment = ListDialogFragment.newInstance();
            dialogFragment.setAbstractAdapter(adapter);
            dialogFragment.setmIOnItemClickLisenter(lisenter);
            dialogFragment.show(getSupportFragmentManager(), "listDialog");
        }
    }
}

/*
 * Lets the user pick a two-level need type from two radio groups and returns it to the caller as
 * text. The first group picks a category, and its change listener relabels, hides and preselects
 * buttons in the second group. On confirm, the checked first-group label, or both labels joined by
 * a space, goes back under DATA with RESULT_OK. An incoming DATA of exactly two words restores
 * both checks. ONLY_PROJECT and HAVE_ALL_SELECTION enable or show first-group children by
 * position.
 */
package com.calnotia.core.activity.NeedModule;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.BaseActivity;
import com.calnotia.core.activity.login.LoginActivity;

public class NeedTypeChoiseListActivity extends BaseActivity {
    public static final String DATA = "DATA";
    public static final String HAVE_ALL_SELECTION = "HAVE_ALL_SELECTION";
    public static final String ONLY_PROJECT = "ONLY_PROJECT";

    RadioGroup mGroup1, mGroup2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_need_type_choise);

        mGroup1 = (RadioGroup) findViewById(R.id.radio_group1);
        mGroup2 = (RadioGroup) findViewById(R.id.radio_group2);

        // Children are addressed by index, so this depends on the layout order: only child 3 stays
        // enabled among indexes 1 to 4.
        if (getIntent().getBooleanExtra(ONLY_PROJECT, false)) {
            mGroup1.getChildAt(1).setEnabled(false);
            mGroup1.getChildAt(2).setEnabled(false);
            mGroup1.getChildAt(3).setEnabled(true);
            mGroup1.getChildAt(4).setEnabled(false);
        }

        // The has_money button starts disabled. It is enabled only when the stored login JSON
        // parses and its phases contains "投资人". An empty login string leaves it disabled.
        mGroup1.findViewById(R.id.has_money).setEnabled(false);
        if (!TextUtils.isEmpty(IMApplication.getLoginUser())) {
            LoginActivity.LoginUser u = new Gson().fromJson(IMApplication.getLoginUser(), LoginActivity.LoginUser.class);
            if (u != null && !TextUtils.isEmpty(u.phases) && u.phases.contains("投资人")) {
                mGroup1.findViewById(R.id.has_money).setEnabled(true);
            }
        }

        // Child 0 is shown only on request; the confirm handler treats it as the one choice that
        // has no second part.
        if (getIntent().getBooleanExtra(HAVE_ALL_SELECTION, false)) {
            mGroup1.getChildAt(0).setVisibility(View.VISIBLE);
        }

        for (int i = 0; i < mGroup1.getChildCount(); i++) {
            mGroup1.getChildAt(i).setBackgroundResource(R.drawable.selector_stoke_tranparent);
        }
        for (int i = 0; i < mGroup2.getChildCount(); i++) {
            ((RadioButton) mGroup2.getChildAt(i)).setTextColor(getResources().getColor(R.color.text_grey));
        }


        findViewById(R.id.btns).setVisibility(View.VISIBLE);
        setPageTitle("请选择您的需求");
        findViewById(R.id.btns).findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent();
                // When child 0 is checked only its label is returned; otherwise both labels are
                // joined by one space, e.g. "有项目" and "求合作" give "有项目 求合作".
                if (mGroup1.getCheckedRadioButtonId() == mGroup1.getChildAt(0).getId()) {
                    it.putExtra(DATA, getCheckedStringbyId(mGroup1.getCheckedRadioButtonId()));
                } else {
                    it.putExtra(DATA, getCheckedStringbyId(mGroup1.getCheckedRadioButtonId()) + " " + getCheckedStringbyId(mGroup2.getCheckedRadioButtonId()));
                }
                setResult(RESULT_OK, it);
                finish();
            }
        });
        findViewById(R.id.btns).findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // Registered before DATA is restored, so restoring group 1 fires this listener and
        // relabels group 2 before group 2 is matched by text.
        mGroup1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                String select = getCheckedStringbyId(checkedId);
                // Each category sets the second-group labels and the preselected index. For "有项目",
                // three buttons are shown and index 2 is checked; "全部" passes -1 with no labels,
                // hiding all of group 2 and checking none.
                if (select.equals("有技能")) {
                    changeGroup2(0, "求加入");
                } else if (select.equals("有创意")) {
                    changeGroup2(0, "求交流");
                } else if (select.equals("有项目")) {
                    changeGroup2(2, "求搭档", "求资本", "求合作");
                } else if (select.equals("有资本")) {
                    changeGroup2(0, "求项目");
                } else if (select.equals("全部")) {
                    changeGroup2(-1);
                }
            }
        });

        String data = getIntent().getStringExtra(DATA);
        // Restores only when the text splits on whitespace into exactly two parts, so a one-word
        // value such as child 0's label is not restored.
        if (!TextUtils.isEmpty(data) && data.split("\\s+").length == 2) {
            setCheckedByString(data.split("\\s+")[0], mGroup1);
            setCheckedByString(data.split("\\s+")[1], mGroup2);
        }

    }

    /**
     * Returns the label of the view with this id in the current layout.
     */
    public String getCheckedStringbyId(int id) {
        TextView cb = (TextView) findViewById(id);
        return cb.getText().toString();
    }

    /**
     * Checks the first child whose text equals data; with no match the group is left as it was.
     */
    public void setCheckedByString(String data, RadioGroup group) {
        int child = group.getChildCount();
        for (int i = 0; i < child; i++) {
            RadioButton rb = (RadioButton) group.getChildAt(i);
            if (rb.getText().equals(data)) {
                group.check(rb.getId());
                break;
            }
        }
    }


    /**
     * Child select is checked, children at or beyond options.length are hidden, and the rest take
     * options in order. Example: select 0 with one option shows child 0 as "求加入", checks it, and
     * hides every other child.
     */
    void changeGroup2(int select, String... options) {
        int child = mGroup2.getChildCount();
        for (int i = 0; i < child; i++) {
            RadioButton rb = (RadioButton) mGroup2.getChildAt(i);
            if (i == select) {
                mGroup2.check(rb.getId());
            }
            if (i >= options.length) {
                rb.setVisibility(View.GONE);
            } else {
                rb.setVisibility(View.VISIBLE);
                rb.setText(options[i]);
            }
        }
    }

}

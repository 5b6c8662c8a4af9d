/*
 * Turns the project filter bar's tab choices into query keys in the shared maps, and passes maps
 * to filter after each change. init hides the domain tab and reuses the status tab for domains and
 * the position tab for three sort orders. onItemClick maps a tapped dropdown row to "sheng",
 * "domain" or "orderby". showPopMenu builds the need popup when mPopNeed is null and otherwise
 * reuses it; that popup sets "need" and "need_need". After a pick, the tab RadioGroup is cleared
 * with its listener detached, so the clear does not re-enter onCheckedChanged.
 */
package com.calnotia.core.activity.common;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calnotia.core.R;
import com.evvilio.common.utils.ViewUtils;

public class ChoiseProjectView extends ChoiseView {

    public ChoiseProjectView(Context context) {
        super(context);
    }

    public ChoiseProjectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init() {
        super.init();
        mTabDomian.setVisibility(GONE);
        mTabStatus.setText("领域");
        mTabPosition.setText("排序");
        // The three sort labels; their index, 0 to 2, is sent as the orderby value.
        mPositionList = array2List(new String[]{"活跃", "最新发布", "最热"});
        // The status tab reuses the domain option list.
        mStatusList = mDomainList;
    }

    public void setDefaultOrder(int id) {
        // Clamps to the three sort options, e.g. 5 becomes 2 and -1 becomes 0, then applies the
        // filter at once if one is set.
        id = Math.min(Math.max(0, id), 2);
        maps.put("orderby", String.valueOf(id));
        mTabPosition.setText(mPositionList.get(id).name);
        if (filter != null) {
            filter.filter(maps);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The checked tab tells which option list the tapped row belongs to.
        switch (mRadioGroup.getCheckedRadioButtonId()) {
            case R.id.tab_area:
                // The old key is removed first, so picking the 全部 row leaves no area filter at
                // all.
                maps.remove("sheng");
                changeChecked(mAreaList, position, parent.getFirstVisiblePosition());
                if ("全部".equals(((CheckInfo) mAdapter.getItem(position)).name)) {
                    mTabArea.setText("地区");
                } else {
                    mTabArea.setText(((CheckInfo) mAdapter.getItem(position)).name);
                    // Area filters by the row's id, while domain below sends the row position;
                    // e.g. the third row gives domain=2.
                    maps.put("sheng", "" + ((CheckInfo) mAdapter.getItem(position)).id);
                }
                break;
            case R.id.tab_status:
                maps.remove("domain");
                changeChecked(mStatusList, position, parent.getFirstVisiblePosition());
                if ("全部".equals(((CheckInfo) mAdapter.getItem(position)).name)) {
                    mTabStatus.setText("领域");
                } else {
                    mTabStatus.setText(((CheckInfo) mAdapter.getItem(position)).name);
                    maps.put("domain", String.valueOf(position));
                }
                break;
            case R.id.tab_position:
                maps.remove("orderby");
                changeChecked(mPositionList, position, parent.getFirstVisiblePosition());
                mTabPosition.setText(((CheckInfo) mAdapter.getItem(position)).name);
                // Sort has no 全部 row, so this branch always sends the position.
                maps.put("orderby", String.valueOf(position));
                break;
        }
        if (mPopMenu != null && mPopMenu.isShowing()) {
            mPopMenu.dismiss();
        }

        if (filter != null) {
            filter.filter(maps);
        }
        // Detaching the listener keeps clearCheck from re-entering onCheckedChanged.
        mRadioGroup.setOnCheckedChangeListener(null);
        mRadioGroup.clearCheck();
        mRadioGroup.setOnCheckedChangeListener(this);
    }

    @Override
    protected void showPopMenu() {
        // Once built, the popup is reused, so its checkbox and radio state persist between
        // openings.
        if (mPopNeed != null) {
            mPopNeed.showAsDropDown(this);
        } else {
            int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            View view = View.inflate(getContext(), R.layout.activity_dialog_need_type_choise, null);
            // Tapping the backdrop around the options closes the popup.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mPopNeed != null && mPopNeed.isShowing()) {
                        mPopNeed.dismiss();
                    }
                }
            });
            view.findViewById(R.id.TitleBar).setVisibility(GONE);
            view.setBackgroundColor(0x55000000);
            final ViewGroup group = (ViewGroup) view.findViewById(R.id.need);
            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
            checkBox.setVisibility(VISIBLE);
            group.findViewById(R.id.INeed).setVisibility(GONE);
            group.findViewById(R.id.IHave).setVisibility(GONE);
            ViewUtils.measureView(view);

            final RadioGroup mGroup1 = (RadioGroup) view.findViewById(R.id.radio_group1);
            View mGroup2 = view.findViewById(R.id.radio_group2);

            mGroup2.setVisibility(GONE);
            mGroup1.clearCheck();
            // Expects radio_group1 to hold at least four children, the last three being
            // RadioButtons that get the need labels.
            mGroup1.getChildAt(0).setVisibility(VISIBLE);
            ((RadioButton) mGroup1.getChildAt(1)).setText("求搭档");
            ((RadioButton) mGroup1.getChildAt(2)).setText("求资本");
            ((RadioButton) mGroup1.getChildAt(3)).setText("求合作");
            final RadioGroup.OnCheckedChangeListener mGroup1Listener = new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // clearCheck reports -1; only a real selection applies the filter.
                    if (checkedId != -1) {
                        // Ticking the checkbox runs mCheckListener, which stores need=1 and leaves
                        // the current selection alone.
                        checkBox.setChecked(true);
                        String text = ((TextView) group.findViewById(checkedId)).getText().toString();
                        // The button's label, not its id, is sent as need_need.
                        maps.put("need", "1");
                        maps.put("need_need", text);
                        mPopNeed.dismiss();
                        if (filter != null) {
                            filter.filter(maps);
                        }
                        mRadioGroup.setOnCheckedChangeListener(null);
                        mRadioGroup.clearCheck();
                        mRadioGroup.setOnCheckedChangeListener(ChoiseProjectView.this);
                    }
                }
            };

            final CompoundButton.OnCheckedChangeListener mCheckListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        maps.put("need", "1");
                        // Checking the box with nothing selected picks the first option, which
                        // runs mGroup1Listener and applies the filter.
                        if (mGroup1.getCheckedRadioButtonId() == -1) {
                            mGroup1.check(mGroup1.getChildAt(0).getId());
                        }
                    } else {
                        // The group listener is detached so clearCheck does not run it, and both
                        // need keys are removed before filtering.
                        mGroup1.setOnCheckedChangeListener(null);
                        mGroup1.clearCheck();
                        maps.remove("need");
                        maps.remove("need_need");
                        mPopNeed.dismiss();
                        if (filter != null) {
                            filter.filter(maps);
                        }
                        mGroup1.setOnCheckedChangeListener(mGroup1Listener);
                        mPopNeed.dismiss();
                        if (filter != null) {
                            filter.filter(maps);
                        }
                        mRadioGroup.setOnCheckedChangeListener(null);
                        mRadioGroup.clearCheck();
                        mRadioGroup.setOnCheckedChangeListener(ChoiseProjectView.this);
                    }
                }
            };
            mGroup1.clearCheck();
            checkBox.setOnCheckedChangeListener(mCheckListener);
            mGroup1.setOnCheckedChangeListener(mGroup1Listener);
            // Screen-wide and full-height; focusable and outside-touchable so touches outside the
            // content still reach the interceptor.
            mPopNeed = new PopupWindow(view, screenWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            mPopNeed.setFocusable(true);
            mPopNeed.setOutsideTouchable(true);
            mPopNeed.setTouchInterceptor(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Rect rect = new Rect();
                    v.getHitRect(rect);
                    if (!rect.contains((int) event.getX(), (int) event.getY())) {
                        // touches above the popup land on the tab bar; redirect them to the matching tab
                        mTabArea.getHitRect(rect);
                        // The popup is shown below this view, so a touch above it has a negative
                        // y; negating y compares that distance with the tab's hit rectangle in its
                        // parent.
                        if (rect.contains((int) event.getX(), (int) event.getY() * -1)) {
                            // Each redirect detaches the listener, checks the tab and calls
                            // onCheckedChanged by hand, so the handler runs exactly once.
                            mRadioGroup.setOnCheckedChangeListener(null);
                            mRadioGroup.clearCheck();
                            mTabArea.setChecked(true);
                            onCheckedChanged(mRadioGroup, mTabArea.getId());
                            mRadioGroup.setOnCheckedChangeListener(ChoiseProjectView.this);
                        } else {
                            mTabPosition.getHitRect(rect);
                            if (rect.contains((int) event.getX(), (int) event.getY() * -1)) {
                                mRadioGroup.setOnCheckedChangeListener(null);
                                mRadioGroup.clearCheck();
                                mTabPosition.setChecked(true);
                                onCheckedChanged(mRadioGroup, mTabPosition.getId());
                                mRadioGroup.setOnCheckedChangeListener(ChoiseProjectView.this);
                            } else {
                                mTabStatus.getHitRect(rect);
                                if (rect.contains((int) event.getX(), (int) event.getY() * -1)) {
                                    mRadioGroup.setOnCheckedChangeListener(null);
                                    mRadioGroup.clearCheck();
                                    mTabStatus.setChecked(true);
                                    onCheckedChanged(mRadioGroup, mTabStatus.getId());
                                    mRadioGroup.setOnCheckedChangeListener(ChoiseProjectView.this);
                                } else {
                                    // A touch outside both the popup and the tabs clears the tab
                                    // and closes whichever popup is open.
                                    mRadioGroup.clearCheck();
                                    if (mPopMenu != null && mPopMenu.isShowing()) {
                                        mPopMenu.dismiss();
                                    }
                                    if (mPopNeed != null && mPopNeed.isShowing()) {
                                        mPopNeed.dismiss();
                                    }
                                }
                            }
                        }

                    }
                    // Returning false lets the popup go on with its own touch handling.
                    return false;
                }
            });
            // A background drawable is set so the popup can dismiss on outside touches.
            mPopNeed.setBackgroundDrawable(new BitmapDrawable());
            mPopNeed.update();
            mPopNeed.getContentView().measure(0, 0);
            // Unchecks the tab that opened the popup without firing the listener, so the bar shows
            // no active tab.
            mPopNeed.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (mRadioGroup.getCheckedRadioButtonId() != -1) {
                        mRadioGroup.setOnCheckedChangeListener(null);
                        ((RadioButton) mRadioGroup.findViewById(mRadioGroup.getCheckedRadioButtonId())).setChecked(false);
                        mRadioGroup.setOnCheckedChangeListener(ChoiseProjectView.this);
                    }
                }
            });
            mPopNeed.showAsDropDown(this);
        }
    }
}

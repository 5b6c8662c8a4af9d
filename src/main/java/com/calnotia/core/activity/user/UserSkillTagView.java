/*
 * Shows one user's skill tags as a row of clickable chips, followed by an add button and, on the
 * viewer's own profile, an edit button. load rebuilds the row from a list and then appends the
 * buttons through addEditor. Clicking a chip posts user.good_tag to give or withdraw a like, then
 * updates that chip's count, selection and model in place. The add button posts user.add_tag and
 * inserts the returned tag before the trailing buttons. Both requests share one progress dialog,
 * and button clicks are logged through a lazily created DAO.
 */
package com.calnotia.core.activity.user;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.db.dao.UserActionLineDao;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonNormalPost;
import com.calnotia.core.model.JsonResponse;
import com.calnotia.core.model.UserSkillTag;
import com.calnotia.core.utils.DialogUtils;
import com.calnotia.core.widget.CustomDialog;
import com.evvilio.common.data.BaseJsonMode;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class UserSkillTagView extends LinearLayout {
    /**
     * Holds the chips in display order, then the add button and possibly the edit button; addTag
     * relies on that trailing order to compute its insert index.
     */
    ViewGroup mGroup;
    /**
     * isMine is recomputed on every load from the current user id, while isFriend is set only by
     * the four-argument load and gates both liking and adding.
     */
    boolean isMine, isFriend;
    long userId;
    String userName;
    /**
     * Only one progress dialog is tracked at a time; showLoadingDialog dismisses any earlier one
     * before creating a new one.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Created on the first logged action and reused for later ones.
     */
    UserActionLineDao mUserActionLineDao;

    /**
     * Does not inflate the layout, so mGroup stays unset here; load and addTag use mGroup, which
     * only the attribute-set constructor assigns.
     */
    public UserSkillTagView(Context context) {
        super(context);
    }

    public UserSkillTagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with this view as root attaches the layout's children directly to it, so the
        // findViewById calls below search them.
        LayoutInflater.from(context).inflate(R.layout.layout_user_skill_view, this);
        mGroup = (ViewGroup) findViewById(R.id.view);
        TextView mTitle = (TextView) findViewById(R.id.skill);
        mTitle.getPaint().setFakeBoldText(true);
    }

    /**
     * Used after a successful add. It does not set the liked state, so the new chip starts
     * unselected, and it shows goodNum as given, which the add handler first defaults to "0".
     */
    private void addTag(UserSkillTag tag) {
        if (tag != null) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_user_skill_view_item, null);
            Holder holder = new Holder();
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.numDown = (TextView) view.findViewById(R.id.num_down);
            holder.tag = tag;
            view.setTag(holder);
            holder.name.setText(tag.name);
            holder.numDown.setText(tag.goodNum);
            // keep new tags in front of the trailing add (and, for the owner, edit) buttons
            if(isMine) {
               // With add and edit buttons present, a group of 5 children puts the new chip at
               // index 3, just before both buttons.
               mGroup.addView(view, mGroup.getChildCount() - 2);
            } else{
                mGroup.addView(view, mGroup.getChildCount() - 1);
            }
            view.setOnClickListener(new OnGoodClickListener());
        }
    }

    /**
     * Sets isFriend before delegating, so the friend checks in the add and like listeners see the
     * new value.
     */
    public void load(List<UserSkillTag> tags, long userId, String name, boolean isFriend) {
        this.isFriend = isFriend;
        load(tags, userId, name);
    }

    /**
     * Rebuilds the whole row: it clears every child, adds one chip per non-null tag in list order,
     * then appends the buttons. A null or empty list leaves only the buttons.
     */
    public void load(List<UserSkillTag> tags, long userId, String name) {
        if (tags == null) {
            tags = new ArrayList<UserSkillTag>();
        }
        isMine = userId == IMApplication.getUserId_2();
        this.userId = userId;
        this.userName = name;
        mGroup.removeAllViews();
        for (UserSkillTag tag : tags) {
            if (tag != null) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_user_skill_view_item, null);
                Holder holder = new Holder();
                holder.name = (TextView) view.findViewById(R.id.name);
                holder.numDown = (TextView) view.findViewById(R.id.num_down);
                holder.tag = tag;
                view.setTag(holder);
                holder.name.setText(tag.name);
                // A missing count shows as 0 because the like handler later parses this text as an
                // integer.
                holder.numDown.setText(TextUtils.isEmpty(tag.goodNum) ? "0" : tag.goodNum);
                // Only an empty value or "0" after trimming counts as not liked; any other value
                // shows the chip as selected.
                if (TextUtils.isEmpty(holder.tag.isGood) || "0".equals(holder.tag.isGood.trim())){
                    holder.name.setSelected(false);
                    holder.numDown.setSelected(false);
                }else {
                    holder.name.setSelected(true);
                    holder.numDown.setSelected(true);
                }
                mGroup.addView(view);
                view.setOnClickListener(new OnGoodClickListener());
            }
        }
        addEditor();
    }

    /**
     * Builds the styled base for the add and edit buttons, and callers replace its background with
     * their icon. Vertical padding is half the horizontal, so a 20 px dimension gives 20 px left
     * and right and 10 px top and bottom.
     */
    TextView getTextView() {
        TextView textView = new TextView(getContext());
        ViewGroup.MarginLayoutParams layoutParams = new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textView.setGravity(Gravity.CENTER);
        int padding = getContext().getResources().getDimensionPixelSize(R.dimen.space_10_dp);
        textView.setPadding(padding, padding / 2, padding, padding / 2);
        textView.setBackgroundResource(R.drawable.seletor_transparent_grey_stroke);
        textView.setTextColor(0xff878a9d);
        textView.setTextSize(14);
        return textView;
    }

    protected void updateUserAction(String action) {
        mUserActionLineDao = mUserActionLineDao == null ? new UserActionLineDao(getContext()) : mUserActionLineDao;
        mUserActionLineDao.update(action);
    }

    /**
     * Appends the add button and sets the more-skill link's listener again on every load.
     */
    void addEditor() {
        TextView textView = getTextView();
        textView.setBackgroundResource(R.drawable.ic_skill_add);
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registration is checked before friendship, so an unregistered user sees the
                // fill-in prompt even when the two are friends.
                if (!IMApplication.getUserInfoRegisterState()) {
                    DialogUtils.showConfirmFillConfig(v.getContext());
                } else if (!isFriend) {
                    ToastUtil.show(v.getContext(), R.string.noFriendTips);
                } else {
                    updateUserAction("添加");
                    DialogUtils.showEditTextDialog(v.getContext(), new CustomDialog.OnClickListener() {
                        @Override
                        public void onClick(View v, final String text) {
                            // Whitespace-only input is rejected locally. The untrimmed text is
                            // what gets posted, and it is later shown as the tag name.
                            if (TextUtils.isEmpty(text.trim())) {
                                ToastUtil.show(IMApplication.getContext(), "请输入1-7个字的技能标签");
                            } else {
                                // The dialog is dismissed in both callbacks before the response is
                                // handled.
                                showLoadingDialog(R.string.data_loading);
                                new JsonNormalPost(
                                        "user.add_tag",
                                        new Pair<String, String>("user_id", "" + userId),
                                        new Pair<String, String>("tag", text)
                                ).sendRequest(new IMJsonHttpHandler() {
                                    @Override
                                    public void onSuccess(String json) {
                                        super.onSuccess(json);
                                        dismissLoadingDialog();
                                        JsonResponse<UserSkillTag> response = JsonUtils.string2Obj(json,
                                                new TypeToken<JsonResponse<UserSkillTag>>() {
                                                });
                                        // Only code 200 counts as success. The returned tag keeps
                                        // the server's ids but takes its name from the typed text,
                                        // and an empty count becomes "0" so a later like can parse
                                        // it.
                                        if (response.code == 200L) {
                                            UserSkillTag tag = response.data;
                                            if (TextUtils.isEmpty(tag.goodNum)) {
                                                tag.goodNum = "0";
                                            }
                                            tag.name = text;
                                            addTag(tag);
                                        } else {
                                            ToastUtil.show(IMApplication.getContext(), response.msg);
                                        }
                                    }

                                    @Override
                                    public void onFailure(int statusCode, String json) {
                                        super.onFailure(statusCode, json);
                                        dismissLoadingDialog();
                                        ToastUtil.show(IMApplication.getContext(), "网络连接超时，请稍后再试");
                                    }


                                });
                            }
                        }
                    }, "请输入一个技能标签\n点击确定添加", null, "确定", "请输入1-7个汉字", "", false, true);
                }
            }
        });
        mGroup.addView(textView);
        // Same test as isMine, so the number of trailing buttons matches the offset used in
        // addTag.
        if (userId == IMApplication.getUserId_2()) {
            textView = getTextView();
            textView.setBackgroundResource(R.drawable.ic_skill_edit);
            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateUserAction("编辑技能");
                    enterEditTagActivity(true);
                }
            });
            mGroup.addView(textView);
        }
        findViewById(R.id.more_skill).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                updateUserAction("更多评价");
                enterEditTagActivity(false);
            }
        });
    }

    /**
     * The edit button passes true and the more-skill link passes false. The user id and name come
     * from the last load.
     */
    public void enterEditTagActivity(boolean editMode) {
        Intent intent = new Intent(getContext(), UserSkillTAGActivity.class);
        intent.putExtra("user_id", userId);
        intent.putExtra("user_name", userName);
        intent.putExtra("edit_mode", editMode);
        getContext().startActivity(intent);
    }

    /**
     * A message is set only when the resource id is non-zero and its string is non-empty;
     * otherwise the dialog shows without text. Because it is cancelable, the back key can close
     * it.
     */
    protected void showLoadingDialog(int loadingMsgResId) {
        dismissLoadingDialog();
        mProgressDialog = new ProgressDialog(getContext());
        String loadingMsg = null;
        if (loadingMsgResId != 0) {
            loadingMsg = getContext().getString(loadingMsgResId);
        }
        if (loadingMsgResId != 0 && !TextUtils.isEmpty(loadingMsg)) {
            mProgressDialog.setMessage(loadingMsg);
        }
        mProgressDialog.setCancelable(true);
        mProgressDialog.show();
    }

    protected void dismissLoadingDialog() {
        // The reference is cleared only when the dialog was showing, so a dialog the user already
        // cancelled keeps its reference until the next show replaces it.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Stored as each chip's view tag so the click listener can reach the chip's text views and its
     * model without searching the layout.
     */
    public static class Holder {
        TextView name;
        TextView numDown;
        UserSkillTag tag;
    }

    /**
     * One instance per chip; it reads the chip's Holder to decide whether this click gives or
     * withdraws a like.
     */
    private class OnGoodClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (!IMApplication.getUserInfoRegisterState()) {
                DialogUtils.showConfirmFillConfig(v.getContext());
            } else if (!isFriend) {
                ToastUtil.show(v.getContext(), R.string.noFriendTips);
            } else {
                final Holder holder = (Holder) v.getTag();
                // Liked means a non-empty value other than "0", and the request asks for the
                // opposite state.
                final boolean isGood = !TextUtils.isEmpty(holder.tag.isGood) && !holder.tag.isGood.equals("0");
                showLoadingDialog(R.string.data_loading);
                new JsonNormalPost(
                        "user.good_tag",
                        new Pair<String, String>("user_id", holder.tag.userId),
                        new Pair<String, String>("tag_id", holder.tag.tagId),
                        new Pair<String, String>("good", isGood ? "0" : "1")
                ).sendRequest(new IMJsonHttpHandler() {
                    @Override
                    public void onSuccess(String json) {
                        super.onSuccess(json);
                        dismissLoadingDialog();
                        BaseJsonMode mode = JsonUtils.string2Obj(json, BaseJsonMode.class);
                        if (mode.code == 200) {
                            ToastUtil.show(IMApplication.getContext(), mode.msg);
                            // The new count is worked out locally from the displayed text, not
                            // taken from the response.
                            int num = Integer.parseInt(holder.numDown.getText().toString().trim());
                            if (isGood) {
                                // Withdrawing never goes below 0, so 3 becomes 2 and 0 stays 0.
                                num = Math.max(0, num - 1);
                                holder.numDown.setText(num + "");
                                // The model is updated along with the views so the next click on
                                // this chip sends the reverse request.
                                holder.tag.isGood = "0";
                                holder.tag.goodNum = num + "";
                                holder.name.setSelected(false);
                                holder.numDown.setSelected(false);
                            } else {
                                // Giving a like shows at least 1, so 0 becomes 1 and 4 becomes 5.
                                num = Math.max(1, num + 1);
                                holder.numDown.setText(num + "");
                                holder.tag.isGood = "1";
                                holder.tag.goodNum = num + "";
                                holder.name.setSelected(true);
                                holder.numDown.setSelected(true);
                            }
                        } else {
                            ToastUtil.show(IMApplication.getContext(), mode.msg);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String json) {
                        super.onFailure(statusCode, json);
                        // On failure the chip's count, selection and model stay as they were.
                        dismissLoadingDialog();
                        ToastUtil.show(IMApplication.getContext(), "网络连接超时，请稍后再试");
                    }
                });
            }
        }
    }
}

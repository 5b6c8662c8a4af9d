/*
 * Lists the users who follow a project, in a list that can be pulled to refresh. onCreate swaps
 * the plain list layout for a swipe-refresh layout and attaches an adapter that starts empty.
 * onRefresh runs on every resume and every pull gesture. It requests "project.project_follows"
 * with the project id from the intent and passes the parsed follows to the adapter. Each row shows
 * a follower's avatar, name, verify badge, explanation, credit, location line and a highlighted
 * skills label, and tapping a row opens that user's profile. ProjectFollowResponse and
 * FollowUserInfo are mapped from the server JSON by the serialized names on their fields.
 */
package com.calnotia.core.activity.ProjectModule;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;
import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.BaseActivity;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonNormalGet;
import com.calnotia.core.widget.UserProfileClickListener;
import com.evvilio.common.data.BaseJsonMode;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.ToastUtil;
import com.evvilio.common.widget.AbstractAdapter;

import java.util.ArrayList;
import java.util.List;

public class ProjectFollowsListActivity extends BaseActivity {
    /**
     * Intent extra key, also sent as the request parameter name.
     */
    public static final String PARAM_PROJECT_ID = "project_id";
    /**
     * swipe refresh listView
     */
    SwipeRefreshLayout swipeRefreshLayout;

    ListView mListView;
    ProjectFollowAdapter mAdapter;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list);
        setPageTitle(R.string.follower);

        getWindow().getDecorView().setBackgroundColor(0xffe3e4e9);

        mListView = (ListView) findViewById(R.id.list_view);
        // The ListView from activity_list is removed from its parent, and the refresh layout is
        // inflated into its place. The second lookup then finds the ListView inside the new
        // layout, so the fields point at the views that are actually on screen.
        ViewGroup parent = (ViewGroup) mListView.getParent();
        parent.removeView(mListView);
        View view = getLayoutInflater().inflate(R.layout.activity_refresh_list, null);
        parent.addView(view);

        mListView = (ListView) findViewById(R.id.list_view);
        mListView.setDividerHeight(0);
        mListView.setCacheColorHint(0);
        // Starts with an empty list; rows appear only after onRefresh succeeds.
        mAdapter = new ProjectFollowAdapter(this, new ArrayList<FollowUserInfo>());
        mListView.setAdapter(mAdapter);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
        swipeRefreshLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // The pull gesture reuses the same loading path as onResume.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ProjectFollowsListActivity.this.onRefresh();
            }
        });

    }


    /**
     * Reloads every time the activity comes to the foreground, including the first time after
     * onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        onRefresh();
    }

    /**
     * Shows both the swipe spinner and a loading dialog; both success and failure callbacks clear
     * them.
     */
    public void onRefresh() {
        swipeRefreshLayout.setRefreshing(true);
        showLoadingDialog(R.string.data_loading);
        JsonNormalGet jsonRequest = new JsonNormalGet("project.project_follows",
                new Pair<String, String>(PARAM_PROJECT_ID, getIntent().getStringExtra(PARAM_PROJECT_ID)));
        jsonRequest.sendRequest(new IMJsonHttpHandler() {
            @Override
            public void onSuccess(String responseString) {
                super.onSuccess(responseString);

                swipeRefreshLayout.setRefreshing(false);
                dismissLoadingDialog();
                ProjectFollowResponse response = JsonUtils.string2Obj(responseString, ProjectFollowResponse.class);
                // Only code 200 updates the list; any other code shows the server's message and
                // leaves the current rows in place.
                if (response.code == 200) {
                    mAdapter.change(response.follows);
                } else {
                    ToastUtil.show(IMApplication.getContext(), response.msg);
                }

            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
                super.onFailure(statusCode, error_msg);
                swipeRefreshLayout.setRefreshing(false);
                dismissLoadingDialog();
                ToastUtil.show(IMApplication.getContext(), R.string.pull_load_failed);
            }
        });


    }

    /**
     * Binds FollowUserInfo items to item_user rows, using the ViewHolder pattern so recycled rows
     * skip the view lookups.
     */
    class ProjectFollowAdapter extends AbstractAdapter<FollowUserInfo> {

        ProjectFollowAdapter(Context context,
                             List<FollowUserInfo> list) {
            super(context, list);
        }

        @Override
        public View createView(int position, View view, LayoutInflater inflater) {
            ViewHolder holder;
            FollowUserInfo info;
            // A new row is inflated, its views are cached in a holder stored as the row's tag, and
            // its one-time layout changes are applied here. Recycled rows get their holder back
            // from the tag.
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.item_user, null);

                holder.imgHead = (ImageView) view.findViewById(R.id.imgHead);
                holder.imgFriend = (ImageView) view.findViewById(R.id.img_friend);
                holder.imgVerify = (ImageView) view.findViewById(R.id.img_verify);
                holder.textName = (TextView) view.findViewById(R.id.textName);
                holder.textCity = (TextView) view.findViewById(R.id.textCity);
                holder.textPhaseValue = (TextView) view.findViewById(R.id.textPhaseValue);
                holder.textOrientValue = (TextView) view.findViewById(R.id.textOrientationValue);
                holder.tvCredits = (TextView) view.findViewById(R.id.tv_credits);
                holder.explainName = (TextView) view.findViewById(R.id.explainName);
                View layout = view.findViewById(R.id.layoutImg);



                // Pins the image container to the parent's top-left. The top padding is 2dp turned
                // into pixels by density, for example 6 px at density 3.
                RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                view.findViewById(R.id.textOrientation).setVisibility(View.GONE);
                view.findViewById(R.id.textPhase).setVisibility(View.GONE);
                view.findViewById(R.id.textPhaseValue).setVisibility(View.GONE);
                layout.setPadding(0,(int)(2*inflater.getContext().getResources().getDisplayMetrics().density),0,0);
                layout.setLayoutParams(layoutParams);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            info = (FollowUserInfo) getItem(position);
            IMApplication.loadImage(info.imgUrl, holder.imgHead);
            // The verify badge shows only when nameVerify is exactly "1".
            if (!TextUtils.isEmpty(info.nameVerify) && "1".equals(info.nameVerify)) {
                holder.imgVerify.setVisibility(View.VISIBLE);
            } else {
                holder.imgVerify.setVisibility(View.GONE);
            }
            holder.textName.setText(info.nickName);
            holder.explainName.setText(info.nameExplain);
            // Visibility is reset on every bind, because a recycled row may still be hidden from
            // an earlier item.
            holder.explainName.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(info.nameExplain)) {
                holder.explainName.setVisibility(View.GONE);
            }
            holder.tvCredits.setText(info.credit);
           // For example "A", "B" and "C" give "A-B,C"; a null field appears as the text "null".
           holder.textCity.setText(info.province + "-" + info.city + "," + info.orient);
            holder.textPhaseValue.setVisibility(View.GONE);
            // The span covers indices 0 to 4, which is the leading space, the two label characters
            // and one space. That part gets a gray background and white text; the second space and
            // the tags stay unstyled. Null tags become an empty string.
            SpannableString spannedString=new SpannableString(" 技能  "+(info.tags != null ? info.tags : ""));
            spannedString.setSpan(new BackgroundColorSpan(Color.GRAY),0,4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannedString.setSpan(new ForegroundColorSpan(Color.WHITE),0,4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.textOrientValue.setText(spannedString);
            // userId must be a decimal number, because Long.parseLong throws NumberFormatException
            // on null or non-numeric text.
            view.setOnClickListener(new UserProfileClickListener(
                    Long.parseLong(info.userId), info.nickName));
            return view;
        }

        private class ViewHolder {
            ImageView imgHead;
            TextView textName;
            ImageView imgVerify;
            ImageView imgFriend;
            TextView textCity;
            TextView textPhaseValue;
            TextView textOrientValue;
            TextView explainName;
            TextView tvCredits;
        }
    }

    /**
     * Adds the follows list to the code and msg fields of the base response that onRefresh reads.
     */
    class ProjectFollowResponse extends BaseJsonMode {
        public List<FollowUserInfo> follows;
    }

    /**
     * Field names follow the server's JSON keys. Keys with a leading underscore map to display
     * text such as province, city and orientation, while the same keys without it map to numeric
     * ids.
     */
    public class FollowUserInfo {
        @SerializedName("age_range")
        public int ageRange;
        @SerializedName("email")
        public String email;
        @SerializedName("gender")
        public int gender;
        @SerializedName("img_url")
        public String imgUrl;
        @SerializedName("nickname")
        public String nickName;
        @SerializedName("realname")
        public String realName;
        @SerializedName("_shi")
        public String city;
        @SerializedName("name_verify")
        public String nameVerify;
        @SerializedName("credit")
        public String credit;
        @SerializedName("_startup_orientation")
        public String orient;
        @SerializedName("id")
        public String userId;
        @SerializedName("sheng")
        public long provinceId;
        @SerializedName("shi")
        public long cityId;
        @SerializedName("_sheng")
        public String province;
        @SerializedName("startup_orientation")
        public long orientId;
        @SerializedName("_startup_phases")
        public String phases;
        @SerializedName("startup_phases")
        public long phasesId;
        @SerializedName("tags")
        public String tags;
        @SerializedName("name_explain")
        public String nameExplain;

    }

}

/*
 * Searches users by the typed keyword and lists the results page by page. A search from the
 * keyboard or from the search label calls loadFirstPage, and its response goes through
 * getDataJsonList into pullRefreshListView. Stopping a scroll at the bottom of the list calls
 * loadMoreData, and pushLoadMoreListView appends that response. While parsing, getDataJsonList
 * stores the server's next_uid in mNextUserId. That value is both the start id of the next request
 * and the end-of-results flag read by isEndPage and updateFooterView. Tapping a row opens that
 * user's page.
 */
package com.calnotia.core.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.user.UserPageActivity;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonUserSearch;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.MapUtils;
import com.evvilio.common.utils.NetUtils;
import com.evvilio.common.utils.ObjectUtils;
import com.evvilio.common.utils.ToastUtil;
import com.evvilio.common.widget.AbstractAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchUserActivity extends BaseActivity implements OnClickListener,
        OnScrollListener, OnItemClickListener {

    private EditText mEtKeyWord;
    private ImageView mImgDelete;
    private ListView mListView;
    private TextView mTvSearch;
    private TextView mFooterView;

    /**
     * Index one past the last visible data row, recomputed on every scroll with footers excluded,
     * and compared with the adapter count to detect that the list bottom is reached.
     */
    private int mLastItem;
    /**
     * Start id sent with the next search request. A value of 0 asks for the first page and, after
     * a response, means no further page exists. It is written as a side effect of getDataJsonList.
     */
    private long mNextUserId;

    /**
     * Created by the first successful search and reused afterwards; while it is null,
     * onScrollStateChanged treats the list as having zero rows.
     */
    private UserAdapter mUserAdapter;
    /**
     * Handler of the load-more request still awaiting its response, or null when none is pending.
     */
    private IMJsonHttpHandler mLoadMoreHandler;

    /**
     * Turns the right-hand label from cancel into confirm once the field holds text, which changes
     * what onClick does with a tap on it; clearing the field does not switch it back.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                mTvSearch.setText(R.string.confirm);
            }
        }
    };

    private OnEditorActionListener mActionLisenter = new OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                loadFirstPage();
            }
            // Returning false leaves the editor's default handling of the action in place after
            // the search has started.
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_search_list);

        findViews();
    }

    private void findViews() {
        mImgDelete = (ImageView) findViewById(R.id.img_del);
        mEtKeyWord = (EditText) findViewById(R.id.edit_text);
        mListView = (ListView) findViewById(R.id.lv_list);
        mTvSearch = (TextView)findViewById(R.id.tv_search);

        mEtKeyWord.addTextChangedListener(mTextWatcher);
        mEtKeyWord.setOnEditorActionListener(mActionLisenter);
        mImgDelete.setOnClickListener(this);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(this);
        mEtKeyWord.setHint(R.string.user_search_hit);
        // Starts as cancel, so a tap before any typing closes the screen.
        mTvSearch.setText(R.string.cancel);

        mTvSearch.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.img_del:
            // Emptying the field leaves the label and the listed results as they were, because the
            // text watcher ignores empty text.
            mEtKeyWord.setText("");
            break;
        case R.id.tv_search:
            // The label's text is the mode switch: cancel finishes the activity, while confirm
            // runs a fresh search and then restores cancel.
            if (getString(R.string.cancel).equals(mTvSearch.getText().toString())) {
                finish();
            } else {
                loadFirstPage();
                mTvSearch.setText(R.string.cancel);
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        int count = null == mUserAdapter ? 0 : mUserAdapter.getCount();
        // Loading starts only when scrolling has come to rest and the last data row is on screen.
        // Example: first 5, visible 10 and one footer give mLastItem 14, which matches an adapter
        // holding 14 users.
        if (mLastItem == count && scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            loadMoreData();
        }
    }

    @Override
    public void onScroll(AbsListView view, int first, int visibleCount, int total) {
        // Subtracting the footer count keeps the load-more footer from being counted as a data
        // row.
        mLastItem = first + visibleCount - mListView.getFooterViewsCount();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows are the raw user maps from the search response; their id and nickname are forwarded
        // to the user page.
        Map<String, Object> map = (Map<String, Object>) mUserAdapter.getItem(position);
        if (null != map) {
            long userId = MapUtils.getValue(map, "id");
            String name = MapUtils.getStringValue(map, "nickname");
            updateUserAction("个人资料");
            enterUserPageActivity(userId, name);
        }
    }

    private void loadFirstPage() {
        mNextUserId = 0;// 重新刷新一定是从第一页开始加载
        // Clearing the pending load-more handler makes any late load-more response fail the
        // identity check in its callbacks, so an old page is not appended to the new results.
        mLoadMoreHandler = null;
        // Without a network connection only a toast is shown and the list is left as it was.
        if (!NetUtils.isNetworkWell(this)) {
            ToastUtil.show(this, R.string.net_error);
        } else {
            String keyWord = mEtKeyWord.getText().toString();
            IMJsonHttpHandler handler = new IMJsonHttpHandler() {
                @Override
                public void onSuccess(String jsonString) {
                    super.onSuccess(jsonString);
                    pullRefreshListView(jsonString);
                }

                @Override
                public void onFailure(int code, String msg) {
                    super.onFailure(code, msg);
                    ToastUtil.show(SearchUserActivity.this, R.string.pull_load_failed);
                }
            };
            // mNextUserId was just reset to 0, so this request asks for the first page.
            new JsonUserSearch(keyWord, mNextUserId).sendRequest(handler);
        }
    }

    private void loadMoreData() {
        // At the end of results only a toast is shown. Otherwise a request is sent only when none
        // is pending, so repeated idle scroll events do not start parallel requests.
        if (isEndPage()) {
            ToastUtil.show(this, R.string.is_end_page);
        } else if (null == mLoadMoreHandler) {
            IMJsonHttpHandler handler = new IMJsonHttpHandler() {
                @Override
                public void onSuccess(String jsonString) {
                    super.onSuccess(jsonString);
                    // A callback whose handler is no longer the current one belongs to a request
                    // that loadFirstPage has superseded, and it is ignored.
                    if (mLoadMoreHandler != this) {
                        return;
                    }
                    mLoadMoreHandler = null;
                    // Parsing the page moves mNextUserId, and updateFooterView then reads the new
                    // value to decide whether to keep the footer or remove it.
                    pushLoadMoreListView(jsonString);
                    updateFooterView();
                }

                @Override
                public void onFailure(int code, String msg) {
                    super.onFailure(code, msg);
                    if (mLoadMoreHandler != this) {
                        return;
                    }
                    mLoadMoreHandler = null;
                    // The footer may not exist yet, because only updateFooterView creates it.
                    if (null != mFooterView) {
                        mFooterView.setText(R.string.load_more_data_failed);
                    }
                }
            };
            String keyWord = mEtKeyWord.getText().toString();
            // The handler is stored before sending so that its callbacks, whenever they run, can
            // compare themselves with it.
            mLoadMoreHandler = handler;
            new JsonUserSearch(keyWord, mNextUserId).sendRequest(handler);
        }
    }

    private void pullRefreshListView(String jsonStr) {
        // An empty response body changes nothing, including mNextUserId.
        if (!TextUtils.isEmpty(jsonStr)) {
            List<Map<String, Object>> list = getDataJsonList(jsonStr);
            Log.i("DEBUG", "list.size=" + (list == null ? null : list.size()));
            if (null == mUserAdapter) {// 为空才创建
                mUserAdapter = new UserAdapter(this, list);
                // The footer is added before setAdapter, since older ListView versions accept
                // footers only before an adapter is set.
                updateFooterView();
                mListView.setAdapter(mUserAdapter);
            } else {
                mUserAdapter.setList(list);
            }
        }
    }

    private void pushLoadMoreListView(String jsonStr) {
        if (!TextUtils.isEmpty(jsonStr)) {
            List<Map<String, Object>> list = getDataJsonList(jsonStr);
            if (null != list) {
                mUserAdapter.addMore(list);
            }
        }
    }

    private List<Map<String, Object>> getDataJsonList(String jsonStr) {
        // A body that does not parse into a map yields an empty list and leaves mNextUserId
        // unchanged.
        Map<String, Object> map = JsonUtils.string2Map(jsonStr);
        List<Map<String, Object>> dataList = null;
        if (null == map) {
            dataList = new ArrayList<Map<String, Object>>();
        } else {
            // The page cursor for the next request is taken from next_uid here, so every parsed
            // response decides whether more pages remain.
            mNextUserId = (int) MapUtils.getValue(map, "next_uid");
            dataList = ObjectUtils.obj2List(map.get("users"));
            // An empty list replaces a null result, so callers never receive null.
            if (null == dataList) {
                dataList = new ArrayList<Map<String, Object>>();
            }
        }
        return dataList;
    }

    private void createFooterView() {
        // The footer is built once and reused, so the add and remove calls in updateFooterView
        // always act on the same view.
        if (null == mFooterView) {
            mFooterView = new TextView(this);
            mFooterView.setGravity(Gravity.CENTER);
            int pix = (int) getResources().getDimension(R.dimen.space_5_dp);
            mFooterView.setPadding(0, pix, 0, pix);
        }
    }

    private void updateFooterView() {
        // Removal is guarded by the footer count because the footer may never have been added.
        // Adding is guarded the same way, so the footer is added at most once.
        if (isEndPage()) {
            if (mListView.getFooterViewsCount() > 0) {
                mListView.removeFooterView(mFooterView);
            }
        } else {
            createFooterView();
            mFooterView.setText(R.string.push_load_more);
            if (mListView.getFooterViewsCount() <= 0) {
                mListView.addFooterView(mFooterView);
            }
        }
    }

    private boolean isEndPage() {
        // 0 marks the end of results, whether it came from the server or from the reset in
        // loadFirstPage.
        return mNextUserId == 0;
    }

    private void enterUserPageActivity(long userId, String userName) {
        Intent intent = new Intent();
        intent.putExtra("userId", userId);
        intent.putExtra("userName", userName);
        intent.setClass(this, UserPageActivity.class);
        startActivity(intent);
    }

    /**
     * Binds each user map to an item_user row, reusing recycled rows through a ViewHolder kept in
     * the view's tag.
     */
    public class UserAdapter extends AbstractAdapter<Map<String, Object>> {
        public UserAdapter(Context context, List<Map<String, Object>> data) {
            super(context, data);
        }

        @Override
        public View createView(int position, View convertView, LayoutInflater inflater) {
            ViewHolder viewHolder = null;
            // A row is inflated only when there is no recycled view. A recycled view already
            // carries its holder, which saves repeating the findViewById lookups.
            if (null == convertView) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_user, null);
                viewHolder.imgHead = (ImageView) convertView.findViewById(R.id.imgHead);
                viewHolder.imgFriend = (ImageView) convertView.findViewById(R.id.img_friend);
                viewHolder.imgVerify = (ImageView) convertView.findViewById(R.id.img_verify);
                viewHolder.textName = (TextView) convertView.findViewById(R.id.textName);
                viewHolder.textCity = (TextView) convertView.findViewById(R.id.textCity);
                viewHolder.textPhaseValue = (TextView) convertView
                        .findViewById(R.id.textPhaseValue);
                viewHolder.textOrientValue = (TextView) convertView
                        .findViewById(R.id.textOrientationValue);
                viewHolder.tvCredits = (TextView) convertView
                        .findViewById(R.id.tv_credits);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            initViews(viewHolder, (Map<String, Object>) getItem(position));
            return convertView;
        }

        private void initViews(ViewHolder holder, Map<String, Object> map) {
            if (null != map && null != holder) {
                String imgUrl = MapUtils.getStringValue(map, "img_url");
                IMApplication.loadImage(imgUrl, holder.imgHead);

                long userVerify = MapUtils.getValue(map, "name_verify");
                // A name_verify value of 1 shows the verified badge; any other value removes the
                // badge from the layout.
                holder.imgVerify.setVisibility(userVerify == 1 ? View.VISIBLE
                        : View.GONE);

                String userName = MapUtils.getStringValue(map, "nickname");
                holder.textName.setText(userName);

                long followState = MapUtils.getValue(map, "follow_state");
                // Only a follow_state of 2 shows the friend icon; INVISIBLE keeps the icon's space
                // in the row when it is hidden.
                boolean isFriend = followState == 2 ? true : false;
                if (isFriend) {
                    holder.imgFriend.setVisibility(View.VISIBLE);
                } else {
                    holder.imgFriend.setVisibility(View.INVISIBLE);
                }
                String career = getString(R.string.user_career_skill);
                String city = MapUtils.getStringValue(map, "tags");
                // The tags value is shown after a fixed career prefix taken from resources.
                holder.textCity.setText(career + city);

                String orientation = MapUtils.getStringValue(map, "_startup_orientation");
                holder.textOrientValue.setText(orientation);

                String phase = MapUtils.getStringValue(map, "_startup_phases");
                holder.textPhaseValue.setText(phase);

                long credits = MapUtils.getValue(map, "credits");
                // Concatenation turns the number into text; setText given an int would treat it as
                // a string resource id.
                holder.tvCredits.setText(credits + "");
            }
        }

        private class ViewHolder {

            private ImageView imgHead;
            private ImageView imgVerify;
            private TextView textName;
            private TextView textCity;
            private ImageView imgFriend;
            private TextView textPhaseValue;
            private TextView textOrientValue;
            private TextView tvCredits;
        }
    }
}

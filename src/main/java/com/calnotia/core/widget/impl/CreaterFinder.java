/*
 * Runs a user search screen made of a search bar, a popup of hot and recent keyword tags, a filter
 * panel, and a paged ListView of matching users. startSearch shows these views and the tag popup.
 * A keyword can come from the keyboard's search action, the confirm button, or a tapped tag, and
 * each of these calls loadFirstPage. loadFirstPage records the keyword in the recent list, sends a
 * JsonUserSearch request carrying any panel filters, and fills the adapter. Scrolling near the
 * bottom calls loadMoreData, which pages by the next user id the server returned until isEndPage
 * says stop. stopSearch hides the search views and restores the header state that dismissTip
 * saved.
 */
package com.calnotia.core.widget.impl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.common.ChoiseView;
import com.calnotia.core.activity.user.UserPageActivity;
import com.calnotia.core.db.dao.UserActionLineDao;
import com.calnotia.core.fragment.UserListFragment;
import com.calnotia.core.fragment.UserListFragment.UserAdapter;
import com.calnotia.core.fragment.UserListFragment.UserInfo;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonUserSearch;
import com.calnotia.core.utils.ViewUtils;
import com.calnotia.core.widget.anim.AnimHeaderInOut;
import com.evvilio.common.utils.MapUtils;
import com.evvilio.common.utils.NetUtils;
import com.evvilio.common.utils.ToastUtil;
import com.evvilio.common.widget.TagGroup;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the list's scroll and item-click listener and as the click listener for the delete and
 * search buttons, so all of these events come back to this one object.
 */
public class CreaterFinder implements OnScrollListener, OnItemClickListener, OnClickListener {

    /**
     * Counts rows left below the last visible row; fewer than this starts the next page. For
     * example, 40 rows with mLastItem 30 leaves 10, which is below 15, so a load starts.
     */
    public static final int LOAD_NEXT = 15;
    private View mSearchBar;
    private View mCreaterFinder;
    private EditText mEtKeyWord;
    private TextView mTvSearch;
    private ImageView mImgDelete;
    private ListView mSortListView;
    private TextView mFooterView;

    private UserAdapter mUserAdapter;

    /**
     * The number of rows up to and including the last visible one, with footer views left out;
     * onScroll sets it.
     */
    private int mLastItem;
    /**
     * Zero makes isEndPage true. loadFirstPage resets it to zero so the first request starts from
     * the beginning.
     */
    private long mNextUserId;// 下一个用户ID，拉取时服务端返回
    /**
     * Blocks overlapping requests. It is set before each request and cleared in both the success
     * and failure handlers.
     */
    private boolean isLoadding;
    /**
     * Makes the end-of-list toast appear at most once per search; loadFirstPage clears it.
     */
    private boolean isShowEnd;

    /**
     * Created on the first showTips call and reused on later calls.
     */
    PopupWindow mTips;
    ProgressDialog mProgressDialog;

    PopHolder popHolder;
    View title;
    View choiseView;//顶部搜索
    ChoiseView choiseViewPanel;//展示界面

    /**
     * Shows the delete icon only while the box has text. Any typed text turns the button into
     * confirm, so a tap on it searches instead of closing the search.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int before) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!TextUtils.isEmpty(s)) {
                mImgDelete.setVisibility(View.VISIBLE);
            } else {
                mImgDelete.setVisibility(View.GONE);
            }
            if (s.length() > 0) {
                mTvSearch.setText(R.string.confirm);
            }
        }
    };

    /**
     * On the keyboard's search action, this turns the button into cancel, hides the keyboard and
     * loads results. It returns false so the default editor handling still runs.
     */
    private TextView.OnEditorActionListener mActionLisenter = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                mTvSearch.setText(R.string.cancel);
                InputMethodManager imm = (InputMethodManager) mCreaterFinder.getContext().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEtKeyWord.getWindowToken(), 0); //强制隐藏键盘
                loadFirstPage();
            }
            return false;
        }
    };

    /**
     * choiseViewPanel must be a ChoiseView, and the parent of choiseView becomes animFilter, the
     * view that the header animation moves and that dismissTip and stopSearch save and restore.
     */
    public CreaterFinder(View searchBar, View createrFinder, View title, View choiseView, View choiseViewPanel) {
        this.choiseView = choiseView;
        this.choiseViewPanel = (ChoiseView) choiseViewPanel;
        this.choiseViewPanel.hideDomain();
        mSearchBar = searchBar;
        mCreaterFinder = createrFinder;
        this.animFilter = (View) choiseView.getParent();

        mImgDelete = (ImageView) searchBar.findViewById(R.id.img_del);
        mImgDelete.setVisibility(View.GONE);
        mEtKeyWord = (EditText) searchBar.findViewById(R.id.edit_text);
        mTvSearch = (TextView) searchBar.findViewById(R.id.tv_search);

        mSortListView = (ListView) createrFinder.findViewById(R.id.sortListView);
        // The header is invisible and not selectable, and it keeps space at the top of the list.
        View header = LayoutInflater.from(createrFinder.getContext()).inflate(R.layout.layout_header_tab_user, null);
        header.setVisibility(View.INVISIBLE);
        mSortListView.addHeaderView(header, null, false);

        // This only builds mFooterView. The spacer added next is sized to the bottom bar.
        // updateFooterView decides later whether mFooterView itself is attached.
        createFooterView();
        View footer = ViewUtils.getBottomBarHeightView(mCreaterFinder.getContext());
        mSortListView.addFooterView(footer, null, false);
        mFooterView.setVisibility(View.GONE);

        mSortListView.setOnItemClickListener(this);
        this.title = title;
        mImgDelete.setOnClickListener(this);
        mTvSearch.setOnClickListener(this);
        mEtKeyWord.addTextChangedListener(mTextWatcher);
        mSortListView.setDividerHeight(0);
        mSortListView.setOnScrollListener(this);
        mEtKeyWord.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mEtKeyWord.setOnEditorActionListener(mActionLisenter);

        this.choiseViewPanel.hideNeed();
        // When the panel applies filters, the map is stored for getRequestParams and the search is
        // rerun from page one.
        this.choiseViewPanel.setFilter(new ChoiseView.IFilter() {
            @Override
            public void filter(HashMap<String, String> filer) {
                filters = filer;
                loadFirstPage();
            }
        });
    }

    //是否隐藏以搜索的灰色界面
    public void HideGreyView(boolean hide) {
        flag = hide;
    }

    /**
     * Turns the search bar into a read-only placeholder. The first tap makes it editable again,
     * shows the buttons, calls startSearch, then removes its own listener so this runs only once.
     * focus tells stopSearch to return to this mode.
     */
    public void startFocusMode() {
        this.focus = true;
        mEtKeyWord.setFocusable(false);
        mEtKeyWord.setFocusableInTouchMode(false);
        mSearchBar.findViewById(R.id.img_del).setVisibility(View.GONE);
        mSearchBar.findViewById(R.id.tv_search).setVisibility(View.GONE);
        mSearchBar.findViewById(R.id.img_search).setVisibility(View.GONE);
        mSearchBar.setVisibility(View.VISIBLE);
        int left = mSearchBar.getResources().getDimensionPixelSize(R.dimen.space_10_dp);
        int top = mSearchBar.getResources().getDimensionPixelSize(R.dimen.space_5_dp);
        mSearchBar.setPadding(left, top, left, top);
        mEtKeyWord.setTextColor(0xffCDBDBD);
        mEtKeyWord.setOnEditorActionListener(mActionLisenter);
        mEtKeyWord.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mEtKeyWord.setEnabled(true);
                mEtKeyWord.setFocusable(true);
                mEtKeyWord.setFocusableInTouchMode(true);
                mSearchBar.findViewById(R.id.img_del).setVisibility(View.VISIBLE);
                mSearchBar.findViewById(R.id.tv_search).setVisibility(View.VISIBLE);
                startSearch();
                mEtKeyWord.setOnClickListener(null);
            }
        });
    }

    /**
     * When a popup already exists and is hidden, only its tags are refreshed before it is shown.
     * Otherwise the tag layout is inflated, its views are kept in popHolder, and a full-screen
     * popup is built below the search bar.
     */
    public void showTips() {
        if (mTips != null && !mTips.isShowing()) {
            updatePopupWindow();
            mTips.showAsDropDown(mSearchBar);
        } else {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_hot_keyword, null);
            popHolder = new PopHolder();
            popHolder.mTagHot = (TagGroup) view.findViewById(R.id.TagGroup1);
            popHolder.mTagLast = (TagGroup) view.findViewById(R.id.TagGroup2);
            popHolder.clearLast = view.findViewById(R.id.clear);
            mTips = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // Lets the keyboard stay usable while the popup covers the screen.
            mTips.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NEEDED);
            updatePopupWindow();
            mTips.showAsDropDown(mSearchBar);
        }
    }

    /**
     * Hot tags are added only when their group is empty, so they are built once. Recent tags are
     * cleared and rebuilt from stored JSON on every call. Both are stored as JSON arrays of
     * strings.
     */
    void updatePopupWindow() {
        popHolder.clearLast.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving an empty string counts as no history, because the isEmpty checks here and
                // in loadFirstPage skip it.
                popHolder.mTagLast.removeAllViews();
                IMApplication.saveUserLastTopKeyWord("");
            }
        });
        if (popHolder.mTagHot.getChildCount() == 0 && !TextUtils.isEmpty(IMApplication.getUserHotTopKeyWord())) {
            ArrayList<String> hotTop = new Gson().fromJson(IMApplication.getUserHotTopKeyWord(), new TypeToken<ArrayList<String>>() {
            }.getType());
            for (String arr : hotTop)
                popHolder.mTagHot.addView(getTextView(arr));
            popHolder.mTagHot.forceLayout();
        }
        popHolder.mTagLast.removeAllViews();
        if (!TextUtils.isEmpty(IMApplication.getUserLastTopKeyWord())) {
            ArrayList<String> hotTop = new Gson().fromJson(IMApplication.getUserLastTopKeyWord(), new TypeToken<ArrayList<String>>() {
            }.getType());
            for (String arr : hotTop)
                popHolder.mTagLast.addView(getTextView(arr));
            popHolder.mTagLast.forceLayout();
        }
    }

    /**
     * Builds one tag chip with half of space_10_dp as padding on each side. Tapping it fills the
     * box, hides the keyboard, searches and closes the popup.
     */
    TextView getTextView(final String text) {
        TextView textView = new TextView(getContext());
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setBackgroundResource(R.drawable.roud_rect_grey_item);
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(14);
        textView.setText(text);
        int dp = getContext().getResources().getDimensionPixelSize(R.dimen.space_10_dp);
        textView.setPadding(dp / 2, dp / 2, dp / 2, dp / 2);
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mEtKeyWord.setText(text);
                InputMethodManager imm = (InputMethodManager) mCreaterFinder.getContext().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEtKeyWord.getWindowToken(), 0); //强制隐藏键盘
                loadFirstPage();
                if (mTips != null && mTips.isShowing())
                    mTips.dismiss();
            }
        });
        return textView;
    }

    /**
     * Alpha and translation of animFilter as they were just before the popup was dismissed;
     * stopSearch applies them again.
     */
    float restoreAlpha;
    float restoreTranslateY;

    /**
     * Saves the current alpha and translation of animFilter, then shows it fully opaque at its
     * resting position while results are shown. This does nothing unless the popup is showing.
     */
    public void dismissTip() {
        if (mTips != null && mTips.isShowing()) {
            restoreAlpha = ViewHelper.getAlpha(animFilter);
            restoreTranslateY = ViewHelper.getTranslationY(animFilter);
            ViewHelper.setAlpha(animFilter, 1);
            ViewHelper.setTranslationY(animFilter, 0);
            mTips.dismiss();
        }
    }

    /**
     * Casts the search bar's context to an Activity, so the view must live in an Activity for this
     * lookup to work.
     */
    public void HideBottom() {
        ((Activity) mSearchBar.getContext()).findViewById(R.id.frameLayout).setVisibility(View.GONE);
    }

    public void ShowBottom() {
        ((Activity) mSearchBar.getContext()).findViewById(R.id.frameLayout).setVisibility(View.VISIBLE);
    }

    View animFilter;

    /**
     * Records a search action, then swaps the title and filter strip for the search bar, the
     * container and the filter panel. The result list stays hidden until a search runs. A new
     * AnimHeaderInOut is made for animFilter on each call.
     */
    public void startSearch() {
        updateUserAction("搜索");
        this.choiseView.setVisibility(View.GONE);
        mSearchBar.setVisibility(View.VISIBLE);
        title.setVisibility(View.GONE);
        mCreaterFinder.setVisibility(View.VISIBLE);
        mSortListView.setVisibility(View.GONE);
        mEtKeyWord.requestFocus();
        this.choiseViewPanel.setVisibility(View.VISIBLE);
        InputMethodManager imm = (InputMethodManager) mEtKeyWord.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mEtKeyWord, 0);
        HideBottom();
        showTips();
        animHeaderInOut = new AnimHeaderInOut(animFilter);
    }

    public boolean isSearch() {
        return mCreaterFinder.getVisibility() == View.VISIBLE;
    }

    /**
     * dismissTip runs before the restore at the end, so the values it saves are the ones put back.
     * Filters, text and adapter rows are cleared, so the next search starts empty.
     */
    public void stopSearch() {
        ShowBottom();
        dismissTip();
        filters = null;
        if (this.title != null)
            title.setVisibility(View.VISIBLE);
        mSearchBar.setVisibility(View.GONE);
        mCreaterFinder.setVisibility(View.GONE);
        mSortListView.setVisibility(View.GONE);
        mEtKeyWord.setText("");
        if (mUserAdapter != null)
            mUserAdapter.clear();
        InputMethodManager imm = (InputMethodManager) mCreaterFinder.getContext().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEtKeyWord.getWindowToken(), 0); //强制隐藏键盘
        // In focus mode the bar goes back to the tap-to-search placeholder instead of staying
        // editable.
        if (focus)
            startFocusMode();
        this.choiseViewPanel.setVisibility(View.GONE);
        this.choiseView.setVisibility(View.VISIBLE);
        ViewHelper.setTranslationY(animFilter, restoreTranslateY);
        ViewHelper.setAlpha(animFilter, restoreAlpha);
    }

    boolean flag;
    boolean focus;
    /**
     * Receives every onScroll call, so the header moves with the list.
     */
    AnimHeaderInOut animHeaderInOut;

    /**
     * The search button's label acts as its mode. If the label reads cancel, the tap ends the
     * search; otherwise the tap runs one and the label switches to cancel.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_del:
                mEtKeyWord.setText("");
                mTvSearch.setText(R.string.cancel);
                break;
            case R.id.tv_search:
                if (getContext().getString(R.string.cancel).equals(mTvSearch.getText().toString())) {
                    stopSearch();
                    break;
                }
                loadFirstPage();
                mSortListView.setVisibility(View.VISIBLE);
                mTvSearch.setText(R.string.cancel);
                InputMethodManager inputMgr = (InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard if it was not shown on purpose.
                inputMgr.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                break;
            default:
                break;
        }
    }

    /**
     * For example, 20 rows with mLastItem 12 leaves 8, which is below 15. If paging has ended, the
     * list is idle and mLastItem equals the row count plus footer count, the end toast is shown
     * once. Otherwise loadMoreData runs, and it exits on its own when paging has ended.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        int count = mUserAdapter == null ? 0 : mUserAdapter.getCount();
        if ((count - mLastItem) < LOAD_NEXT && !isLoadding) {
            if (isEndPage() && scrollState == SCROLL_STATE_IDLE && mSortListView.getFooterViewsCount() + count == mLastItem && !isShowEnd) {
                ToastUtil.show(getContext(), R.string.is_end_page);
                isShowEnd = true;
            } else {
                loadMoreData();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        if (animHeaderInOut != null)
            animHeaderInOut.getOnScrollListener().onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        // For example, first visible row 5 with 8 visible rows and 1 footer gives mLastItem 12.
        mLastItem = firstVisibleItem + visibleItemCount - mSortListView.getFooterViewsCount();
    }

    /**
     * Uses id rather than position because the list wraps the adapter with a header, and header
     * and footer rows report id -1. Any id of zero or more is read as an index into mUserAdapter.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.sortListView && id >= 0) {
            int i = (int) id;
            if (i < mUserAdapter.getCount()) {
                UserInfo info = mUserAdapter.getItem(i);
                if (info != null) {
                    updateUserAction("个人资料");
                    enterUserPageActivity(info.userId, info.nickName);
                }
            }
        }
    }

    /**
     * Resets paging state, closes the popup and shows a loading dialog. Without a network it shows
     * a toast and returns to idle without sending a request.
     */
    private void loadFirstPage() {
        isLoadding = true;
        isShowEnd = false;
        dismissTip();
        mTvSearch.setText(R.string.cancel);
        showLoadingDialog(R.string.data_loading);
        mNextUserId = 0;
        if (!NetUtils.isNetworkWell(getContext())) {
            ToastUtil.show(getContext(), R.string.net_error);
            isLoadding = false;
            dismissLoadingDialog();
        } else {
            mSortListView.setVisibility(View.VISIBLE);
            String keyWord = mEtKeyWord.getText().toString();

            ArrayList<String> LastTop = new ArrayList<String>();
            if (!TextUtils.isEmpty(IMApplication.getUserLastTopKeyWord())) {
                LastTop = new Gson().fromJson(IMApplication.getUserLastTopKeyWord(),
                        new TypeToken<ArrayList<String>>() {
                        }.getType());
            }
            // Moves the keyword to the front of the recent list without duplicates. For example,
            // ["a","b"] searched with "b" becomes ["b","a"].
            if (LastTop.contains(keyWord))
                LastTop.remove(keyWord);
            LastTop.add(0, keyWord);
            // Keeps at most ten entries by dropping the oldest ones past index 9.
            while (LastTop.size() > 10)
                LastTop.remove(10);
            IMApplication.saveUserLastTopKeyWord(new Gson().toJson(LastTop));

            // Both outcomes clear the loading flag and close the dialog, so later scrolling can
            // load again.
            IMJsonHttpHandler httpHandler = new IMJsonHttpHandler() {
                @Override
                public void onSuccess(String json) {
                    super.onSuccess(json);
                    pullRefreshListView(json);
                    isLoadding = false;
                    dismissLoadingDialog();
                }

                @Override
                public void onFailure(int statusCode, String json) {
                    super.onFailure(statusCode, json);
                    ToastUtil.show(getContext(), R.string.pull_load_failed);
                    isLoadding = false;
                    dismissLoadingDialog();
                }
            };
            getRequestParams(new JsonUserSearch(keyWord, mNextUserId)).sendRequest(httpHandler);
        }
    }

    /**
     * Holds the views of the inflated tag popup so updatePopupWindow can refresh them.
     */
    class PopHolder {
        TagGroup mTagHot;
        TagGroup mTagLast;
        View clearLast;
    }


    /**
     * Set by the panel callback and cleared by stopSearch.
     */
    HashMap<String, String> filters;//初次进入该hashmap为空

    /**
     * Copies the panel's keys into request fields, renaming orientation, domain and phase to their
     * startup_ names. Keys that are absent are skipped. It returns the same request object it was
     * given.
     */
    private JsonUserSearch getRequestParams(JsonUserSearch search) {
        if (filters != null) {
            if (filters.containsKey("sheng")) {
                search.addKeyValue("sheng", filters.get("sheng"));
            }
            if (filters.containsKey("orientation")) {
                search.addKeyValue("startup_orientation", filters.get("orientation"));
            }
            if (filters.containsKey("domain")) {
                search.addKeyValue("startup_domain", filters.get("domain"));
            }
            if (filters.containsKey("phase")) {
                search.addKeyValue("startup_phases", filters.get("phase"));
            }
            if (filters.containsKey("need")) {
                search.addKeyValue("need", filters.get("need"));
            }
            if (filters.containsKey("need_have")) {
                search.addKeyValue("need_have", filters.get("need_have"));
            }
            if (filters.containsKey("need_need")) {
                search.addKeyValue("need_need", filters.get("need_need"));
            }
        }
        return search;
    }

    /**
     * Does nothing once paging has ended or while a request is running. On failure the footer
     * shows an error text and the flag is cleared, so the next scroll tries again.
     */
    private void loadMoreData() {
        if (!isEndPage() && !isLoadding) {
            isLoadding = true;
            IMJsonHttpHandler httpHandler = new IMJsonHttpHandler() {
                @Override
                public void onSuccess(String json) {
                    super.onSuccess(json);
                    pushLoadMoreListView(json);
                    updateFooterView();
                    isLoadding = false;
                }

                @Override
                public void onFailure(int statusCode, String json) {
                    super.onFailure(statusCode, json);
                    isLoadding = false;
                    if (mFooterView != null) {
                        mFooterView.setText(R.string.load_more_data_failed);
                    }
                }
            };
            String keyWord = mEtKeyWord.getText().toString();
            getRequestParams(new JsonUserSearch(keyWord, mNextUserId)).sendRequest(httpHandler);
        }
    }

    /**
     * The first result creates the adapter, and later results replace its rows. An empty response
     * leaves the list unchanged. The footer is updated before setAdapter, so any footer is
     * attached while the list has no adapter.
     */
    private void pullRefreshListView(String json) {
        if (!TextUtils.isEmpty(json)) {
            FinderModel list = new Gson().fromJson(json, FinderModel.class);
            mNextUserId = list.next_uid;
            if (mUserAdapter == null) {
                mUserAdapter = new UserAdapter(getContext(), list.lists);
                updateFooterView();
                mSortListView.setAdapter(mUserAdapter);
            } else {
                mUserAdapter.setList(list.lists);
            }
        }
    }

    /**
     * Updates the next id, then appends the new page to the rows already shown.
     */
    private void pushLoadMoreListView(String json) {
        if (!TextUtils.isEmpty(json)) {
            FinderModel list = new Gson().fromJson(json, FinderModel.class);
            mNextUserId = list.next_uid;
            if (list != null) {
                mUserAdapter.addMore(list.lists);
            }
        }
    }

    /**
     * Builds the footer text view only once and adds space_5_dp of padding above and below.
     */
    private void createFooterView() {
        if (mFooterView == null) {
            mFooterView = new TextView(getContext());
            mFooterView.setGravity(Gravity.CENTER);
            int pix = (int) getResources().getDimension(R.dimen.space_5_dp);
            mFooterView.setPadding(0, pix, 0, pix);
        }
    }

    /**
     * At the end of paging, mFooterView is removed if the list has any footers. Otherwise it shows
     * the load-more text and is added when the list reports no footers.
     */
    private void updateFooterView() {
        if (isEndPage()) {
            if (mSortListView.getFooterViewsCount() > 0) {
                mSortListView.removeFooterView(mFooterView);
            }
        } else {
            createFooterView();
            mFooterView.setVisibility(View.VISIBLE);
            mFooterView.setText(R.string.push_load_more);
            if (mSortListView.getFooterViewsCount() <= 0) {
                mSortListView.addFooterView(mFooterView);
            }
        }
    }

    /**
     * Paging goes on only while next_uid equals the number of rows held. For example, 20 rows with
     * next_uid 20 means more to load; next_uid 0 or 17 ends paging.
     */
    private boolean isEndPage() {
        return mNextUserId == 0 || mUserAdapter.getCount() == 0 || mUserAdapter.getCount() != mNextUserId;
    }

    /**
     * Passes the user's id and nickname to UserPageActivity as extras.
     */
    private void enterUserPageActivity(long userId, String userName) {
        Intent intent = new Intent();
        intent.putExtra("userId", userId);
        intent.putExtra("userName", userName);
        intent.setClass(getContext(), UserPageActivity.class);
        getContext().startActivity(intent);
    }

    /**
     * Reads the JSON "users" array into lists. next_uid comes from UserListModel.
     */
    class FinderModel extends UserListFragment.UserListModel {
        @SerializedName("users")
        List<UserInfo> lists;
    }

    protected UserActionLineDao mUserActionLineDao;

    /**
     * Creates the action DAO on first use, then records the given source label.
     */
    protected void updateUserAction(String source) {
        mUserActionLineDao = mUserActionLineDao == null ? new UserActionLineDao(
                getContext()) : mUserActionLineDao;
        mUserActionLineDao.update(source);
    }


    /**
     * The context of the container view serves every dialog, toast, inflation and activity start
     * here.
     */
    public Context getContext() {
        return mCreaterFinder.getContext();
    }

    public Resources getResources() {
        return mCreaterFinder.getResources();
    }

    /**
     * Closes any earlier dialog first, so only one is showing. The message is set only for a
     * non-zero id whose text is not empty, and back can cancel the dialog.
     */
    protected void showLoadingDialog(int message) {
        dismissLoadingDialog();
        mProgressDialog = new ProgressDialog(getContext());
        if (message != 0 && !TextUtils.isEmpty(getContext().getString(message))) {
            mProgressDialog.setMessage(getContext().getString(message));
        }
        mProgressDialog.setCancelable(true);
        mProgressDialog.show();
    }

    /**
     * Clears the reference only when the dialog was showing.
     */
    protected void dismissLoadingDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
}

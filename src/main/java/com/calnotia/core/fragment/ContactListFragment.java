/*
 * Shows the signed-in user's friends as a list grouped by first character, with a header of
 * shortcut entries, a side letter bar for jumping between groups, and a search box that filters by
 * nickname. Whenever the fragment is shown, it first draws friends from the local UserDao and then
 * requests the friend list from the server. The server response is merged with stored userType
 * values, saved, and redrawn. Long-pressing a friend offers delete or remark. Delete calls the
 * server, then removes the friend and their private chat and messages in one database transaction.
 * The host must call setSearchBar before onActivityCreated, because findViews reads that view.
 */
package com.calnotia.core.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calnotia.core.ContactPinyinComparator;
import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.SyncThread;
import com.calnotia.core.activity.AddAcquaintancesUserListActivity;
import com.calnotia.core.activity.chat.ChatServerActivity;
import com.calnotia.core.activity.chat.GroupChatListActivity;
import com.calnotia.core.activity.chat.MayKnowUserListActivity;
import com.calnotia.core.activity.chat.NewFriendListActivity;
import com.calnotia.core.activity.chat.SearchContactListActivity;
import com.calnotia.core.activity.user.UserPageActivity;
import com.calnotia.core.db.OrmHelper;
import com.calnotia.core.db.dao.ChatDao;
import com.calnotia.core.db.dao.MessageDao;
import com.calnotia.core.db.dao.UserDao;
import com.calnotia.core.db.model.ChatInfo;
import com.calnotia.core.db.model.UserInfo;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonFriendDelete;
import com.calnotia.core.http.json.JsonNormalPost;
import com.calnotia.core.http.json.JsonUserFriends;
import com.calnotia.core.model.JsonResponse;
import com.calnotia.core.utils.DialogUtils;
import com.calnotia.core.utils.ViewUtils;
import com.calnotia.core.widget.CustomDialog.OnEditClickListener;
import com.calnotia.core.widget.SliderBar;
import com.calnotia.core.widget.SliderBar.ILetterClick;
import com.calnotia.core.widget.title.TitleView;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.evvilio.common.data.BaseJsonMode;
import com.evvilio.common.sortindexlistview.BaseSortIndexListAdapter;
import com.evvilio.common.sortindexlistview.CharacterParser;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.MapUtils;
import com.evvilio.common.utils.NetUtils;
import com.evvilio.common.utils.ToastUtil;
import com.evvilio.common.widget.ConfirmDialog;
import com.evvilio.common.widget.ConfirmDialog.IConfirmDialogCliclLisenter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The fragment is the click listener for the four header entries, and onClick tells them apart by
 * view id.
 */
public class ContactListFragment extends BaseFragment implements OnClickListener {

    private final static String TAG = ContactListFragment.class.getSimpleName();

    /**
     * The side letter bar; findViews hands it mTvDialog as the view that displays the touched
     * letter.
     */
    private SliderBar mSideBar;

    private TextView mTvDialog;

    private View mHeaderView;

    private ListView mListView;

    private TextView mTextNewFriendsCount;

    private RelativeLayout mFlNewFriends;

    private TextView mTvAcquaintances;

    private TextView mTvKnow;

    private TextView mTvMyChat;

    /**
     * Applied in updateListView before the list reaches the adapter, because the adapter's
     * sections assume rows with the same firstChar sit next to each other.
     */
    private ContactPinyinComparator mContactComparator;

    private ContactSortAdapter mContactAdapter;

    private CharacterParser mCharacterParser;

    private View mLlSearch;

    private View mDelBtn;

    /**
     * The sorted list most recently given to the adapter; updateListView never leaves it null.
     */
    private List<UserInfo> mUserList;

    private EditText mSearchText;

    private View mRootView;

    private UserDao mUserDao;

    /**
     * Labels for the long-press menu, loaded in init from R.array.menu_contact. The handler
     * matches the chosen label by text against the delete and mark strings.
     */
    private String[] mOperations;

    /**
     * The parent tab fragment. When set, its child fragment manager hosts the delete confirmation
     * dialog.
     */
    TabFragmentChatAndContact ccFragment;

    TitleView mTitleView;

    /**
     * Must be called before onActivityCreated. findViews looks up the search EditText and delete
     * button inside this view, so a null view there throws NullPointerException.
     */
    public void setSearchBar(View sb) {
        this.mLlSearch = sb;
    }

    public void setTitleView(TitleView titleView) {
        this.mTitleView = titleView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, so the root's layout_* attributes are not
        // applied against a container.
        mRootView = inflater.inflate(R.layout.fragment_contact, null);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // findViews must run before init, because init's updateNewFriendsCount needs
        // mTextNewFriendsCount. onHiddenChanged(false) is called by hand because the framework
        // calls it only on later hide and show changes, so this call triggers the first load.
        findViews();
        init();
        onHiddenChanged(false);
    }

    @Override
    public Context getContext() {
        // Returns the root view's context, so it only works after onCreateView has set mRootView;
        // getConText below does the same.
        return mRootView.getContext();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The refresh is posted to AppHandler instead of run inline, so it happens on a later turn
        // of that handler's looper.
        if (!hidden) {
            // 当前fragment显示时, 刷新好友列表
            IMApplication.AppHandler.post(new Runnable() {

                @Override
                public void run() {
                    sendRequestUserFriends();
                }
            });
        }
    }

    public void setTabFragment(TabFragmentChatAndContact fragment) {
        ccFragment = fragment;
    }

    public TabFragmentChatAndContact getTabFragmentChatAndContact() {
        return ccFragment;
    }

    private void findViews() {
        mListView = (ListView) mRootView.findViewById(R.id.lv_list);
        // The blank view built here becomes the first, non-selectable header, 90dp tall. At a
        // density of 2.0 that is a minimum height of 180px.
        mListView.setFooterDividersEnabled(false);
        View footer = new View(mListView.getContext());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, mListView.getResources().getDisplayMetrics());
        footer.setMinimumHeight(height);
        mListView.addHeaderView(footer, null, false);

        View bottomBarHeightView = ViewUtils.getBottomBarHeightView(mListView.getContext());
        // A footer as tall as the bottom bar, so the last rows can scroll clear of it.
        mListView.addFooterView(bottomBarHeightView);

        mTvDialog = (TextView) mRootView.findViewById(R.id.tv_dialog);
        mSideBar = (SliderBar) mRootView.findViewById(R.id.sliderBar);
        mSideBar.setLetterText(mTvDialog);
        int foot = footer.getMinimumHeight();
        ViewUtils.measureView(footer);
        // header的高度要减掉状态栏的高度
        height = foot - ViewUtils.getStatusHeight((Activity) mListView.getContext());
        mSideBar.setPadding(0, height, 0, ViewUtils.getBottomBarHeight(mListView.getContext()));

        // header view
        mHeaderView = View.inflate(getConText(), R.layout.header_contact, null);
        // This is the second header, which makes getHeaderViewsCount return 2 for the letter-jump
        // offset below.
        mListView.addHeaderView(mHeaderView);
        mTextNewFriendsCount = (TextView) mHeaderView.findViewById(R.id.tv_new_friend_num);
        mFlNewFriends = (RelativeLayout) mHeaderView.findViewById(R.id.fl_new_friend);
        mTvAcquaintances = (TextView) mHeaderView.findViewById(R.id.tv_add_acquaintances);
        mTvKnow = (TextView) mHeaderView.findViewById(R.id.tv_may_know);
        mTvMyChat = (TextView) mHeaderView.findViewById(R.id.tv_my_chat);

        mFlNewFriends.setOnClickListener(this);
        mTvAcquaintances.setOnClickListener(this);
        mTvKnow.setOnClickListener(this);
        mTvMyChat.setOnClickListener(this);

        // 屏幕右侧slider
        mSideBar.setLetterClick(new ILetterClick() {

            @Override
            public void onClick(String letter) {
                // Finds the tapped letter's section index, then scrolls to that section's first
                // row plus the header count. For sections A(3), B(2), C(4), tapping C gives
                // section 2, so it scrolls to row 3+2+2 = 7. A letter with no section does
                // nothing.
                int section = -1;
                String[] arr = mContactAdapter.getLetters();
                for (int i = 0; i < arr.length; i++) {
                    if (letter.equals(arr[i])) {
                        section = i;
                        break;
                    }
                }
                if (section != -1) {
                    mListView.setSelectionFromTop(mContactAdapter.getPositionForSection(section) + mListView.getHeaderViewsCount(), 0);
                }
            }
        });
        mSearchText = (EditText) mLlSearch.findViewById(R.id.tv_text);
        mLlSearch.setFocusable(true);
        mLlSearch.setFocusableInTouchMode(true);
        mSearchText.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // A user whose registration is not complete gets the fill-in prompt on focusing
                // the search box, and focus is dropped so nothing can be typed.
                if (!IMApplication.getUserInfoRegisterState() && hasFocus) {
                    DialogUtils.showConfirmFillConfig(view.getContext());
                    view.clearFocus();
                }
            }
        });
        mDelBtn = mLlSearch.findViewById(R.id.img_del);
        mDelBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mSearchText.setText("");
            }
        });
        // Every edit to the search text re-filters the adapter through mSearchWatcher.
        mSearchText.addTextChangedListener(mSearchWatcher);
    }

    TextWatcher mSearchWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The clear button is visible only while the search text is non-empty.
            if (!TextUtils.isEmpty(s)) {
                mDelBtn.setVisibility(View.VISIBLE);
            } else {
                mDelBtn.setVisibility(View.GONE);
            }
            // The adapter does not exist until the first list load. updateListView then applies
            // whatever text is already in the box when it creates the adapter.
            if (mContactAdapter != null) {
                mContactAdapter.filterData(s.toString());
            }
        }
    };

    private void init() {
        // Shows or hides the new-friend badge from SyncThread's count. This is why findViews must
        // have run first.
        updateNewFriendsCount();
        mCharacterParser = CharacterParser.getInstance();
        mContactComparator = new ContactPinyinComparator();
        Resources res = getConText().getResources();
        mOperations = res.getStringArray(R.array.menu_contact);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_new_friend:
                // Three of the header entries require completed registration and show the fill-in
                // prompt otherwise. The group chat entry does not check it.
                if (!IMApplication.getUserInfoRegisterState()) {
                    DialogUtils.showConfirmFillConfig(v.getContext());
                    break;
                }
                updateUserAction("新的好友");
                enterNewFriendListActivity();
                break;
            case R.id.tv_add_acquaintances:
                if (!IMApplication.getUserInfoRegisterState()) {
                    DialogUtils.showConfirmFillConfig(v.getContext());
                    break;
                }
                updateUserAction("添加熟人");
                AddAcquaintancesUserListActivity();// 添加熟人
                break;
            case R.id.tv_may_know:
                if (!IMApplication.getUserInfoRegisterState()) {
                    DialogUtils.showConfirmFillConfig(v.getContext());
                    break;
                }
                updateUserAction("可能认识");
                enterMayKnowUserListActivity();// 可能认识的联系人
                break;
            case R.id.tv_my_chat:
                updateUserAction("我的群聊");
                enterGroupChatListActivity();// 群聊
                break;
        }
    }

    /** 刷新好友列表 */
    private void sendRequestUserFriends() {
        // Shows the local database first, then asks the server (user.friends) for the list.
        sendRequestUserFriends(false);
    }

    /**
     * 刷新好友列表
     * 
     * @param isNet
     * 为false时再请求网络更新
     */
    private void sendRequestUserFriends(boolean isNet) {
        /** 先从数据库获得数据刷新UI界面 */
        mUserDao = mUserDao == null ? new UserDao(getConText()) : mUserDao;
        // Local friends are drawn at once, so the list appears before the network reply.
        // updateListView sorts them again with mContactComparator.
        List<UserInfo> list = mUserDao.getFriendsDescByFirstChar();
        updateListView(list);

        // Every call in this class passes false, so the server request always follows the local
        // redraw.
        if (isNet) {
            return;
        }

        new JsonUserFriends().sendRequest(new IMJsonHttpHandler() {

            @Override
            public void onSuccess(String json) {
                super.onSuccess(json);
                // update parses the reply, stores it and redraws. It returns early, leaving the
                // local list on screen, for empty JSON, an unparsable body, a re-login response or
                // missing data.
                compareJson(json);
                update(json);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                super.onFailure(errorCode, errorMsg);
                // 尝试从数据库获得好友信息
                mUserDao = mUserDao == null ? new UserDao(getConText()) : mUserDao;
                List<UserInfo> list = mUserDao.getFriendsDescByFirstChar();
                updateListView(list);
            }
        });
    }

    /**
     * 更新数据
     * 
     * @param json
     * 请求结果
     */
    private void update(String json) {

        if (TextUtils.isEmpty(json)) {
            return;
        }
        // The anonymous TypeToken subclass keeps the full generic type, so Gson builds UserInfo
        // elements rather than generic maps.
        JsonResponse<List<UserInfo>> resp = JsonUtils.string2Obj(json, new TypeToken<JsonResponse<List<UserInfo>>>() {
        });
        if (resp == null) {
            return;
        }
        // When the server asks for a new login, the dialog is shown and nothing is written to the
        // database.
        if (resp.isNeedLogin()) { // 需要重新登录
            showReLoginDialog();
            return;
        }

        if (resp.data == null)
            return;

        mUserDao = mUserDao == null ? new UserDao(getConText()) : mUserDao;
        List<UserInfo> dbUserList = mUserDao.getAll();
        // Maps stored rows by userId; if userIds repeat, the later row wins.
        Map<Long, UserInfo> map = new HashMap<Long, UserInfo>();
        if (dbUserList != null) {
            for (UserInfo info : dbUserList) {
                if (info != null)
                    map.put(info.userId, info);
            }
        }
        // Friends already in the database keep their stored userType over the response's value.
        // For example, a stored userType of 2 for userId 7 replaces a response value of 0 before
        // saving. Friends new to the database keep the response's value.
        int size = resp.data.size();
        for (int index = 0; index < size; index++) {
            UserInfo info = resp.data.get(index);
            if (info != null) {
                UserInfo dbUserInfo = map.get(info.userId);
                if (dbUserInfo != null) {
                    info.userType = dbUserInfo.userType;
                }
            }
        }

        // 将完整对象进行存储
        mUserDao.insertOrUpdate(resp.data);

        List<UserInfo> list = mUserDao.getFriendsDescByFirstChar();
        updateListView(list);
    }

    /**
     * Returns the given list instance; a null list stays null.
     */
    private List<UserInfo> initListDataSortIndex(List<UserInfo> list) {
        if (list == null) {
            return null;
        }
        int size = list.size();
        for (int i = 0; i < size; i++) {
            UserInfo info = list.get(i);
            if (info == null || TextUtils.isEmpty(info.nickName)) {
                continue;
            }
        }

        return list;
    }

    private void updateListView(List<UserInfo> list) {
        mUserList = initListDataSortIndex(list);
        // A null list becomes an empty one, so the sort and the adapter always get a list.
        if (mUserList == null) {
            mUserList = new ArrayList<UserInfo>();
        }
        if (mUserList == null && mContactAdapter != null) {
            mContactAdapter.clear();
            mSideBar.setLetters(-1, "");
        } else {
            // Sorting must come before the adapter builds sections, because getSections counts
            // runs of equal firstChar. Unsorted rows would split one letter into several sections.
            Collections.sort(mUserList, mContactComparator);

            if (mContactAdapter == null) {
                mContactAdapter = new ContactSortAdapter(getConText(), mUserList);
                mListView.setAdapter(mContactAdapter);

                // Applies the current search text, so a refresh during a search keeps the filter.
                mContactAdapter.filterData(mSearchText.getEditableText().toString());

                addSliderLetters();
            } else {
                // Clearing the snapshot makes filterData take the fresh list as its unfiltered
                // base. Without this, filterData would keep filtering the previous snapshot.
                mContactAdapter.source = null;
                mContactAdapter.update(mUserList);
                mContactAdapter.filterData(mSearchText.getEditableText().toString());
                addSliderLetters();
            }

        }
    }

    void addSliderLetters() {
        // The first argument to setLetters is the section count only when there are more than 27
        // sections, and -1 otherwise. An empty adapter gets -1 and an empty string.
        if (mContactAdapter != null && mContactAdapter.getCount() != 0) {
            String[] arr = mContactAdapter.getLetters();
            mSideBar.setLetters(arr.length > 27 ? arr.length : -1, arr);
        } else {
            mSideBar.setLetters(-1, "");
        }
    }

    /**
     * 用户通过输入判断并刷新列表
     */
    private class ContactSortAdapter extends BaseSortIndexListAdapter<UserInfo> {

        /**
         * The adapter holds the displayed, possibly filtered, list in mList and the unfiltered
         * list in source while a search is active. The section index is computed once and cached
         * in lastSections until update or remove clears it.
         */
        public ContactSortAdapter(Context ctx, List<UserInfo> list) {
            super(ctx, list);
            // Builds and caches the section index for the initial list.
            getSections();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            final UserInfo item = (UserInfo) getItem(position);
            ViewHolder holder = null;
            // Recycled row views reuse the ViewHolder stored as their tag, so views are looked up
            // only once per row view.
            if (convertView == null) {
                convertView = LayoutInflater.from(mCtx).inflate(R.layout.item_contact, null);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.textName);
                holder.descView = (TextView) convertView.findViewById(R.id.textDesc);

                holder.tvLetter = (TextView) convertView.findViewById(R.id.tv_letter);
                holder.imgHead = (ImageView) convertView.findViewById(R.id.imgHead);
                holder.imgVerify = (ImageView) convertView.findViewById(R.id.img_verify);
                holder.rlUser = (RelativeLayout) convertView.findViewById(R.id.rl_user);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // New listeners are bound on every bind because recycled row views show different
            // users.
            holder.rlUser.setOnClickListener(new UserClickLisenter(item));
            holder.rlUser.setOnLongClickListener(new UserLongClickLisenter(item));

            // 当前字符的位置
            int _postion = getPositionForSection(getSectionForPosition(position));

            // 如果当前字符的位置和首字母位置相等, 显示分类栏, 否则隐藏
            if (position == _postion) {
                holder.tvLetter.setVisibility(View.VISIBLE);
                holder.tvLetter.setText(item.firstChar);
            } else {
                holder.tvLetter.setVisibility(View.GONE);
            }

            IMApplication.loadImage(item.imgUrl, holder.imgHead);
            // When there is a remark name, the row shows "nickName  (backName)" with the part
            // after the nickname in grey. For "Tom" and "Ann" the text is "Tom  (Ann)" and the
            // grey span covers characters 3 to 10.
            if (!TextUtils.isEmpty(item.backName)) {
                String st = item.nickName + "  (" + item.backName + ")";
                SpannableString ss = new SpannableString(st);
                ss.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.text_grey3)),
                           item.nickName.length(), st.length(),
                           Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.nameView.setText(ss);
            } else {
                holder.nameView.setText(item.nickName);
            }

            // The description uses city if present, otherwise province. Orientation is added after
            // "|" only when a place was found. The literal text "null" counts as empty, so
            // province "P" with orient "O" and an empty city gives "P|O".
            StringBuffer sb = new StringBuffer();
            if (!TextUtils.isEmpty(item.city) && !"null".equals(item.city.trim())) {
                sb.append(item.city);
            }
            if (sb.length() <= 0 && !TextUtils.isEmpty(item.province) && !"null".equals(item.province.trim())) {
                sb.append(item.province);
            }
            if (sb.length() > 0 && !TextUtils.isEmpty(item.orient) && !"null".equals(item.orient.trim())) {
                sb.append("|" + item.orient);
            }
            holder.descView.setText(sb.toString());
            // The verify icon shows only when nameVerify equals 1.
            holder.imgVerify.setVisibility(item.nameVerify == 1 ? View.VISIBLE : View.GONE);
            return convertView;
        }

        /**
         * A snapshot of the unfiltered list while a search is active, and null when no filter is
         * applied.
         */
        List<UserInfo> source;

        public void filterData(String search) {
            // Takes the snapshot from the list shown now when there is none yet. An empty search
            // restores the snapshot and drops it. Any other text keeps rows whose nickName
            // contains the text, matching case. For [Ann, Bob], searching "o" shows [Bob], and
            // clearing the text shows [Ann, Bob] again.
            if (source == null || source.isEmpty()) {
                source = new ArrayList<UserInfo>();
                source.addAll(mList);
            }

            if (TextUtils.isEmpty(search)) {
                update(source);
                source = null;
            } else {
                List<UserInfo> filter = new ArrayList<UserInfo>();
                for (UserInfo info : source) {
                    if (info.nickName != null && info.nickName.contains(search)) {
                        filter.add(info);
                    }
                }
                update(filter);
            }
        }

        @Override
        public int getPositionForSection(int section) {
            // Returns the number of rows in all sections before the given one, which is that
            // section's first row. It returns -1 when the section index is at or past the end. For
            // counts 3, 2, 4, section 2 starts at row 5.
            int postion = -1;
            Object[] objects = getSections();
            if (objects == null || objects.length <= section) {
                return postion;
            }
            postion = 0;
            for (int i = 0; i < objects.length; i++) {
                if (i == section) {
                    break;
                }
                @SuppressWarnings("unchecked")
                Pair<String, Integer> pair = (Pair<String, Integer>) objects[i];
                postion += pair.second;
            }
            return postion;
        }

        /**
         * Returns the section letters in list order; the slider code matches taps against them.
         */
        public String[] getLetters() {
            Object[] objects = getSections();
            String[] letters = new String[objects.length];
            for (int i = 0; i < objects.length; i++) {
                @SuppressWarnings("unchecked")
                Pair<String, Integer> pair = (Pair<String, Integer>) objects[i];
                letters[i] = pair.first;
            }
            return letters;
        }

        @Override
        public int getSectionForPosition(int postion) {
            // Adds up section counts until the running total passes the position. For counts 3 and
            // 2, position 4 reaches 5 at section 1. A position past every row returns -1.
            int section = -1;
            Object[] objects = getSections();
            if (objects == null) {
                return section;
            }
            int count = 0;
            for (int i = 0; i < objects.length; i++) {
                @SuppressWarnings("unchecked")
                Pair<String, Integer> pair = (Pair<String, Integer>) objects[i];
                count += pair.second.intValue();
                if (postion < count) {
                    section = i;
                    break;
                }
            }
            return section;
        }

        /**
         * The cached section array of (firstChar, count) pairs. Any change to mList must set it to
         * null, because getSections rebuilds only when it is null.
         */
        Object[] lastSections = null;

        @SuppressWarnings("unchecked")
        @Override
        public Object[] getSections() {
            ArrayList<Pair<String, Integer>> index = new ArrayList<Pair<String, Integer>>();
            String lastF = null;
            int count = 0;
            // Counts runs of equal firstChar in one pass and adds each run when the letter changes
            // or the list ends. For firstChars A, A, B: A becomes the current letter at row 0; row
            // 1 raises the count to 2; row 2 differs, so (A,2) is added and, being the last row,
            // (B,1) as well.
            if (lastSections == null) {

                for (int i = 0; i < getCount(); i++) {
                    if (lastF == null) {
                        lastF = ((UserInfo) getItem(i)).firstChar;
                        count++;
                    } else {
                        if (lastF.equals(((UserInfo) getItem(i)).firstChar)) {
                            count++;
                            if (i == getCount() - 1) {
                                index.add(new Pair<String, Integer>(lastF, count));
                            }
                        } else {
                            index.add(new Pair<String, Integer>(lastF, count));
                            if (i == getCount() - 1) {
                                index.add(new Pair<String, Integer>(((UserInfo) getItem(i)).firstChar, 1));
                            } else {
                                lastF = ((UserInfo) getItem(i)).firstChar;
                                count = 1;
                            }
                        }

                    }
                }
                lastSections = index.toArray();
            }
            return lastSections;
        }

        @Override
        public void update(List<UserInfo> list) {
            // A null list is replaced with an empty one. The cache is cleared and rebuilt before
            // views are told to refresh.
            mList = list == null ? new ArrayList<UserInfo>() : list;
            lastSections = null;
            getSections();
            notifyDataSetChanged();
        }

        @Override
        public void remove(UserInfo t) {
            if (mList != null) {
                // The friend is removed from the snapshot as well, so clearing the search does not
                // bring the deleted friend back.
                mList.remove(t);
                if (source != null) {
                    source.remove(t);
                }
                lastSections = null;
                getSections();
                notifyDataSetChanged();
            }

        }

    }

    /**
     * Holds the per-row child views, so getView does not repeat findViewById on recycled rows.
     */
    private static class ViewHolder {
        RelativeLayout rlUser;
        TextView nameView;
        TextView descView;
        ImageView imgHead;
        ImageView imgVerify;
        TextView tvLetter;
    }

    /** 长按用户触发的事件 */
    private class UserLongClickLisenter implements OnLongClickListener {
        private UserInfo mInfo;

        public UserLongClickLisenter(UserInfo info) {
            this.mInfo = info;
        }

        @Override
        public boolean onLongClick(View v) {
            // Users with userType 2 get no menu. Returning false leaves the long click unhandled.
            if (mInfo.userType == 2) { // 账号
                return false;
            } else {
                new AlertDialog.Builder(getConText()).setItems(mOperations, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen label is matched against the delete and mark strings, so the
                        // order of entries in menu_contact does not matter.
                        if (mOperations[which].equals(getConText().getResources().getString(R.string.delete))) {// 删除
                            if (mContactAdapter == null) {
                                return;
                            }
                            showDeleteConfirmDialog(mInfo.userId);
                        } else if (mOperations[which].equals(getContext().getResources().getString(R.string.mark))) {// 备注名
                            if (mContactAdapter == null) {
                                return;
                            }
                            showRemarkUserName(mInfo);
                        }
                    }
                }).show();
            }
            return true;
        }

    }

    /** 点击用户触发的事件 */
    private class UserClickLisenter implements OnClickListener {
        private UserInfo mInfo;

        public UserClickLisenter(UserInfo info) {
            this.mInfo = info;
        }

        @Override
        public void onClick(View v) {
            // Tapping a userType 2 entry opens the server chat. The chat key is both user ids,
            // smaller first and joined by a comma: with your id 5 and theirs 3, the key is "3,5".
            // The chatId extra is added only for an existing chat with a positive id. Tapping your
            // own id does nothing.
            if (mInfo.userType == 2) { // 账号
                long myId = IMApplication.getUserId_2();
                long mUserId = mInfo.userId;
                if (myId != mUserId) {
                    String userIds = null;
                    if (myId > mUserId) {
                        userIds = mUserId + "," + myId;
                    } else {
                        userIds = myId + "," + mUserId;
                    }
                    ChatInfo info = new ChatDao(getConText()).getChatInfoByUserIdsAndType(userIds, 3);
                    Intent intent = new Intent();
                    if (info != null && info.chatId > 0)
                        intent.putExtra("chatId", info.chatId);
                    intent.putExtra("userId", mUserId);
                    intent.setClass(getConText(), ChatServerActivity.class);
                    getConText().startActivity(intent);
                }
            } else if (mInfo.userType > 100) {
                showNoticeDialog();
            } else {
                updateUserAction("个人资料");
                enterUserPageActivity(mInfo.userId, mInfo.nickName);
            }

        }

    }

    /**
     * 删除好友
     * 
     */
    private void sendRequestDeleteUserInfo(final long userId) {
        // Without a usable network the user gets a toast and no request is sent.
        if (!NetUtils.isNetworkWell(getConText())) {
            ToastUtil.show(getConText(), R.string.net_error);
            return;
        }
        new JsonFriendDelete(userId).sendRequest(new IMJsonHttpHandler() {

            @Override
            public void onSuccess(String json) {
                super.onSuccess(json);
                Activity act = (Activity) getConText();
                // The reply is ignored if the hosting activity is finishing.
                if (act == null || act.isFinishing()) {
                    return;
                }
                Map<String, Object> map = JsonUtils.string2Map(json);
                if (map == null) {
                    return;
                }
                String msg = MapUtils.getStringValue(map, "msg");
                // Any msg the server returns is toasted, whatever the code.
                if (!TextUtils.isEmpty(msg)) {
                    ToastUtil.show(getConText(), msg);
                }
                long code = MapUtils.getValue(map, "code");
                // Code 102 asks for a new login, and 200 means the delete succeeded. Other codes
                // change nothing.
                if (code == 102) {
                    showReLoginDialog();// 提示重新登录
                } else if (code == 200) {// 执行成功
                    // 删除UserInfo信息,同时如果有跟该联系人相关的聊天对话,也一并删除
                    UserInfo info = findUserById(userId);
                    if (info != null) {
                        mContactAdapter.remove(info);
                    }
                    clearUserData(userId);
                }
            }
        });

    }

    /** 删除联系人和有关联的消息对话 */
    private void clearUserData(final long userId) {
        OrmHelper dbHelper = OrmHelper.getInstance();
        ConnectionSource cs = dbHelper.getConnectionSource();
        // The user row, the private chat (type 1, keyed by the ordered id pair) and its messages
        // are deleted in one transaction. Messages are deleted only when the chat row was deleted.
        // Failed deletes are logged but not thrown, so the transaction still commits. A
        // SQLException is printed and not passed on.
        try {
            TransactionManager.callInTransaction(cs, new Callable<Void>() {

                @Override
                public Void call() throws Exception {
                    // 删除联系人
                    UserDao userDao = new UserDao(getConText());
                    userDao.deleteById(userId);
                    long loginUserId = IMApplication.getUserId_2();
                    String userIds = null;
                    if (loginUserId > userId) {
                        userIds = userId + "," + loginUserId;
                    } else {
                        userIds = loginUserId + "," + userId;
                    }

                    // 删除聊天消息会话
                    ChatInfo chatInfo = new ChatDao(getConText()).getChatInfoByUserIdsAndType(userIds, 1);
                    if (chatInfo != null) {// 删除在chat_info表中的记录
                        boolean deleteSuccessed = new ChatDao(getConText()).deleteByChatId(chatInfo.chatId);
                        if (!deleteSuccessed) {
                            Log.w(TAG, "sendRequestDeleteUser()---> tab_chat_info表" + "chat_id=" + chatInfo.chatId + "的记录删除失败!");
                        } else {// 删除message表中的记录
                            MessageDao msgDao = new MessageDao(getConText());
                            boolean deleteSuccessed2 = msgDao.deleteMessageInfoByChatId(chatInfo.chatId);
                            if (!deleteSuccessed2) {
                                Log.w(TAG, "sendRequestDeleteUser()---> tab_message_info表" + "chat_id=" + chatInfo.chatId + "的记录删除失败!");
                            }
                        }
                    }

                    return null;
                }
            });
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // The connection source and the helper are both closed once the transaction ends,
            // whether it succeeded or not.
            if (cs != null) {
                try {
                    cs.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            dbHelper.close();
        }
    }

    private UserInfo findUserById(long userId) {
        UserInfo res = null;
        // A linear search through the adapter's current rows that returns the first row with a
        // matching userId, or null.
        int count = mContactAdapter.getCount();
        for (int index = 0; index < count; index++) {
            UserInfo info = mContactAdapter.getItem(index);
            if (info != null && userId == info.userId) {
                res = info;
                break;
            }
        }
        return res;
    }

    /**
     * 显示删除好友的确认框
     * 
     * @param userId
     * 删除的用户id
     */
    private void showDeleteConfirmDialog(final long userId) {
        ConfirmDialog dialog = new ConfirmDialog(R.string.alert_dialog_friend_delete_title,
                                                 R.string.alert_dialog_friend_delete_content,
                                                 R.string.cancel, R.string.confirm);
        // The dialog uses the parent tab fragment's child fragment manager when one was set, and
        // this fragment's otherwise.
        dialog.show(ccFragment != null ? ccFragment.getChildFragmentManager() : this.getChildFragmentManager(), "friendDelete");
        dialog.setIConfirmDialogCliclLisenter(new IConfirmDialogCliclLisenter() {

            @Override
            public void onConfirm() {
                sendRequestDeleteUserInfo(userId);
            }

            @Override
            public void onCancel() {}
        });
    }

    /**
     * 显示备注名对话框
     */
    private void showRemarkUserName(final UserInfo info) {
        OnEditClickListener lisenter = new OnEditClickListener() {

            @Override
            public boolean onClick(View v, final String text, final Dialog dialog) {
                // Remarks must be 2 to 5 characters, so "Ann" passes and "A" is rejected with a
                // toast. Every path returns false; on success the response handler dismisses the
                // dialog itself.
                if (TextUtils.isEmpty(text)) {
                    ToastUtil.show(v.getContext(), "备注名不能为空");
                    return false;
                }
                if (text.length() < 2 || text.length() > 5) {
                    ToastUtil.show(v.getContext(), "备注名长度为2-5个字");
                    return false;
                }
                showLoadingDialog(R.string.data_pulling);
                // Posts the friend's id and the new remark to the user.user_mark endpoint while a
                // loading dialog is shown.
                JsonNormalPost request = new JsonNormalPost("user.user_mark",
                        new Pair<String, String>("friendID", info.userId + ""),
                        new Pair<String, String>("remark", text));
                request.sendRequest(new IMJsonHttpHandler() {

                    @Override
                    public void onSuccess(String s) {
                        super.onSuccess(s);
                        BaseJsonMode mode = new Gson().fromJson(s, BaseJsonMode.class);
                        // On success the remark is stored on the UserInfo and saved locally. The
                        // list is then redrawn from the database and refreshed from the server.
                        if (mode.isSucessed()) {
                            dialog.dismiss();
                            info.backName = text;
                            UserDao dao = new UserDao(getContext());
                            dao.insertOrUpdate(info);
                            sendRequestUserFriends(false);
                            ToastUtil.show(getContext(), mode.msg);
                        } else if (mode.isNeedLogin() || mode.isReLogin()) {
                            showReLoginDialog();
                        } else {
                            ToastUtil.show(getContext(), mode.msg);
                        }
                        // The loading dialog is dismissed in every branch, including failure.
                        dismissLoadingDialog();
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg) {
                        super.onFailure(errorCode, errorMsg);
                        ToastUtil.show(getContext(), R.string.save_data_failed);
                        dismissLoadingDialog();
                    }
                });
                return false;
            }
        };
        DialogUtils.showEditTextDialog(getContext(), lisenter, "请输入备注名", "",
                "添加", "请输入2-5个字", info.backName, false, true);
    }

    /** 进入搜索页面 */
    protected void enterSearchContactListActivity() {
        // Each enter method starts its activity with the root view's context.
        Intent intent = new Intent();
        intent.setClass(getConText(), SearchContactListActivity.class);
        getConText().startActivity(intent);
    }

    /** 进入查看新的朋友 */
    private void enterNewFriendListActivity() {
        Intent intent = new Intent();
        intent.setClass(getConText(), NewFriendListActivity.class);
        getConText().startActivity(intent);
    }

    /** 进入添加熟人界面 */
    protected void AddAcquaintancesUserListActivity() {
        Intent intent = new Intent();
        intent.setClass(getConText(), AddAcquaintancesUserListActivity.class);
        getConText().startActivity(intent);
    }

    /** 进入可能认识的联系人界面 */
    private void enterMayKnowUserListActivity() {
        Intent intent = new Intent();
        intent.setClass(getConText(), MayKnowUserListActivity.class);
        getConText().startActivity(intent);
    }

    /** 进入群聊列表 */
    private void enterGroupChatListActivity() {
        Intent intent = new Intent();
        intent.setClass(getConText(), GroupChatListActivity.class);
        getConText().startActivity(intent);
    }

    /**
     * 进入用户界面
     * 
     * @param userId
     * 用户id
     * @param userName
     * 用户名
     */
    private void enterUserPageActivity(long userId, String userName) {
        Intent intent = new Intent();
        // UserPageActivity receives the user's id and nickname as the userId and userName extras.
        intent.putExtra("userId", userId);
        intent.putExtra("userName", userName);
        intent.setClass(getConText(), UserPageActivity.class);
        getConText().startActivity(intent);
    }

    /** 跳转时的对话框提示 */
    private void showNoticeDialog() {
        DialogUtils.showDialog("提示", getContext().getString(R.string.not_allow_user_notice), getContext(), getConText().getString(R.string.cancel), true);
    }

    /** 显示新朋友的个数 */
    public void updateNewFriendsCount() {
        // The text view is null until findViews runs, so earlier calls do nothing. The count text
        // is set even when the badge is hidden.
        if (mTextNewFriendsCount != null) {
            int count = SyncThread.getNewFriendCount();
            if (count > 0) {
                mTextNewFriendsCount.setVisibility(View.VISIBLE);
                mTextNewFriendsCount.setText("" + count);
            } else {
                mTextNewFriendsCount.setVisibility(View.GONE);
                mTextNewFriendsCount.setText("" + count);
            }
        }
    }

    /**
     * Package-private twin of getContext used throughout the class and its inner classes; it has
     * the same requirement that onCreateView has already run.
     */
    Context getConText() {
        return mRootView.getContext();
    }
}

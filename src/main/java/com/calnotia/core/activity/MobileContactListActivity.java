/*
 * Shows the phone's address-book contacts in two sections: those the server reports as registered
 * users (status not 0) and the rest. onCreate wires the search box, delete icon, list and scroll
 * listener, then init reads the local contacts and posts them to the server as JSON. The reply is
 * split into mUsedContactList and mOtherContactList, and updateListView turns them into header and
 * contact rows under a fresh ContactAdapter. Unregistered contacts are shown a page at a time and
 * appended on scroll while isLimiteSize is true; typing a keyword rebuilds a full filtered list
 * and turns paging off. Row buttons either invite by SMS or open a greeting dialog, and tapping a
 * registered row opens its user page.
 */
package com.calnotia.core.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.user.UserPageActivity;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonGetInviteCode;
import com.calnotia.core.http.json.JsonSayHi;
import com.calnotia.core.http.json.JsonUserFriendAdd;
import com.calnotia.core.http.json.JsonUserPhoneContacts;
import com.calnotia.core.model.BaseResponse;
import com.calnotia.core.model.JsonResponse;
import com.evvilio.common.utils.ContactUtils;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.NetUtils;
import com.evvilio.common.utils.ToastUtil;
import com.evvilio.common.widget.EditTextDialog;

import java.util.ArrayList;
import java.util.List;

public class MobileContactListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher {
    /**
     * Size of the first page of unregistered contacts and of each page the scroll listener
     * appends; with 95 unregistered contacts the section shows 40, then 80, then 95 rows.
     */
    public static final int LOCAL_PAGE_SIZE = 40;

    private EditText mEtSearch;
    private ImageView mImgDelete;
    private ListView mListView;
    /**
     * Raw device contacts read in init and serialized as the request body; while null,
     * sendRequestMobileContact sends nothing and the list stays empty.
     */
    private List<ContactUtils.ContactInfo> mContactList;
    /**
     * Registered contacts (status not 0) in server order; onItemClick relies on Contact.equals to
     * test membership here.
     */
    private List<Contact> mUsedContactList = new ArrayList<Contact>();
    /**
     * Unregistered contacts (status 0); they are the only rows that are paged.
     */
    private List<Contact> mOtherContactList = new ArrayList<Contact>();

    /**
     * Replaced by a new instance on every rebuild; the scroll listener always appends to whichever
     * instance is current.
     */
    private ContactAdapter mContactAdapter;

    /**
     * Kept so that showSayHiDialog can skip opening a second dialog while one is visible.
     */
    private EditTextDialog mSayHiDialog;

    /**
     * Each constant's ordinal is the view type id that its rows report, and the constant count is
     * the adapter's view type count.
     */
    public enum RowType {
        LIST_ITEM, HEADER_ITEM
    }

    /**
     * Row model that supplies both its view type and its view, so a single adapter can mix section
     * headers and contact rows.
     */
    public interface ItemView {
        public int getViewType();

        public View getView(LayoutInflater inflater, View convertView);
    }

    /**
     * Adapter for the header and contact rows of the list
     */
    private class ContactAdapter extends ArrayAdapter<ItemView> {

        private LayoutInflater mInflater;

        public ContactAdapter(Context context, List<ItemView> items) {
            // Resource id 0 is passed because no shared layout is used; each row inflates its own
            // layout in getView.
            super(context, 0, items);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getViewTypeCount() {
            // Two view types make ListView recycle header and contact views separately, so the
            // convertView given to a row always carries the holder type that row casts its tag to.
            return RowType.values().length;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).getViewType();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Binding is delegated to the row object, which reuses convertView when the list hands
            // one back.
            return getItem(position).getView(mInflater, convertView);
        }

    }

    /**
     * Cached in the row view's tag so recycled views skip the findViewById lookups.
     */
    static class ContactViewHolder {
        ImageView imgHead;
        ImageView imgVerify;
        TextView tvName;
        TextView tvBtn;
    }

    static class HeaderViewHolder {
        TextView tvName;
    }

    /**
     * Row for one contact; its button invites or greets depending on the contact's status.
     */
    public class ContactView implements ItemView {
        private final Contact contact;

        public ContactView(Contact contact) {
            this.contact = contact;
        }

        @Override
        public int getViewType() {
            return RowType.LIST_ITEM.ordinal();
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView) {
            ContactViewHolder viewHolder;
            // A null convertView means nothing can be recycled, so the layout is inflated and a
            // new holder is attached; otherwise the holder stored earlier is reused.
            if (convertView == null) {
                viewHolder = new ContactViewHolder();
                convertView = inflater.inflate(R.layout.item_contcat_mobile, null);

                viewHolder.imgHead = (ImageView) convertView.findViewById(R.id.img_head);
                viewHolder.imgVerify = (ImageView) convertView.findViewById(R.id.img_verify);
                viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.tvBtn = (TextView) convertView.findViewById(R.id.tv_btn);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ContactViewHolder) convertView.getTag();
            }

            //头像
            viewHolder.imgHead.setImageResource(R.drawable.ic_user_head_default);
            // The default picture is set first so that a recycled view never keeps the previous
            // contact's picture while the new one loads or when there is no URL.
            if (!TextUtils.isEmpty(contact.imgUrl)) {
                IMApplication.loadImage(contact.imgUrl, viewHolder.imgHead);
            }

            //姓名
            viewHolder.tvName.setText(contact.name);

            //操作(邀请,打招呼)
            if (contact.status == 0) {
                // Status 0 means the contact is not registered, so the button sends an SMS invite
                // to the mobile number; any other status greets the contact's userId instead.
                viewHolder.tvBtn.setText(R.string.invite);
                setBackGroundAndTextColor(viewHolder.tvBtn, getResources().getColor(R.color.bg_red), R.drawable.round_rect_red);
                // The listener is set again on every bind because a recycled button would
                // otherwise still act on the contact it showed before.
                viewHolder.tvBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The action label is recorded before the invite request starts.
                        updateUserAction("邀请");
                        sendInviteMsg(contact.mobile);
                    }
                });
            } else {
                viewHolder.tvBtn.setText(R.string.say_hello);
                setBackGroundAndTextColor(viewHolder.tvBtn, getResources().getColor(R.color.bg_red), R.drawable.round_rect_red);
                viewHolder.tvBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        updateUserAction("打招呼");
                        showSayHiDialog(contact.userId);
                    }
                });
            }

            return convertView;
        }

        @SuppressWarnings("deprecation")
        private void setDrawableLeft(TextView textView, int resourceId, String color) {
            Drawable drawable = null;
            if (resourceId != 0) {
                drawable = getResources().getDrawable(resourceId);
            }

            textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            textView.setCompoundDrawablePadding(10);
            textView.setTextColor(Color.parseColor(color));
            textView.setBackgroundDrawable(null);
        }

        @SuppressWarnings("deprecation")
        private void setBackGroundAndTextColor(TextView textView, String color, int resid) {
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            textView.setCompoundDrawablePadding(0);
            textView.setBackgroundResource(resid);
            textView.setTextColor(Color.parseColor(color));
            textView.setGravity(Gravity.CENTER);
        }

        /**
         * Clears any left icon and padding, applies the rounded background and colour, and centres
         * the text; getView uses this int-colour overload.
         */
        private void setBackGroundAndTextColor(TextView textView, int color, int resid) {
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            textView.setCompoundDrawablePadding(0);
            textView.setBackgroundResource(resid);
            textView.setTextColor(color);
            textView.setGravity(Gravity.CENTER);
        }

        /**
         * @return the contact shown by this row
         */
        public Contact getContact() {
            return contact;
        }
    }

    /**
     * Non-clickable section title row.
     */
    public class HeaderView implements ItemView {
        private final String name;

        public HeaderView(String name) {
            super();
            this.name = name;
        }

        @Override
        public int getViewType() {
            return RowType.HEADER_ITEM.ordinal();
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView) {
            HeaderViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new HeaderViewHolder();
                convertView = inflater.inflate(R.layout.item_header_mobile_contact, null);

                viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_text);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (HeaderViewHolder) convertView.getTag();
            }

            viewHolder.tvName.setText(name);

            return convertView;
        }
    }

    /**
     * 联系人
     */
    private class Contact {
        /**
         * Fields are filled by Gson from the server reply, and SerializedName maps the snake-case
         * JSON keys onto them.
         */
        @SerializedName("user_id")
        public long userId;
        /**
         * 0 for contacts that are not registered; any other value puts the contact in the
         * registered section.
         */
        public int status;
        public String name;
        public String mobile;
        @SerializedName("img_url")
        public String imgUrl;
        /**
         * Mapped from the JSON key desc.
         */
        @SerializedName("desc")
        public String operation;

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Contact)) {
                return false;
            }
            final Contact other = (Contact) o;
            return this.userId == other.userId;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_contact);

        // findViews must run before init, because the network reply rebuilds mListView and it must
        // already be looked up.
        findViews();
        init();
    }

    private void findViews() {
        setPageTitle(R.string.mobile_contacts);

        //只为了占位置
        View headView = getLayoutInflater().inflate(R.layout.layout_head_mobile_contact, null);
        // Added as a non-selectable list header, which shifts every ListView position one past the
        // matching adapter item.
        headView.setVisibility(View.INVISIBLE);

        mEtSearch = (EditText) findViewById(R.id.tv_text);
        mImgDelete = (ImageView) findViewById(R.id.img_del);
        mListView = (ListView) findViewById(R.id.lv_list);

        mImgDelete.setOnClickListener(this);
        mListView.setOnItemClickListener(this);
        mEtSearch.addTextChangedListener(this);

        //只为了占位置
        mListView.setHeaderDividersEnabled(false);
        // The header counts toward ListView positions and toward getAdapter().getCount(), since
        // the list then wraps mContactAdapter together with the header.
        mListView.addHeaderView(headView, null, false);

        //上拉显示后面数据
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            // update marks that the bottom of the list was reached; lastTotal is the adapter's row
            // count when the scroll state last changed.
            boolean update = false;
            int lastTotal = 0;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                lastTotal = mContactAdapter.getCount();
                // Paging is off while a filter is shown, because the filtered list already holds
                // every match.
                if (!isLimiteSize) {
                    return;
                }
                // New rows are appended only when scrolling comes to rest after the bottom was
                // reached.
                if (update && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    int headerCount;
                    // Counts every row before the first unregistered contact: each registered row,
                    // its header, and the unregistered header. With 3 registered and 95
                    // unregistered, 45 rows give 45 - 5 = 40 as the next index, so rows 40 to 79
                    // are appended.
                    headerCount = mUsedContactList.size() + (mUsedContactList.size() > 0 ? 1 : 0);
                    headerCount += (mOtherContactList.size() <= 0 ? 0 : 1);
                    int from = lastTotal - headerCount;
                    // Once every unregistered contact is shown, from reaches the list size and
                    // nothing is added.
                    if (from < mOtherContactList.size()) {
                        int to = Math.min(mOtherContactList.size(), from + LOCAL_PAGE_SIZE);
                        for (int i = from; i < to; i++) {
                            Contact contact = mOtherContactList.get(i);
                            if (contact != null) {
                                // ArrayAdapter.add notifies the list by default, so the new rows
                                // appear without a separate refresh.
                                mContactAdapter.add(new ContactView(contact));
                            }
                        }
                    }
                    update = false;
                } else if (mListView.getFirstVisiblePosition() + mListView.getChildCount() >= mListView.getAdapter().getCount()) {
                    update = true;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Scrolling that shows the final row also arms the next append.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    update = true;
                }
            }
        });
    }

    /**
     * Loads local contacts, then asks the server which of them are registered.
     */
    private void init() {
        //获取通讯录的联系人列表
        mContactList = ContactUtils.getContactList(MobileContactListActivity.this);
        //请求该联系人里已开通数据(status!=0),其他数据为未开通(status=0)
        sendRequestMobileContact();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_del:
                // Clearing the text runs afterTextChanged, which restores the unfiltered, paged
                // list.
                mEtSearch.setText("");
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter is indexed by id, not position: the header wrapper gives the placeholder
        // header id -1, and ArrayAdapter returns an item's own index as its id, which cancels the
        // header offset.
        if (id >= 0) {
            ItemView temp = mContactAdapter.getItem((int) id);
            if (temp instanceof ContactView) {
                ContactView contactView = (ContactView) temp;
                Contact user = contactView.getContact();
                // Only registered contacts open a profile; section headers and unregistered rows
                // do nothing on tap.
                if (user != null && mUsedContactList.contains(user)) {
                    enterUserPageActivity(user.userId, user.name);
                }
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Every edit rebuilds the list from scratch with the current text.
        filterUpdateListView(editable.toString());
    }

    private void sendRequestMobileContact() {
        if (mContactList == null) {
            return;
        }
        if (!NetUtils.isNetworkWell(this)) {
            ToastUtil.show(this, R.string.net_error);
            return;
        }

        showLoadingDialog(R.string.data_loading);
        // The whole device contact list is serialized to JSON and sent in one request.
        JsonUserPhoneContacts request = new JsonUserPhoneContacts(JsonUtils.obj2String(mContactList));
        request.sendRequest(new IMJsonHttpHandler() {
            @Override
            public void onSuccess(String json) {
                super.onSuccess(json);
                Log.i("DEBUG", "json=" + json);

                // When the activity is finishing, only the loading dialog is closed and the list
                // is left alone.
                if (isFinishing()) {
                    dismissLoadingDialog();
                    return;
                }
                JsonResponse<List<Contact>> resp = JsonUtils.string2Obj(
                        json, new TypeToken<JsonResponse<List<Contact>>>() {
                        });
                if (resp == null) {
                    dismissLoadingDialog();
                    return;
                }
                // An expired or missing login stops processing and asks the user to log in again.
                if (resp.isReLogin() || resp.isNeedLogin()) {
                    dismissLoadingDialog();
                    showReLoginDialog();
                    return;
                }
                // A failure with a message shows it; a failure without one falls through to the
                // final dismissLoadingDialog.
                if (!resp.isSuccessed() && !TextUtils.isEmpty(resp.msg)) {
                    ToastUtil.show(MobileContactListActivity.this, resp.msg);
                    dismissLoadingDialog();
                    return;
                }

                if (resp.isSuccessed()) {
                    if (resp.data == null) {
                        dismissLoadingDialog();
                        return;
                    }
                    // Both lists are cleared first so that a repeated request replaces the
                    // sections instead of adding to them.
                    mUsedContactList.clear();
                    mOtherContactList.clear();
                    int size = resp.data.size();
                    for (int i = 0; i < size; i++) {
                        Contact contact = resp.data.get(i);
                        if (contact == null) {
                            continue;
                        }
                        if (contact.status == 0) {
                            mOtherContactList.add(contact);
                        } else {
                            mUsedContactList.add(contact);
                        }
                    }
                    // The list is rebuilt showing only the first page of unregistered contacts.
                    updateListView(LOCAL_PAGE_SIZE);
                }

                dismissLoadingDialog();
            }

            @Override
            public void onFailure(int statusCode, String json) {
                super.onFailure(statusCode, json);
                dismissLoadingDialog();
                ToastUtil.show(MobileContactListActivity.this, "联系人数据加载失败!");
            }
        });
    }

    /**
     * True while the unfiltered, paged list is shown; the scroll listener reads it before
     * appending.
     */
    boolean isLimiteSize = false;

    /**
     * Builds a header plus every registered row, then a header plus the first limiteSize
     * unregistered rows, and installs a new adapter. With 3 registered, 95 unregistered and a
     * limit of 40, that gives 1 + 3 + 1 + 40 = 45 rows.
     */
    private void updateListView(int limiteSize) {
        isLimiteSize = true;
        List<ItemView> items = new ArrayList<ItemView>();
        //已开通用户
        int usedContactsSize = mUsedContactList.size();
        if (usedContactsSize > 0) {
            String title = String.format(getString(R.string.mobile_contact_used), usedContactsSize);
            items.add(new HeaderView(title));
            for (int i = 0; i < usedContactsSize; i++) {
                Contact contact = mUsedContactList.get(i);
                if (contact != null) {
                    items.add(new ContactView(contact));
                }
            }
        }
        //未开通用户
        int otherContactSize = Math.min(mOtherContactList.size(), Math.max(0, limiteSize));
        if (otherContactSize > 0) {
            String title = getString(R.string.mobile_contact_other);
            items.add(new HeaderView(title));
            for (int i = 0; i < otherContactSize; i++) {
                Contact contact = mOtherContactList.get(i);
                if (contact != null) {
                    items.add(new ContactView(contact));
                }
            }
        }

        mContactAdapter = new ContactAdapter(this, items);
        // Installing a new adapter redraws the list from its first row.
        mListView.setAdapter(mContactAdapter);
    }

    /**
     * An empty keyword restores the paged view. Any other keyword keeps contacts whose name
     * contains it as a case-sensitive substring, from both full lists, with paging off.
     */
    private void filterUpdateListView(String keyWords) {
        if (TextUtils.isEmpty(keyWords)) {
            updateListView(LOCAL_PAGE_SIZE);
        } else {
            isLimiteSize = false;
            List<ItemView> items = new ArrayList<ItemView>();
            //已开通用户
            int usedContactsSize = mUsedContactList.size();
            if (usedContactsSize > 0) {
                String title = String.format(getString(R.string.mobile_contact_used), usedContactsSize);
                // The header is added whenever the section has contacts and shows the section's
                // total count, even when no name matches.
                items.add(new HeaderView(title));
                for (int i = 0; i < usedContactsSize; i++) {
                    Contact contact = mUsedContactList.get(i);
                    if (contact != null) {
                        if (TextUtils.isEmpty(keyWords)) {
                            items.add(new ContactView(contact));
                        } else if (!TextUtils.isEmpty(keyWords) && !TextUtils.isEmpty(contact.name) && contact.name.contains(keyWords)) {
                            items.add(new ContactView(contact));
                        }
                    }
                }
            }
            //未开通用户
            int otherContactSize = mOtherContactList.size();
            if (otherContactSize > 0) {
                String title = getString(R.string.mobile_contact_other);
                items.add(new HeaderView(title));
                for (int i = 0; i < otherContactSize; i++) {
                    Contact contact = mOtherContactList.get(i);
                    if (contact != null) {
                        if (TextUtils.isEmpty(keyWords)) {
                            items.add(new ContactView(contact));
                        } else if (!TextUtils.isEmpty(keyWords) && !TextUtils.isEmpty(contact.name) && contact.name.contains(keyWords)) {
                            items.add(new ContactView(contact));
                        }
                    }
                }
            }
            mContactAdapter = new ContactAdapter(this, items);
            mListView.setAdapter(mContactAdapter);
        }
    }

    /**
     * Fetches the invite text from the server, then hands it and the number to sendMsg; only a
     * successful reply opens the SMS screen, and no failure handler is set here.
     */
    private void sendInviteMsg(final String mobile) {
        if (!NetUtils.isNetworkWell(this)) {
            ToastUtil.show(this, R.string.net_error);
            return;
        }
        JsonGetInviteCode request = new JsonGetInviteCode();
        request.sendRequest(new IMJsonHttpHandler() {
            @Override
            public void onSuccess(String json) {
                super.onSuccess(json);
                BaseResponse resp = JsonUtils.string2Obj(
                        json, BaseResponse.class);
                if (resp == null) {
                    return;
                }
                // A login prompt takes priority; any other unsuccessful reply is ignored.
                if (resp.isNeedLogin()) {
                    showReLoginDialog();
                } else if (resp.isSucessed()) {
                    sendMsg(mobile, resp.msg);
                }
            }
        });
    }

    private void sendMsg(String mobile, String msg) {
        // The smsto URI opens a messaging app with the recipient filled in, and the sms_body extra
        // fills in the text; the user still sends the message themselves.
        Uri uri = Uri.parse("smsto:" + mobile);
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        it.putExtra("sms_body", msg);
        startActivity(it);
    }

    private void showSayHiDialog(final long userId) {
        // A new dialog is built unless one is already visible, so a second tap while the dialog is
        // showing does nothing.
        if (mSayHiDialog == null || !mSayHiDialog.isVisible()) {
            mSayHiDialog = new EditTextDialog(
                    R.string.say_hello_max, R.string.say_hi_tips, R.string.cancel, R.string.confirm);
            mSayHiDialog.setIConfirmDialogCliclLisenter(new EditTextDialog.IConfirmDialogCliclLisenter() {
                @Override
                public void onConfirm(String s) {
                    // The network check runs when the user confirms, so the dialog itself opens
                    // even offline.
                    if (!NetUtils.isNetworkWell(MobileContactListActivity.this)) {
                        ToastUtil.show(MobileContactListActivity.this, R.string.net_error);
                        return;
                    }
                    JsonSayHi request = new JsonSayHi(userId, s, 0);
                    // All greetings share one handler, which only reports the server's message.
                    request.sendRequest(mSayHiHttpHandler);
                }

                @Override
                public void onCancel(String s) {

                }
            });
            mSayHiDialog.show(getSupportFragmentManager(), "sayHiDialog");
        }
    }

    /**
     * Shows the server's message after a greeting, if the reply has one; otherwise it is silent.
     */
    private IMJsonHttpHandler mSayHiHttpHandler = new IMJsonHttpHandler() {
        @Override
        public void onSuccess(String s) {
            super.onSuccess(s);
            JsonResponse<Object> resp = JsonUtils.string2Obj(
                    s, new TypeToken<JsonResponse<Object>>() {
                    });
            if (resp != null && !TextUtils.isEmpty(resp.msg)) {
                ToastUtil.show(MobileContactListActivity.this, resp.msg);
            }
        }
    };

    private void sendRequestAddFriend(long sensorUserId, String verifyMsg) {
        // A userId of 0 or an empty verify message is rejected before any request is sent.
        if (sensorUserId == 0) {
            return;
        }
        if (TextUtils.isEmpty(verifyMsg)) {
            ToastUtil.show(this, R.string.friend_verify_tips);
            return;
        }
        if (!NetUtils.isNetworkWell(this)) {
            ToastUtil.show(this, R.string.net_error);
            return;
        }

        JsonUserFriendAdd request = new JsonUserFriendAdd(sensorUserId, verifyMsg);
        request.sendRequest(new IMJsonHttpHandler() {
            @Override
            public void onSuccess(String json) {
                super.onSuccess(json);
                if (isFinishing()) {
                    return;
                }
                BaseResponse resp = JsonUtils.string2Obj(
                        json, BaseResponse.class);
                if (resp == null) {
                    return;
                }
                if (resp.isNeedLogin()) {
                    showReLoginDialog();
                    return;
                }
                if (!TextUtils.isEmpty(resp.msg)) {
                    ToastUtil.show(MobileContactListActivity.this, resp.msg);
                }
                if (resp.isSucessed()) {
                    // On success the contacts are requested again so that statuses are refreshed,
                    // and mDialog is dismissed if it is set.
                    sendRequestMobileContact();
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Opens UserPageActivity with the id and name passed as the extras userId and userName.
     */
    private void enterUserPageActivity(long id, String name) {
        Intent intent = new Intent();
        intent.putExtra("userId", id);
        intent.putExtra("userName", name);
        intent.setClass(this, UserPageActivity.class);
        startActivity(intent);
    }
}

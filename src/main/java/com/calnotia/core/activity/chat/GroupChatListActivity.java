/*
 * Shows the user's group chats from the local database, narrowed by a radio group, and opens the
 * chat detail screen when a row is tapped. refreshListView loads all chats through ChatDao into
 * the adapter and keeps a full copy in rootRource. Each change of the checked button calls filter,
 * which rebuilds the visible rows from that copy. The page title comes from getPageTitleId, which
 * subclasses can override.
 */
package com.calnotia.core.activity.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.BaseActivity;
import com.calnotia.core.db.dao.ChatDao;
import com.calnotia.core.db.model.ChatInfo;
import com.evvilio.common.utils.ToastUtil;
import com.evvilio.common.widget.AbstractAdapter;

import java.util.ArrayList;
import java.util.List;

public class GroupChatListActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
    RadioGroup mGroup;
    private ChatDao mChatDao;
    private ListView mListView;
    private ChatInfoAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_chat_list);

        setPageTitle(getPageTitleId());

        mGroup = (RadioGroup) findViewById(R.id.title_change);
        mGroup.setOnCheckedChangeListener(this);

        mListView = (ListView) findViewById(R.id.listView);

        // An invisible, non-selectable header row sits above the chats; it takes up space but
        // cannot be clicked.
        View head = getLayoutInflater().inflate(R.layout.layout_header_group_chat_list, null);
        head.setVisibility(View.INVISIBLE);
        mListView.addHeaderView(head, null, false);

        mListView.setHeaderDividersEnabled(false);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // HeaderViewListAdapter reports id -1 for header rows, so this check skips the
                // invisible header; the row id is then used as the index passed to getItem.
                if (id >= 0) {
                    updateUserAction("进入聊天");
                    ChatInfo info = (ChatInfo) mAdapter.getItem((int) id);
                    // A missing item opens the detail screen with chat id 0.
                    enterChatDetailActivity(info != null ? info.chatId : 0);
                }
            }
        });

        // Must run before the check call below: checking a button can fire onCheckedChanged, which
        // calls filter on mAdapter, so the adapter must exist and rootRource must be filled first.
        refreshListView();
        mGroup.check(R.id.chatGroup);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Button ids map to filter modes: chatGroup to 1, ProjectChatGroup to 3, and any other id
        // falls back to 1.
        switch (checkedId) {
            case R.id.chatGroup:
                mAdapter.filter(1);
                break;
            case R.id.ProjectChatGroup:
                mAdapter.filter(3);
                break;
            default:
                mAdapter.filter(1);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The DAO is created once and reused. A null result from getMyChatGroup becomes an empty list,
     * which also triggers the toast asking the user to create a group. Both branches put the full
     * list on screen and copy it into rootRource, the source the filter works from.
     */
    private void refreshListView() {
        mChatDao = mChatDao == null ? new ChatDao(this) : mChatDao;
        List<ChatInfo> list = mChatDao.getMyChatGroup();
        if (list == null) {
            list = new ArrayList<ChatInfo>();
        }
        if (mAdapter == null) {
            mAdapter = new ChatInfoAdapter(this, list);
            mListView.setAdapter(mAdapter);
            mAdapter.rootRource.clear();
            mAdapter.rootRource.addAll(list);
            if(list.size()<1)
                ToastUtil.show(this,"您目前没有加入群,请先创建一个群!");
        } else {
            // setList shows the unfiltered list until the next filter call narrows it.
            mAdapter.setList(list);
            mAdapter.rootRource.clear();
            mAdapter.rootRource.addAll(list);
            if(list.size()<1)
                ToastUtil.show(this,"您目前没有加入群,请先创建一个群!");
        }

    }

    /**
     * Hook that lets subclasses change only the title.
     */
    protected int getPageTitleId() {
        return R.string.my_chats;
    }

    //进入聊天页面
    private void enterChatDetailActivity(long chatId) {
        // The id goes to ChatDetailActivity as a long extra under "chatId".
        Intent intent = new Intent();
        intent.putExtra("chatId", chatId);
        intent.setClass(this, ChatDetailActivity.class);
        startActivity(intent);
    }
    private class ChatInfoAdapter extends AbstractAdapter<ChatInfo> {
        /**
         * Unfiltered copy of all chats; filter only reads it.
         */
        List<ChatInfo> rootRource = new ArrayList<ChatInfo>();
        /**
         * Last mode passed to filter.
         */
        int mode;
        public ChatInfoAdapter(Context context, List<ChatInfo> data) {
            super(context, data);
        }
        /**
         * Keeps chats by mode, treating a null or "0" eventId or projectId as unset. Mode 1 keeps
         * chats with neither set, mode 2 those with an eventId, and mode 3 those with a projectId.
         * For example, eventId "0" with projectId "7" appears only in mode 3, and a chat with both
         * set appears in modes 2 and 3; any other mode yields no rows.
         */
        public void filter(int mode){
            this.mode = mode;
            List<ChatInfo> _data = new ArrayList<ChatInfo>();
            for(int i = 0; i<rootRource.size();i++){
                ChatInfo info =  rootRource.get(i);
                if(mode == 1&&("0".equals(info.eventId)||info.eventId==null)&&("0".equals(info.projectId)||info.projectId==null)){
                    _data.add(info);
                }else if(mode == 2&&!("0".equals(info.eventId)||info.eventId==null)){
                    _data.add(info);
                }else if(mode == 3&&!("0".equals(info.projectId)||info.projectId==null)){
                    _data.add(info);
                }
            }
            change(_data);
        }

        @Override
        public View createView(int position, View convertView, LayoutInflater inflater) {
            ViewHolder holder;
            // Rows are recycled: a view is inflated and its child views are cached in a ViewHolder
            // tag only the first time, and reused views take the holder from the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_chat, null);
                holder.imgV = (ImageView) convertView.findViewById(R.id.img_v);
                holder.imgHead = (ImageView) convertView.findViewById(R.id.img_head);
                holder.textCount = (TextView) convertView.findViewById(R.id.text_count);
                holder.textName = (TextView) convertView.findViewById(R.id.text_name);
                holder.textDesc = (TextView) convertView.findViewById(R.id.text_desc);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            initItemView((ChatInfo) getItem(position), holder);
            return convertView;
        }

        private void initItemView(ChatInfo info, ViewHolder holder) {
            if (info == null || holder == null) {
                return;
            }
            IMApplication.loadImage(info.logoUrl, holder.imgHead);
            // The member count is the number of comma-separated ids in usersId, so "3,8,15" shows
            // "(3)". A string of only commas splits to an empty array and shows empty text.
            if (!TextUtils.isEmpty(info.usersId)) {
                String[] ids = info.usersId.split(",");
                int length = ids.length;
                holder.textDesc.setText(length == 0 ? "" : ("(" + length + ")"));
            }
            holder.textName.setText(info.getChatTitle());
        }

        private class ViewHolder {
            ImageView imgV, imgHead;
            TextView textCount, textName, textDesc;
        }
    }
}

/*
 * Same group chat list, shown under the select-one-group title instead.
 */
package com.calnotia.core.activity.chat;

import com.calnotia.core.R;

public class GroupChatSelectActivity extends GroupChatListActivity{
    @Override
    protected int getPageTitleId() {
        return R.string.select_one_group;
    }

}

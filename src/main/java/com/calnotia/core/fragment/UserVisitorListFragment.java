/*
 * Reuses the user list's paging, adapter and row clicks for a visitor list, fetching through
 * JsonVisitorList instead and giving the list header a fixed height.
 */
package com.calnotia.core.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.calnotia.core.IMApplication;
import com.calnotia.core.http.ILocalHandler;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonVisitorList;

/**
 * 访客列表fragment
 */
public class UserVisitorListFragment extends UserListFragment {


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts from new match-parent list params when the header has none, then replaces only
        // the height with IMApplication.TITLE_HEIGH.
        ViewGroup.LayoutParams layoutParams = header.getLayoutParams();
        if(layoutParams==null){
            layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,AbsListView.LayoutParams.MATCH_PARENT);
        }
        layoutParams.height=IMApplication.TITLE_HEIGH;
        header.setLayoutParams(layoutParams);
    }

    @Override
    protected void sendRequestUserList(ILocalHandler localHandler, IMJsonHttpHandler httpHandler) {
        JsonVisitorList jsonVisitorList = new JsonVisitorList(UserListFragment.PAGE_SIZE, loadingPage);
        jsonVisitorList.sendRequest(localHandler, httpHandler);
    }
}

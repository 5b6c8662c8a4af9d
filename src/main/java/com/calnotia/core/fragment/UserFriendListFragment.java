/*
 * Lists the users followed in common with a given user, reusing UserListFragment and only changing
 * the request and the header height. The header is sized to TITLE_HEIGH once the view exists.
 * setUserId must run before a request; each request asks for 20 rows of loadingPage.
 */
package com.calnotia.core.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.calnotia.core.IMApplication;
import com.calnotia.core.http.ILocalHandler;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonFollowTogether;

public class UserFriendListFragment extends UserListFragment {
    private long mUserId;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without params, fills the row width and height before overriding the height.
        ViewGroup.LayoutParams lp = header.getLayoutParams();
        if (null == lp) {
            lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.MATCH_PARENT);
        }
        lp.height = IMApplication.TITLE_HEIGH;
        header.setLayoutParams(lp);
    }

    public void setUserId(long uid) {
        mUserId = uid;
    }

    @Override
    protected void sendRequestUserList(ILocalHandler lh, IMJsonHttpHandler rh) {
        new JsonFollowTogether(mUserId, loadingPage, 20).sendRequest(lh, rh);
    }

}

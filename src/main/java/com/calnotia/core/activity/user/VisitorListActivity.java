/*
 * Hosts the visitor list screen: it inflates a layout that declares UserVisitorListFragment, finds
 * the fragment by its id and triggers one refresh during creation.
 */
package com.calnotia.core.activity.user;

import android.os.Bundle;

import com.calnotia.core.R;
import com.calnotia.core.activity.BaseActivity;
import com.calnotia.core.fragment.UserVisitorListFragment;

public class VisitorListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_visitor_list);

        // The cast and call assume the layout declares this fragment under that id.
        UserVisitorListFragment fragment = (UserVisitorListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.UserVisitorListFragment);
        fragment.onRefresh();
    }
}

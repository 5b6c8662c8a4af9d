/*
 * List fragment with a SliderBar letter index and an optional header. In onActivityCreated, a
 * non-zero layout id from getHeaderViewResourceId is inflated, added as a list header and passed
 * to initHeaderViews. A subclass assigns mAdapter and then calls addLetter, which labels the
 * slider with each section's first character. Tapping a label scrolls the list to the first
 * section whose leading user matches.
 */
package com.calnotia.core.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calnotia.core.R;
import com.calnotia.core.adapter.UserAdapter;
import com.calnotia.core.db.model.UserInfo;
import com.calnotia.core.widget.SliderBar;
import com.evvilio.common.widget.SosUniversalListView;

import java.util.List;

public class BaseUserCheckListFragment extends BaseFragment {
    private View mRootView;
    protected SosUniversalListView mListView;
    protected UserAdapter mAdapter;
    private View mHeaderView;
    SliderBar mSliderBar;

    private SliderBar.ILetterClick letterClick = new SliderBar.ILetterClick() {

        @Override
        public void onClick(String title) {
            String c = title;
            int count = mAdapter.getSections().length;
            // Sections are scanned in order. The first one whose leading user has a non-blank
            // nickname and a firstChar equal to the label, ignoring case, sets the selection.
            for (int i = 0; i < count; i++) {
                int position = mAdapter.getPositionForSection(i);
                UserInfo user = mAdapter.getItem(position);
                if (user != null) {
                    String n = user.nickName;
                    if (n != null && !"".equalsIgnoreCase(n.trim()) && c.equalsIgnoreCase(user.firstChar)) {
                        mListView.setSelection(position);
                        break;
                    }
                }
            }


        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_user_list, null);
        // The slider is found here so that it exists before addLetter runs.
        mSliderBar = (SliderBar) mRootView.findViewById(R.id.letter);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mListView = (SosUniversalListView) mRootView.findViewById(R.id.listView);
        int headerId = getHeaderViewResourceId();
        // An id of 0 means no header, and 0 is what the default returns.
        if (headerId != 0) {
            mHeaderView = LayoutInflater.from(getActivity()).inflate(headerId, null);
            if (mHeaderView != null) {
                mListView.addHeaderView(mHeaderView);
                initHeaderViews(mHeaderView);
            }
        }

    }

    @SuppressWarnings("unchecked")
    protected void addLetter() {
        // Does nothing until the adapter is set.
        if (mAdapter != null) {
            List<UserInfo>[] letters = (List<UserInfo>[]) mAdapter.getSections();
            String[] lettersStr = new String[letters.length];
            for (int i = 0; i < letters.length; i++) {
                // An empty section leaves a null slot, so lettersStr always has one entry per
                // section. For example, sections [A users, empty, C users] give ["A", null, "C"].
                if (letters[i].isEmpty())
                    continue;
                // The label is the trimmed firstChar of the section's first user.
                lettersStr[i] = letters[i].get(0).firstChar.trim();
            }
            mSliderBar.setLetters(Color.WHITE, lettersStr);
            mSliderBar.setLetterClick(letterClick);
        }

    }

    protected int getHeaderViewResourceId() {
        return 0;
    }

    protected void initHeaderViews(View headerView) {
    }
}

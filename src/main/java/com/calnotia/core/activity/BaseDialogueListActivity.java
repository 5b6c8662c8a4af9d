/*
 * Abstract paged list screen for a conversation. onCreate builds the list with a subclass header,
 * a load-more footer and an optional input bar, then calls loadData. Subclasses deliver each page
 * through updateList, which creates the adapter on first use and then either replaces or appends
 * rows. A scroll that stops at the list's end shows the footer, sets mLoadMore and calls
 * loadMoreData, so the next updateList appends and counts the page. isEndPage compares that page
 * counter with the subclass total.
 */
package com.calnotia.core.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calnotia.core.R;
import com.evvilio.common.widget.AbstractAdapter;
import com.evvilio.common.widget.MyGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：聊天对话列表基类 ，主要功能：分页加载聊天列表内容，加载头信息，下方有文字输入框，及发送按钮
 */
public abstract class BaseDialogueListActivity<T> extends BaseActivity
        implements
            AbsListView.OnScrollListener {
    /** 默认请求页大小 **/
    private static final int DEFAULT_PAGE_SIZE = 10;
    /** 默认页码 **/
    private static final int DEFAULT_PAGE_NUMBER = 1;

    protected ListView mListView;
    private TextView mEmptyView;

    protected LinearLayout mLlUp;
    protected MyGridView mGridView;
    /** 是否为加载更多 **/
    private boolean mLoadMore = false;
    /** 当前页数 **/
    private int mCurrentPageNum = DEFAULT_PAGE_NUMBER;
    /** 列表头尾视图 **/
    private View mFooterView, mHeaderView;
    /** 回复消息输入框 **/
    private EditText mEditText;
    /**
     * Position of the last visible data row, updated by onScroll and read when scrolling stops.
     */
    private int mLastItem;
    /** 总条数 **/
    private int mCount;
    protected AbstractAdapter<T> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_list);
        // The abstract getters called here run inside the subclass's super.onCreate call, so they
        // must not depend on fields the subclass sets after that call.
        setPageTitle(getPageTitleId());

        mListView = (ListView)findViewById(R.id.listView);
        mEmptyView = (TextView) findViewById(R.id.defaultTips);
        mEmptyView.setText(getEmptyViewTextId());
        mHeaderView = LayoutInflater.from(this)
                .inflate(getHeaderViewId(), null);
        Log.i("BaseDialogueListActivity", "mHeaderView="+mHeaderView+", mListView="+mListView);
        mLlUp = null;
        // The header layout must contain grid_view, or the next line fails with a null pointer.
        mGridView = (MyGridView) mHeaderView.findViewById(R.id.grid_view);
        mGridView.setHaveScrollbar(false);
        // Header and footer are attached before updateList sets any adapter.
        mListView.addHeaderView(mHeaderView);
        mFooterView = LayoutInflater.from(this).inflate(R.layout.load_more, null);
        mListView.addFooterView(mFooterView);
        LinearLayout editLayout = (LinearLayout) findViewById(R.id.layoutInputSend);
        // The input bar is optional, and without it mEditText stays null, which callers of
        // getEditText must allow for. If the bar exists, it must hold btnSend.
        if (editLayout != null) {
            mEditText = (EditText) editLayout.findViewById(R.id.editText);
            Button btnSend = (Button) editLayout.findViewById(R.id.btnSend);
            btnSend.setOnClickListener(getSendLisenter());
        }
        // Runs last so loadData can rely on every view above being set up.
        loadData();
    }

    /**
     * Subclasses may override this; the default is 10 items per page.
     */
    protected int getPageSize() {
        return DEFAULT_PAGE_SIZE;
    }

    /** 总共页数 **/
    protected abstract int getTotalPageNumber();

    /**
     * 获取标题
     */
    protected abstract int getPageTitleId();

    /**
     * 获取列表头视图ID
     */
    protected abstract int getHeaderViewId();

    /**
     * 加载页面数据
     */
    protected abstract void loadData();

    /**
     * 加载更多数据
     */
    protected abstract void loadMoreData();

    /**
     * 初始化列表头视图
     */
    protected abstract void initHeaderView(String content);

    /**
     * 获取发送监听
     */
    protected abstract View.OnClickListener getSendLisenter();

    /**
     * 获取列表适配器
     * @param list
     */
    protected abstract AbstractAdapter<T> getAbstractAdapter(
            List<?> list);

    /***
     * 获取列表头视图
     */
    protected View getHeaderView() {
        return mHeaderView;
    }

    /**
     * 获取用户回复输入框
     */
    protected EditText getEditText() {
        return mEditText;
    }

    /***
     * 获取空列表信息ID
     */
    protected abstract int getEmptyViewTextId();

    /**
     * 加载请求的数据
     * @param list 数据data 中数据的列表
     */
    protected void updateList(List<T> list) {
        if (list == null) {
            // A null page is treated as empty, which shows the empty view.
            list = new ArrayList<T>();
        }
        // Only the size of the latest page is kept, not the adapter total. onScrollStateChanged
        // compares against the list view count instead.
        mCount = list.size();
        mEmptyView.setVisibility(mCount == 0 ? View.VISIBLE : View.GONE);
        // The first call creates the adapter. Later calls append, clear mLoadMore and count the page when it is
        // set; otherwise they replace the whole list.
        if (mAdapter == null) {
            mAdapter = getAbstractAdapter(list);
            mListView.setAdapter(mAdapter);
        } else {
            if (mLoadMore) {
                mAdapter.addMore(list);
                mLoadMore = false;
                mCurrentPageNum++;
            } else {
                mAdapter.setList(list);
            }
        }
    }

    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // Subtracting 2 discounts the header and footer rows. Example: header, 10 items and footer
        // all visible from 0 gives 0 + 12 - 2 = 10, which equals the list view count minus 2.
        mLastItem = firstVisibleItem + visibleItemCount - 2;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads more only when the list is scrolled to its end and scrolling has stopped. Setting
        // mLoadMore here makes the next updateList append instead of replace.
        if (mLastItem == view.getCount() - 2 && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            mFooterView.setVisibility(View.VISIBLE);
            mLoadMore = true;
            loadMoreData();
        }
    }

    /**
     * 重置输入框内容
     */
    protected void resetEditText() {
        if (mEditText != null) {
            mEditText.setText("");
        }
    }

    /***
     * 是否已到最后一页
     * @return true 当前页为最后一页
     */
    protected boolean isEndPage() {
        // The counter starts at 1 and grows only on appended pages. Example: with 3 total pages,
        // after two appends the counter is 3 and this returns true.
        return mCurrentPageNum == getTotalPageNumber();
    }
}

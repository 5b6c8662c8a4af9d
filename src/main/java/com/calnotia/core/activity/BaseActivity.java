/*
 * Base for the app's screens. It keeps every live instance in a static list and hides the window
 * title. On resume it starts analytics and, for logged-in users, sync polling, and it picks the
 * page transition animations. OneTime and isOnback are read in onPause and onBackPressed to choose
 * which animation runs. Title bar helpers go through the lazily found TitleView and do nothing
 * when the layout has none. It also owns a reused re-login dialog, a loading dialog and lazily
 * built user action logging.
 */
package com.calnotia.core.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.calnotia.core.IMApplication;
import com.calnotia.core.IMTongjiUtils;
import com.calnotia.core.R;
import com.calnotia.core.SyncThread;
import com.calnotia.core.activity.setting.SettingActivity;
import com.calnotia.core.db.dao.UserActionLineDao;
import com.calnotia.core.widget.SystemBarTintManager;
import com.calnotia.core.widget.title.TitleView;
import com.evvilio.common.BaseFragmentActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedList;

/**
 * 所有Activity基类
 */
public class BaseActivity extends BaseFragmentActivity {
    /**
     * When true, the next onPause or back press skips the usual animation. Both reset it to false,
     * so it covers one transition only.
     */
    boolean OneTime;//退出时是否不需要退出动画
    /**
     * Added to in onCreate and removed from in onDestroy. finishAll and
     * finishAllExceptSettingActivity walk it to close screens.
     */
    private static LinkedList<Activity> mAllActivitys = new LinkedList<Activity>();
    TitleView mTitleView;
    protected boolean isOnback;
    protected AlertDialog mDialog;
    private ProgressDialog mProgressDialog;
    protected UserActionLineDao mUserActionLineDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, which subclasses call after this super.onCreate returns.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mAllActivitys.add(this);
        isOnback = false;

        if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {
            final SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintColor(getResources().getColor(R.color.bg_red_status_br));
            tintManager.setStatusBarTintEnabled(false);
        }
    }

    public TitleView getTitleView() {
        // Found once and cached. While the layout has no TitleBar this returns null, which every
        // title helper below checks.
        if (mTitleView == null) {
            mTitleView = (TitleView) findViewById(R.id.TitleBar);
        }
        return mTitleView;
    }

    @Override
    protected void onResume() {
        super.onResume();

        IMTongjiUtils.onResume(this); // 统计开始
        MobclickAgent.onResume(this); // 加入统计

        // Polling starts only while logged in, so it is not restarted after logout.
        if (IMApplication.isLogined()) { // 退出登录后不再轮询
            SyncThread.getInstance().startTimerSchedule();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        IMTongjiUtils.onPause(this); // 统计结束
        MobclickAgent.onPause(this); // 加入统计

        // A pending OneTime is used up here without an animation. Otherwise the right_in
        // transition runs unless the pause comes from a back press.
        if (OneTime) {
            OneTime = false;
        } else {
            if (!isOnback) {
                overridePendingTransition(R.anim.right_in, R.anim.alpha_out);
            }
        }

    }

    @Override
    protected int getScreenWidth() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        return width;
    }

    /**
     * @Description 取屏幕高度
     */
    @SuppressWarnings("deprecation")
    @Override
    protected int getScreenHeight() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int height = wm.getDefaultDisplay().getHeight();
        return height;
    }

    @Override
    protected int getStatusBarHeight() {
        Rect frame = new Rect();
        this.getWindow().getDecorView()
                .getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        return statusBarHeight;
    }

    @Override
    public void setOnClickLisenter(int resId, View.OnClickListener ocl) {
        View v = findViewById(resId);
        if (v != null) {
            v.setOnClickListener(ocl);
        }
    }

    // 不保存状态
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAllActivitys.remove(this);
    }

    /**
     * Logs the back action with a fresh DAO, picks the exit animation and clears OneTime. It then
     * sets isOnback after super, so the onPause that follows skips the enter transition.
     */
    @Override
    public void onBackPressed() {
        new UserActionLineDao(this).update("返回");
        if (!OneTime) {
            overridePendingTransition(-1, R.anim.right_out);
        } else {
            overridePendingTransition(-1, -1);
        }
        OneTime = false;
        super.onBackPressed();
        isOnback = true;
    }

    /**
     * 此处理是否有返回动画
     * @param onece
     */
    public void stopActivityAnimOneTime(boolean onece) {
        this.OneTime = onece;
    }

    protected void setPageTitle(int titleResId) {
        if (getTitleView() != null) {
            getTitleView().setTitle(titleResId, null);
        }
    }

    protected void setPageTitle(String title) {
        if (getTitleView() != null) {
            getTitleView().setTitle(title, null);
        }
    }

    protected void setRightButton(View.OnClickListener onClick, int resId) {
        setRightButton(onClick, getString(resId));
    }

    protected void setRightButton(View.OnClickListener onClick, String text) {
        if (getTitleView() != null) {
            getTitleView().setRightBtn(text, onClick);
        }
    }

    protected void setRightButtonBg(View.OnClickListener onClick, int resId) {
        if (getTitleView() != null) {
            getTitleView().setRightImg(resId, onClick);
        }
    }

    protected void setRightImage(View.OnClickListener onClick, int resId) {
        if (getTitleView() != null) {
            getTitleView().setRightImg(resId, onClick);
        }
    }

    protected void setLeftImage(View.OnClickListener onClick, int resId) {
        if (getTitleView() != null) {
            getTitleView().setLeftImg(resId, onClick);
        }
    }

    public static void finishAll() {
        // finish only schedules destruction, so the list can be walked without changing under the
        // loop. Clearing it afterwards leaves the later onDestroy removals with nothing to remove.
        for (Activity activity : mAllActivitys) {
            activity.finish();
        }
        mAllActivitys.clear();
    }

    public static void exit() {
        finishAll();
        // Ends the process right after the finish calls, without waiting for their onDestroy.
        System.exit(0);
    }

    public static void finishAllExceptSettingActivity() {
        // Matches are gathered in temp and removed after the loop, because removing from
        // mAllActivitys while iterating over it would throw ConcurrentModificationException.
        LinkedList<Activity> temp = new LinkedList<Activity>();
        for (Activity activity : mAllActivitys) {
            if (!(activity instanceof SettingActivity)) {
                temp.add(activity);
                activity.finish();
            }
        }
        mAllActivitys.removeAll(temp);
    }

    public String getPageTitle() {
        // Returns an empty string when there is no title bar.
        return getTitleView() != null ? getTitleView().getTitleTextView()
                .getText().toString() : "";
    }

    public void showReLoginDialog() {
        // The dialog is built once per activity and reused. Confirming calls IMApplication.reLogin
        // and then dismisses it.
        if (mDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.need_login).setTitle(R.string.notice);
            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    IMApplication.reLogin();
                    dialog.dismiss();

                }
            });
            mDialog = builder.create();
        }
        mDialog.show();
    }

    /**
     * 显示加载 Dialog
     * @param resId 提示语资源
     */
    protected void showLoadingDialog(int resId) {
        // Any dialog already showing is closed first, so only one loading dialog is referenced. A
        // resId of 0, or a resource that resolves to empty text, shows the spinner without a
        // message.
        dismissLoadingDialog();
        mProgressDialog = new ProgressDialog(this);
        if (resId == 0 || TextUtils.isEmpty(getString(resId))) {
        } else {
            mProgressDialog.setMessage(getString(resId));
        }
        mProgressDialog.setCancelable(true);
        mProgressDialog.show();
    }

    /**
     * 关闭 加载 Dialog
     */
    protected void dismissLoadingDialog() {
        // The reference is cleared only when the dialog was showing. A dialog the user already
        // dismissed stays referenced until the next showLoadingDialog.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    private UserActionLineDao getUserActionLineDao() {
        // Built on first use and kept for this activity; onBackPressed does not use it and creates
        // its own instance.
        mUserActionLineDao = (mUserActionLineDao == null) ? new UserActionLineDao(
                this) : mUserActionLineDao;
        return mUserActionLineDao;
    }

    protected void updateUserAction(String action) {
        // Null or empty actions are skipped before reaching the DAO.
        if (!TextUtils.isEmpty(action)) {
            getUserActionLineDao().update(action);
        }
    }

    protected void insertUserAction(String action) {
        // Same guard as updateUserAction, but records through the DAO's insert.
        if (!TextUtils.isEmpty(action)) {
            getUserActionLineDao().insert(action);
        }
    }
}

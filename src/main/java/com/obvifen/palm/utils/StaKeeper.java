/*
 * One process-wide instance holds capture state: focus flags and counters, frame timing values,
 * the palm centre Circle, the viewfinder Rect, the previous error code and description, and a zoom
 * rate. Most values live only in memory, but flash mode and rate go through the "flash"
 * SharedPreferences, so setContext must come first for isFashOn to work and for setRate to store
 * anything. setDefaultSettings resets the focus and frame state between sessions.
 */
package com.obvifen.palm.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;

/**
 * 项目全局共享变量
 */
public class StaKeeper {
    private static StaKeeper sInstance = null;

    // 对焦相关的变量
    private boolean isOnFocus = false;     // 是否对焦中
    private boolean isFocusSuccess = false; // 是否对焦成功
    private int focusCount = 0;             // 对焦次数
    private int focusSuccessCount = 0;      // 对焦成功次数

    // 数据采集相关变量
    private int fps = 0;
    private int frameCount = 0;
    private long timePre = 0;
    private long currentFrame = 0;
    private long currentResult = 0;

    // 当前手掌中心点坐标
    private Circle circle;

    private float rate = 1.0f; //默认焦距

    private Context mContext;

    private Rect viewFinder;

    private int preErrCode = 0;

    private String preErrDesc;

    private StaKeeper() {

    }

    /**
     * The outer check skips locking once the instance exists; the inner check stops two threads
     * that both passed the outer one from each creating an instance.
     */
    public static StaKeeper getInstance() {
        if (sInstance == null) {
            synchronized (StaKeeper.class) {
                if (sInstance == null) {
                    sInstance = new StaKeeper();
                }
            }
        }
        return sInstance;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * 判断闪光灯是否打开
     * @return true 表示打开，false 表示关闭
     */
    public boolean isFashOn() {
        // Any stored mode other than "off" counts as on, and a missing key counts as off; without
        // a context the call throws NullPointerException.
        return !"off".equals(mContext.getSharedPreferences("flash", Context.MODE_PRIVATE).getString("flash_mode", "off"));
    }

    public boolean isOnFocus() {
        return isOnFocus;
    }

    public void setOnFocus(boolean isOnFocus) {
        this.isOnFocus = isOnFocus;
    }

    public boolean isFocusSuccess() {
        return isFocusSuccess;
    }

    public void setFocusSuccess(boolean isFocusSuccess) {
        this.isFocusSuccess = isFocusSuccess;
    }

    public int getFocusCount() {
        return focusCount;
    }

    public void setFocusCount(int focusCount) {
        this.focusCount = focusCount;
    }

    public int getFocusSuccessCount() {
        return focusSuccessCount;
    }

    public void setFocusSuccessCount(int focusSuccessCount) {
        this.focusSuccessCount = focusSuccessCount;
    }

    /**
     * 获取对焦成功率
     */
    public String getFocusPercent() {
        // Float division truncated to an int: 7 successes in 9 tries gives 77.7 and "77%". With
        // focusCount 0 the result is NaN, which casts to 0, or Infinity, which casts to
        // Integer.MAX_VALUE.
        int percent = (int) (1.0f * focusSuccessCount / focusCount * 100f);
        return percent + "%";
    }

    public int getFps() {
        return fps;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public long getTimePre() {
        return timePre;
    }

    public void setTimePre(long timePre) {
        this.timePre = timePre;
    }

    public long getCurrentFrame() {
        return currentFrame;
    }

    public void setCurrentFrame(long currentFrame) {
        this.currentFrame = currentFrame;
    }

    public long getCurrentResult() {
        return currentResult;
    }

    public void setCurrentResult(long currentResult) {
        this.currentResult = currentResult;
    }

    /**
     * 重置全局变量
     */
    public void setDefaultSettings() {
        setFocusCount(0);
        // Focus success is reset to true, not false; fps, the current frame and result, rate and
        // the error fields are left unchanged.
        setFocusSuccess(true);
        setFocusSuccessCount(0);
        setOnFocus(false);
        setFrameCount(0);
        setTimePre(0);
        circle = null;
        viewFinder = null;
    }

    public Circle getCircle() {
        return circle;
    }

    public void setCircle(Circle circle) {
        this.circle = circle;
    }

    /**
     * 读取数据，默认值为 1.0f
     */
    public float getRate() {
        // A stored value of exactly 1.0 is treated as nothing stored and falls back to the
        // in-memory field; a stored 2.0 is returned as 2.0.
        if (mContext == null) {
            return rate;
        }

        SharedPreferences sp = mContext.getSharedPreferences("flash", Context.MODE_PRIVATE);
        float defaultRate = sp.getFloat("shared_preference_scare_rate", 1.0f);
        return defaultRate == 1.0f ? rate : defaultRate;
    }

    /**
     * 存储数据
     */
    public void setRate(float rate) {
        // Without a context the call returns before updating the field as well, so getRate keeps
        // returning the previous in-memory rate.
        if (mContext == null)
            return;

        SharedPreferences sp = mContext.getSharedPreferences("flash", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putFloat("shared_preference_scare_rate", rate);
        // commit writes synchronously, so a getRate right after sees the new value.
        edit.commit();

        this.rate = rate;
    }

    public void setViewFinder(Rect finder) {
        viewFinder = finder;
    }

    public Rect getViewFinder() {
        return viewFinder;
    }

    public void setPreErrCode(int code) {
        preErrCode = code;
    }

    public int getPreErrCode() {
        return preErrCode;
    }

    public void setPreErrDesc(String desc) {
        preErrDesc = desc;
    }
    public String getPreErrDesc() {
        return preErrDesc;
    }
}

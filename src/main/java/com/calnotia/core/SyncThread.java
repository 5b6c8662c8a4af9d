/*
 * Polls the server for new chats, messages, friends and counters, stores them locally and keeps
 * running unread totals in static fields. The single instance is a Runnable handed to a
 * five-thread pool, either once through start() or every two seconds through a Timer from
 * startTimerSchedule(). run() takes a lock, so the bodies of overlapping runs execute one after
 * another. When the response arrives, update2DB() turns its data object into a Data instance and
 * writes chats, messages, users and read marks in one ORMLite transaction. After a successful
 * commit it confirms the md5 value with the server, then adds the poll's counts to the static
 * counters and friend id lists.
 */
package com.calnotia.core;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.calnotia.core.db.OrmHelper;
import com.calnotia.core.db.dao.ChatDao;
import com.calnotia.core.db.dao.MessageDao;
import com.calnotia.core.db.dao.UserDao;
import com.calnotia.core.db.model.ChatInfo;
import com.calnotia.core.db.model.MessageInfo;
import com.calnotia.core.db.model.UserInfo;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonAppLeave;
import com.calnotia.core.http.json.JsonPmListen;
import com.calnotia.core.http.json.JsonPmListenConfirm;
import com.calnotia.core.model.BaseResponse;
import com.calnotia.core.model.ChatMessageInfo;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.evvilio.common.utils.DigitalUtils;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.MapUtils;
import com.evvilio.common.utils.ObjectUtils;
import com.evvilio.common.utils.SDCardUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Desc:轮询线程
 */
public class SyncThread implements Runnable {

    private final static String TAG = SyncThread.class.getSimpleName();

    //新访客数量
    public static int newVisitorCount = 0;
    //系统通知数
    public static int noticeSystem = 0;
    /**
     * Each poll adds its notice_trend value here; nothing in this class resets it.
     */
    public static int noticeTrend = 0;
    /**
     * Unlike the counters around it, this is overwritten on every poll with the data object's
     * notice value, not added to.
     */
    public static long notice = 0;
    //新的评论数量
    public static int blogCommentCount = 0;
    //新的微博数量
    public static int blogCount = 0;
    //各群的新消息数
    public static Map<Long, Integer> chatCountMap = new HashMap<>();

    /**
     * These three lists hold user ids with no duplicates, because update2DB() checks contains()
     * before adding; their sizes are the counts returned by the getters below.
     */
    public static List<Long> friendRequestList = new ArrayList<>();
    public static List<Long> mobileContactList = new ArrayList<>();
    public static List<Long> weiboFriendList = new ArrayList<>();


    /**
     * Set lazily by getInstance(); start() and the timer task both submit this same object to the
     * pool.
     */
    private static SyncThread mSingleInstance = null;
    //最大线程数
    private static final int MAX_THREAD_POOL_SIZE = 5;
    //轮训间隔时间
    private static final long SYNC_PERIOD_TIMES = 2 * 1000;

    //线程锁
    private Lock mLock = new ReentrantLock();
    //线程池
    private ExecutorService mFixedThreadPool;
    //轮询间隔计时器
    private Timer mTimer;
    //计时器使用标识
    private boolean isTimerTask;
    //轮询服务命令
    private JsonPmListen mJsonPmListen;
    //安卓系统的activity管理器
    private ActivityManager mActivityManager;

    //已读消息: 群id -> 消息id
    private static final Map<Long, Long> mPushChatMap = new HashMap<>();

    /**
     * Synchronized so that two threads calling at once cannot build two instances.
     */
    public static synchronized SyncThread getInstance() {
        if (null == mSingleInstance) {
            mSingleInstance = new SyncThread();
        }
        return mSingleInstance;
    }

    private SyncThread() {
        // A timer tick can submit a run while an earlier one is still inside run(); the later run
        // waits on mLock.
        mFixedThreadPool = Executors
                .newFixedThreadPool(MAX_THREAD_POOL_SIZE);
    }

    public final void start() {
        // Clearing the flag makes the next run() both poll and send the leave command, after which
        // run() sets the flag back to true.
        isTimerTask = false;
        mFixedThreadPool.execute(mSingleInstance);
    }

    public final void startTimerSchedule() {
        // The null check stops a second Timer from starting; the first run is submitted at once,
        // then one every 2000 ms after the previous tick.
        if (mTimer == null) {
            isTimerTask = true;
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The timer thread only queues work, so a slow poll never holds up the next
                    // tick.
                    mFixedThreadPool.execute(mSingleInstance);
                }
            }, 0, SYNC_PERIOD_TIMES);
        }
    }

    public final void stopTimerSchedule() {
        if (mTimer != null) {
            // A cancelled Timer cannot take new tasks, so the field is cleared and
            // startTimerSchedule() can build a new one; runs already queued in the pool still
            // execute.
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
            isTimerTask = false;
        }
    }

    @Override
    public void run() {
        // Trace: after start(), the first run sees isTimerTask false, polls, sends leave and sets
        // the flag; later timer runs poll only while the app is in the foreground and send leave
        // instead when it is not.
        boolean runBackgroud = true;
        mLock.lock();
        try {
        if (!isTimerTask) {
            post();
            sendRequestLeave();
            isTimerTask = true;
        } else {
            runBackgroud = !isAppOnForeground();
            if (!runBackgroud) {
                post();
            } else {
                sendRequestLeave();
            }
        }
        } finally {
            mLock.unlock();
        }
    }

    //请求轮询接口
    private void post() {
        // With the SD card check failing, the poll is silently skipped for this run.
        if (SDCardUtils.checkSDCard()) {
            // One request object is created on first use and reused by every later poll.
            mJsonPmListen = mJsonPmListen == null ? new JsonPmListen() : mJsonPmListen;
            mJsonPmListen.sendRequest(new IMJsonHttpHandler() {
                @Override
                public void onSuccess(String json) {
                    super.onSuccess(json);
                    BaseResponse response = JsonUtils.string2Obj(json, BaseResponse.class);
                    if (null == response) {
                        Log.i(TAG, "onSuccess()--->BaseResponse is null!");
                    } else {
                        // Responses that ask for a login are dropped without touching the
                        // database.
                        if (!response.isNeedLogin()) {
                            update2DB(json);
                        }
                    }
                }
            });
        }
    }

    //将轮询结果写入数据库
    private void update2DB(String json) {
        if (TextUtils.isEmpty(json)) {
            Log.i(TAG, "update2DB()---> json is null!");
            return;
        }
        // The whole response is parsed to a map first so that the data entry can be pulled out and
        // converted on its own.
        Map<String, Object> map = JsonUtils.string2Map(json);
        if (null == map) {
            Log.i(TAG, "update2DB()---> json to map is null! json=" + json);
            return;
        } else {
            map = ObjectUtils.obj2Map(map.get("data"));
        }
        if (null == map) {
            return;
        }
        // The notice value is read from the raw map, before the typed conversion below.
        notice = MapUtils.getValue(map, "notice");
        // The data map is written back to a string and read into Data, so the SerializedName keys
        // on its fields decide which entries land where.
        Data data = JsonUtils.string2Obj(
                JsonUtils.obj2String(map), Data.class);
        if (null == data) {
            Log.i(TAG, "update2DB()---> Data obj is null! json=" + json);
            return;
        }
        Log.i(TAG, "update2DB()---> json=" + json);
        OrmHelper dbHelper = OrmHelper.getInstance();
        ConnectionSource cs = dbHelper.getConnectionSource();
        try {
            // All writes below share one transaction; if call() throws, the changes are rolled
            // back and the error surfaces as the SQLException caught further down. The in-memory
            // updates to chatCountMap and mPushChatMap made inside call() are not undone.
            TransactionManager.callInTransaction(cs,
                    new Callable<Void>() {

                        @Override
                        public Void call() throws Exception {

                            //更新群信息
                            ChatDao chatDao = new ChatDao(IMApplication.getContext());
                            if (data.newChatInfos != null) {
                                for (ChatInfo chatInfo : data.newChatInfos) {
                                    if (chatInfo != null) {
                                        Log.i(TAG, "update2DB()--->新增群信息:" + chatInfo.toString());
                                    }
                                }
                                chatDao.insertOrUpdate(data.newChatInfos);
                            }
                            if (data.updateChatInfos != null) {
                                for (ChatInfo chatInfo : data.updateChatInfos) {
                                    if (chatInfo != null) {
                                        Log.i(TAG, "update2DB()--->更新群信息:" + chatInfo.toString());
                                    }
                                }
                                chatDao.insertOrUpdate(data.updateChatInfos);
                            }
                            if (data.deleteChatIds != null) {
                                for (Long id : data.deleteChatIds) {
                                    Log.i(TAG, "update2DB()--->更新退出群id:" + id);
                                    // Ids below 1 are skipped; every other id is passed to
                                    // updateAliveStatus with 1.
                                    if (id >= 1) {
                                        chatDao.updateAliveStatus(1, id);
                                    }
                                }
                            }

                            //私信消息处理流程
                            if (data.chatInfos != null) {
                                // Used below to give the current user's own messages status 1.
                                long loginUserId = com.calnotia.core.IMApplication.getUserId_2();
                                List<MessageInfo> msgInfos = new ArrayList<>();
                                for (ChatInfo info : data.chatInfos) {
                                    if (info != null) {
                                        ChatInfo _info = chatDao.getChatInfoById(info.chatId);
                                        // Storing the polled chat first makes _info non-null, so
                                        // its pushOn can be read in the next step.
                                        if (_info == null) {// 本地还没有的会话: 用轮询带来的会话信息保存
                                            chatDao.insertOrUpdate(info);
                                            _info = info;
                                        }
                                        //群消息是开启状态时累计新消息数
                                        if (info.newMsgCount > 0 && _info.pushOn == 0) {
                                            int count = 0;
                                            if (chatCountMap.containsKey(info.chatId)) {
                                                count = chatCountMap.get(info.chatId);
                                            }
                                            count += info.newMsgCount;
                                            chatCountMap.put(info.chatId, count);
                                        }
                                        List<MessageInfo> messageInfos = info.messageList;
                                        if (null != messageInfos) {
                                            long lastDateLine = 0;
                                            for (MessageInfo msg : messageInfos) {
                                                if (null != msg) {
                                                    ChatMessageInfo _Chatinfo = null;
                                                    // Only bodies that begin like a JSON object keyed by
                                                    // message are unwrapped; a parse failure is printed
                                                    // and the raw text is kept.
                                                    if (msg.message.startsWith("{\"message\"")
                                                            || msg.message.startsWith("\"message\"")) {
                                                        try {
                                                            _Chatinfo = JsonUtils
                                                                    .string2Obj(
                                                                            msg.message,
                                                                            ChatMessageInfo.class);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                    if (_Chatinfo != null) {
                                                        msg.message = _Chatinfo.message;
                                                        msg.chat_msg_id = _Chatinfo.id;
                                                        msg.chat_msg_type = _Chatinfo.type;
                                                    }
                                                    msg.chatId = info.chatId;
                                                    // The newest message in the batch sets the chat's
                                                    // last message and time, and type 3 is shown as the
                                                    // text 图片. Example: dateLines 100, 300, 200 pick the
                                                    // second message; because the test is strict, equal
                                                    // times keep the earlier one.
                                                    if (msg.dateLine > lastDateLine) {
                                                        info.lastMsg = msg.type == 3 ? "图片" : msg.message;
                                                        info.lastMsgUpdateTimes = msg.dateLine;
                                                        lastDateLine = msg.dateLine;
                                                    }
                                                    if (msg.userId == loginUserId) {
                                                        msg.status = 1;
                                                    }
                                                }
                                            }
                                            // Messages from every chat are gathered so that they
                                            // are written in a single insertOrUpdate after the
                                            // loop.
                                            msgInfos.addAll(messageInfos);
                                        }
                                    }
                                }
                                //更新私信消息到数据库
                                if (msgInfos.size() > 0) {
                                    for (MessageInfo msgInfo : msgInfos) {
                                        if (msgInfo != null) {
                                            Log.i(TAG, "update2DB()--->更新私信信息:" + msgInfo.toString());
                                        }
                                    }
                                    MessageDao messageDao = new MessageDao(IMApplication.getContext());
                                    messageDao.insertOrUpdate(msgInfos);
                                }
                                //更新最后的消息
                                for (ChatInfo chatInfo : data.chatInfos) {
                                    if (chatInfo != null) {
                                        Log.i(TAG, "update2DB()--->更新私信回话信息:" + chatInfo.toString());
                                    }
                                }
                                // Writes the lastMsg and lastMsgUpdateTimes set above onto the
                                // chats; this runs even when no chat carried messages.
                                chatDao.updateLastMgsInfos(data.chatInfos);
                            }

                            //更新好友信息
                            if (data.userInfos != null) {
                                UserDao userDao = new UserDao(IMApplication.getContext());
                                for (UserInfo userInfo : data.userInfos) {
                                    if (userInfo != null) {
                                        Log.i(TAG, "update2DB()--->更新新增好友信息:" + userInfo.toString());
                                    }
                                }
                                userDao.insertOrUpdate(data.userInfos);
                            }

                            //更新已读消息
                            if (data.pushChat != null) {
                                // Each array is read as [chat id, message id] in string form. The
                                // map keeps one message id per chat, so a later entry for the same
                                // chat replaces an earlier one, and the database read status is
                                // updated for the current user.
                                for (String[] array : data.pushChat) {
                                    if (null != array) {
                                        long chatId = DigitalUtils.convertToLong(array[0]);
                                        long msgId = DigitalUtils.convertToLong(array[1]);
                                        Log.d("MSG", "消息已读" + Arrays.toString(array));
                                        mPushChatMap.put(chatId, msgId);
                                        MessageDao messageDao = new MessageDao(IMApplication.getContext());
                                        messageDao.updateMsgReadStatus(IMApplication.getUserId_2(), chatId, msgId);
                                    }
                                }
                            }
                            return null;
                        }
                    }
            );
            if (!TextUtils.isEmpty(data.md5)) {
                // The receipt is confirmed synchronously, and only once the transaction has
                // committed: a failed one leaves the poll's data with the server for the next poll.
                sendRequestMd5(data.md5);
            }
        } catch (
                SQLException e
                )

        {
            Log.i(TAG, "update2DB()--->catch轮询同步时,发生异常,e=" + e.getMessage());
        } finally

        {
            // The connection source and helper are closed after every poll, whether the
            // transaction committed or failed.
            if (cs != null) {
                try {
                    cs.close();
                } catch (SQLException e) {
                    Log.i(TAG, "update2DB()--->finally.catch轮询同步时,发生异常,e=" + e.getMessage());
                }
            }
            dbHelper.close();
        }

        //未读消息提醒
        newVisitorCount = newVisitorCount + data.visitorsCount;
        noticeSystem = noticeSystem + data.noticeSystem;
        noticeTrend = noticeTrend + data.noticeTrend;
        blogCommentCount = blogCommentCount + data.blogCommentsCount;
        blogCount = blogCount + data.blogCount;

        // New ids are merged into the static lists without duplicates. Example: an incoming [4, 4,
        // 9] added to an existing [9] leaves [9, 4].
        FriendPush push = data.friendPush;
        if (null != push) {
            int size;
            if (null != push.friendRequestList) {
                size = push.friendRequestList.size();
                for (int i = 0; i < size; i++) {
                    long id = push.friendRequestList.get(i);
                    if (!friendRequestList.contains(id)) {
                        friendRequestList.add(id);
                    }
                }
            }
            if (null != push.mobileContactList) {
                size = push.mobileContactList.size();
                for (int i = 0; i < size; i++) {
                    long id = push.mobileContactList.get(i);
                    if (!mobileContactList.contains(id)) {
                        mobileContactList.add(id);
                    }
                }
            }
            if (null != push.weiboFriendList) {
                size = push.weiboFriendList.size();
                for (int i = 0; i < size; i++) {
                    long id = push.weiboFriendList.get(i);
                    if (!weiboFriendList.contains(id)) {
                        weiboFriendList.add(id);
                    }
                }
            }
        }
    }

    private void sendRequestLeave() {
        //发送应用离开命令
        JsonAppLeave jsonAppLeave = new JsonAppLeave();
        jsonAppLeave.sendSyncRequest(new IMJsonHttpHandler());
    }

    private void sendRequestMd5(String md5) {
        //确认已收到轮询结果
        JsonPmListenConfirm jsonListenConfirm = new JsonPmListenConfirm(md5);
        jsonListenConfirm.sendSyncRequest(new IMJsonHttpHandler());
    }

    /**
     * 判断应用是否在前台运行
     */
    public boolean isAppOnForeground() {
        Context ctx = IMApplication.getContext();
        // The ActivityManager is looked up once and cached for later calls.
        mActivityManager = mActivityManager == null ? (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE) : mActivityManager;
        // Only the top task is asked for; the app counts as foreground when that task's top
        // activity belongs to this package.
        List<ActivityManager.RunningTaskInfo> tasksInfo = mActivityManager.getRunningTasks(1);
        if (tasksInfo.size() > 0) {
            //当前在前台运行应用的包名
            return ctx.getPackageName().equals(tasksInfo.get(0).topActivity.getPackageName());
        }
        // An empty task list counts as background, which makes run() send leave instead of
        // polling.
        return false;
    }

    public static int getNewFriendCount() {
        // The sum of the three list sizes; since those lists hold no duplicate ids, the same id is
        // counted twice only if it appears in two different lists.
        return getFriendRequestCount() + getMobileContactCount() + getWeiboFriendCount();
    }

    public static int getFriendRequestCount() {
        return friendRequestList.size();
    }

    public static int getMobileContactCount() {
        return mobileContactList.size();
    }

    public static int getWeiboFriendCount() {
        return weiboFriendList.size();
    }

    public static Map<Long, Long> getPushChatMap() {
        // Returns the live static map itself, so callers see later read marks as they arrive.
        return mPushChatMap;
    }

    /**
     * Filled from the friends_push object; each list holds user ids that update2DB() merges into
     * the static lists of the same name.
     */
    private class FriendPush {
        @SerializedName("zh")
        List<Long> friendRequestList;
        @SerializedName("ph")
        List<Long> mobileContactList;
        @SerializedName("wb")
        List<Long> weiboFriendList;
    }

    /**
     * Typed view of the response's data object; update2DB() reads the count fields into the static
     * counters and the list fields drive the database writes.
     */
    private class Data {
        @SerializedName("new_blog_comments")
        public int blogCommentsCount;//新评论
        @SerializedName("microblog")
        public int blogCount;//新微博
        @SerializedName("new_visitors")
        public int visitorsCount;//访客
        /**
         * Sent back through sendRequestMd5() once the transaction commits; when it is null or
         * empty, no confirmation is sent.
         */
        public String md5;
        @SerializedName("notice_system")
        public int noticeSystem;//系统通知
        @SerializedName("notice_trend")
        public int noticeTrend;//动态通知
        @SerializedName("new_friends")
        public int friendsCount;//新好友
        @SerializedName("friends")
        public List<UserInfo> userInfos;//好友信息
        @SerializedName("pm_lists")
        public List<ChatInfo> newChatInfos;//新增群
        @SerializedName("pm_lists_update")
        public List<ChatInfo> updateChatInfos;//更新的群
        @SerializedName("pm")
        public List<ChatInfo> chatInfos;//私信消息
        /**
         * Each String[] is a pair of chat id and message id, both as strings.
         */
        @SerializedName("pm_lists_push")
        public List<String[]> pushChat;//已读消息
        @SerializedName("friends_push")
        public FriendPush friendPush;//推送找朋友
        /**
         * Ids below 1 are skipped when the chats are marked in the database.
         */
        @SerializedName("pm_lists_del")
        public List<Long> deleteChatIds;//删除的群id
    }
}

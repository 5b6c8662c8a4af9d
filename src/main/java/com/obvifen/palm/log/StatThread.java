/*
 * Background worker that sends statistics as HTTP GET requests. Callers enqueue tasks from any
 * thread through exeGetRequest. run waits on the queue's monitor, takes one task at a time and
 * executes it outside the lock. A failed task goes back to the tail of the queue. stopThread sets
 * the quit flag, then interrupts to wake a pending wait.
 */
package com.obvifen.palm.log;

import java.util.LinkedList;
import java.util.Queue;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import android.util.Log;

/**
 * description: 统计工作线程
 */
public class StatThread extends Thread {
    interface StatTask{
        boolean exe();
    }
    class GetTask implements StatTask {
        String mScriptName;
        String mQueryString;

        public GetTask(String scriptName, String queryString) {
            mScriptName = scriptName;
            mQueryString = queryString;
        }

        /**
         * @return true 表示投递失败，需要重新投递
         */
        @Override
        public boolean exe() {
            int sCode = -1;
            try {
                // The base address, script name and query string are joined with no separator, so
                // "reg" plus "?a=1" gives the base followed by "reg?a=1".
                String uri = mDomainUri +  mScriptName + mQueryString;
                HttpGet httpReq = new HttpGet(uri);
                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse httpResponse = httpClient.execute(httpReq);
                sCode = httpResponse.getStatusLine().getStatusCode();
                if(sCode == 200) {
                    EntityUtils.toString(httpResponse.getEntity());
                    Log.d(TAG, "Register 投递统计成功!" + sCode);
                }else{
                    Log.e(TAG, "Register 投递统计失败!" + sCode);
                }
            } catch (Exception e) {
                Log.e(TAG, "Register stat Exception: " + e.getMessage());
            }
            // A non-200 status, or the -1 left by an exception, reports failure, so the task is
            // queued again.
            return sCode == 200 ? false : true;
        }
    }

    private static final String TAG = StatThread.class.getSimpleName();
    private static final String mDomainUri = "http://192.168.1.145/stat/";

    Queue<StatTask> mQueue = new LinkedList<StatTask>();
    private volatile boolean mQuit = false;

    @Override
    public void run() {
        super.run();
        while(!mQuit) {
            StatTask task;
            synchronized(mQueue) {
                // A wake-up that finds nothing to take, such as one caused by stopThread's
                // interrupt, polls null, which is skipped below.
                if(mQueue.isEmpty()) try {
                    mQueue.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                task = mQueue.poll();
            }
            // Checked again after waking, so a stop request exits without running the task just
            // taken.
            if(mQuit)break;
            if(task != null && task.exe()) {
                synchronized(mQueue) {
                    mQueue.offer(task);
                }
            }
        }
    }

    public void stopThread() {
        mQuit = true;
        interrupt();
    }

    public void exeGetRequest(String scriptName, String queryString) {
    	if(scriptName.isEmpty() || queryString.isEmpty()) return;
    	GetTask task = new GetTask(scriptName, queryString);
        synchronized(mQueue) {
            mQueue.offer(task);
            // notifyAll wakes the worker if it is blocked waiting on an empty queue.
            mQueue.notifyAll();
        }
    }
}

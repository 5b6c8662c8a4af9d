/*
 * Holds the bounded hand-off queues between pipeline stages (raw, preprocessed, ROI-and-SIFT) and
 * a pool of reusable image buffers. Each queue is a plain LinkedList, so every access here locks
 * on the queue object itself. Producers call offerToQueue, which refuses items once a stage's cap
 * is reached and wakes waiting consumers. Consumers call pollFromQueue, which waits at most 1 ms
 * for data. clear empties the queues when the pipeline stops.
 */
package com.obvifen.palm.threads;

import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

public class DataKeeper {

	/**
	 * Shared buffer pool with six buffers allocated up front; stages hand buffers back here when a
	 * frame is dropped or consumed.
	 */
	public ImageMemPool imgMemPool = new ImageMemPool(6, 925696); // 925696 = 1024*904

	private static final int MAX_QUEUE_RAW_SIZE = 2;

	private static final int MAX_QUEUE_PREPROCESS_SIZE = 2;

	private static final int MAX_QUEUE_ROI_AND_SIFT_SIZE = 2;

	private static final int MAX_QUEUE_SIFT_MATCH_SIZE = 2;

	private Queue<byte[]> sDatasRaw = new LinkedList<byte[]>();

	private Queue<byte[]> sDatasPreprocess = new LinkedList<byte[]>();

	private Queue<byte[]> sDatasRoiAndSift = new LinkedList<byte[]>();

	/**
	 * Waits at most 1 ms when the queue is empty; since wait releases the lock, an offerToQueue
	 * notifyAll can end the wait early. Returns null if the queue is still empty, and callers must
	 * skip that.
	 */
	public static byte[] pollFromQueue(Queue<byte[]> datas) {
		synchronized (datas) { // datas 共享资源，需要锁定
			if (datas.isEmpty()) {
				try {
					datas.wait(1); // must call wait in synchronized
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			byte[] rtnArr = datas.poll();
			return rtnArr;
		}
	}

    public static byte[] peekFromQueue(Queue<byte[]> datas) {
        synchronized (datas) { // datas 共享资源，需要锁定
            if (datas.isEmpty()) {
                try {
                    Log.d("CAMERA","thread waiting");
                    datas.wait(1); // must call wait in synchronized
                    Log.d("CAMERA","thread wake up");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            byte[] rtnArr = datas.peek();
            return rtnArr;
        }
    }

    /**
     * Non-blocking variant that returns null at once on an empty queue.
     */
    public static byte[] removeFromQueue(Queue<byte[]> datas) {
        synchronized (datas) { // datas 共享资源，需要锁定
            if (datas.isEmpty())
                return null;
            else
                return datas.poll();
        }
    }


    public boolean offerToQueue(Queue<byte[]> datas, byte[] temp,
                                int dataMaxSize) {
        boolean result = false;
        synchronized (datas) {
            // Caps each queue at dataMaxSize: with a cap of 2 and two items queued, the item is
            // refused and false is returned, leaving the caller to recycle it.
            if (datas.size() < dataMaxSize) {
                result = datas.offer(temp);
                if (result){
                    datas.notifyAll();
                    // This is an identity comparison, so only offers to this instance's raw queue
                    // bump rawCount.
                    if (datas == getsDatasRaw()){
                        rawCount++;
                        com.obvifen.palm.log.Log.w("raw_image_count", "次数：" + rawCount);
                    }
                }
            }
            return result;
        }
    }

    public boolean isEmptyQueue(Queue<byte[]> datas){
        synchronized (datas){
            return datas.isEmpty();
        }
    }


    public boolean isFullQueue(Queue<byte[]> datas, int dataMaxSize){
        synchronized (datas){
            return datas.size() >= dataMaxSize;
        }
    }

    private int rawCount = 0;


	public static int getMaxQueueRawSize() {
		return MAX_QUEUE_RAW_SIZE;
	}

	public static int getMaxQueuePreprocessSize() {
		return MAX_QUEUE_PREPROCESS_SIZE;
	}

	public static int getMaxQueueRoiAndSiftSize() {
		return MAX_QUEUE_ROI_AND_SIFT_SIZE;
	}

	public static int getMaxQueueSiftMatchSize() {
		return MAX_QUEUE_SIFT_MATCH_SIZE;
	}

	public Queue<byte[]> getsDatasRaw() {
		return sDatasRaw;
	}

	public Queue<byte[]> getsDatasPreprocess() {
		return sDatasPreprocess;
	}

	public Queue<byte[]> getsDatasRoiAndSift() {
		return sDatasRoiAndSift;
	}

    public void clear(){
        // Each queue is locked separately, so a producer can refill one queue while another is
        // being cleared.
        rawCount = 0;
       synchronized (sDatasRaw){
           sDatasRaw.clear();
       }
        synchronized (sDatasPreprocess){
            sDatasPreprocess.clear();
        }
        synchronized (sDatasRoiAndSift){
            sDatasRoiAndSift.clear();
        }
        Log.d("stillRunning", ">>>>>>>>>>> clear  结束");
    }


}

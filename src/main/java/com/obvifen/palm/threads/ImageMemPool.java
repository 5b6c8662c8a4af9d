/*
 * Pool of equally sized byte buffers that is filled at construction and reused so frames need not
 * be allocated each time; every method locks on the pool instance.
 */
package com.obvifen.palm.threads;

import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

public class ImageMemPool {

	private Queue<byte[]> mPool = new LinkedList<byte[]>();

	private int mUnitSize;

	ImageMemPool(int initialCount, int initialUnitSize) {
		preAlloc(initialCount, initialUnitSize);
	}

	private void preAlloc(int initCount, int initUnitSize) {
		long ls = System.currentTimeMillis();
		synchronized (this) {
			mUnitSize = initUnitSize;
			for (int i = 0; i < initCount; ++i) {
				byte[] arr = new byte[mUnitSize];
				mPool.offer(arr);
			}
		}
		long le = System.currentTimeMillis();
		Log.i("xframe",
				String.format("PreAlloc Mem.%d", (le - ls)));
	}

	public byte[] peek() {
		synchronized (this) {
			// Never returns null: an empty pool grows by one fresh mUnitSize buffer, which is then
			// taken out.
			if (mPool.isEmpty()) {
				byte[] arr = new byte[mUnitSize];
				mPool.offer(arr);
			}
			return mPool.poll();
		}
	}

	public void offer(byte[] arr) {
		synchronized (this) {
			mPool.offer(arr);
		}
	}

	public int count() {
		synchronized (this) {
			return mPool.size();
		}
	}

	public int memSize() {
		synchronized (this) {
			// Counts by unit size, not by actual array lengths: six pooled buffers of 925696 bytes
			// give 5554176.
			return mPool.size() * mUnitSize;
		}
	}
}

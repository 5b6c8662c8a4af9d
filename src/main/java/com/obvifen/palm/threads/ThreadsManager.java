/*
 * Builds and controls a three-stage pipeline. A preprocessing thread drains the raw queue, a
 * feature-extraction thread drains the preprocessed queue, and a match thread drains the
 * ROI-and-SIFT queue, verifying features for login or merging them for registration. Each stage
 * calls nativeCall with nativeInst, decodes little-endian result fields, forwards results through
 * DataKeeper and returns unforwarded buffers to imgMemPool. Call setLogon, then init, then
 * startThreads; a terminal code makes the match thread call stopThreads itself and then notify
 * ScanStateObserver. Threads, counters and flags are static and shared across instances.
 */
package com.obvifen.palm.threads;

import android.util.Log;

import com.obvifen.palm.observers.ScannerObserver;
import com.obvifen.palm.utils.Circle;
import com.obvifen.palm.utils.StaKeeper;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 *  多线程任务分配管理器 图像预处理->特征提取->特征合并或匹配
 */
public class ThreadsManager {

	static int preCount = 0;

	static int roiCount = 0;

	static int siftCount = 0;

	/**
	 * Time of the last feature-extraction activity; 0 means not started, which getSiftThreadIdleMs
	 * reports as 0 idle ms.
	 */
	static long lastSiftThreadUpdateTick = 0;

	/**
	 * 标识当前为登录还是注册，默认为注册进行
	 */
	private static boolean isLogon = false;

	private static boolean isRunning = false;

	public DataKeeper dataKeeper = new DataKeeper();
	
	private static ProcessThread preThread;
	private static ProcessThread matchThread;
	private static ProcessThread testThread;

	private static ProcessThread[] roiAndSiftThreads;

	/**
	 * Handle passed as the first argument to every nativeCall method; init does not set it.
	 */
	public long nativeInst = 0;

	public void init() {
		isRunning = true;
		// A fresh DataKeeper replaces the old one, so queues fetched from the previous instance
		// are no longer read by the new threads.
		dataKeeper = new DataKeeper();
		String mode;
		if (isLogon()) {
			mode = "登录:";
		} else {
			mode = "注册:";
		}

		// 1.预处理线程
		preThread = new ProcessThread(dataKeeper.getsDatasRaw(),
				new ProcessThread.Processor() {
					@Override
					public boolean process(Object... params) {
						boolean succeed = false;
						byte[] imageBytes = (byte[]) params[0];
						// Works only while the next queue has room to spare. With a cap of 2, size
						// 0 gives 1 < 2 and proceeds, while size 1 gives 2 < 2 and the frame is
						// dropped.
						if (dataKeeper.getsDatasPreprocess().size() + 1 < DataKeeper.getMaxQueuePreprocessSize()) {
							preCount++;
							imageBytes = (byte[]) params[0];
							byte[] image = nativeCall.PreProcessImg(nativeInst,
									imageBytes);

							// Starts the idle clock on the first preprocessed frame only.
							if (0 == lastSiftThreadUpdateTick) {
								lastSiftThreadUpdateTick = System.currentTimeMillis();
							}
							if (null != image && image.length > 4) {

								// Result header: a little-endian int code at offset 0, an int
								// description length at offset 4, then the description bytes.
								ByteBuffer bb = ByteBuffer.wrap(image);
								bb.order(ByteOrder.LITTLE_ENDIAN);
								int iErrCode = bb.getInt();

								StaKeeper.getInstance().setPreErrCode(iErrCode);
								int errDescLen = bb.getInt();
								String strErrDesc = "";
								// The description is decoded only for lengths 1 to 1023 and codes
								// other than 405; otherwise strErrDesc stays empty.
								if (errDescLen > 0 && errDescLen < 1024
										&& iErrCode != 405) {
									byte[] strErrDescByte = new byte[errDescLen];
									bb.get(strErrDescByte);
									try {
										strErrDesc = new String(
												strErrDescByte, "utf-8");
										StaKeeper.getInstance().setPreErrDesc(
												strErrDesc);
									} catch (UnsupportedEncodingException e) {

									} catch (Exception e) {

									}
								}
								// For any code but 404, the circle is read as three little-endian
								// ints at fixed offset 1048 (1024 + 24), whatever the description
								// length. If the result is too short, skip and read stop at its
								// end and the missing bytes stay zero.
								if (iErrCode != 404) {
									ByteArrayInputStream bis = new ByteArrayInputStream(
											image);
									byte[] cicleInfoByte = new byte[12];
									bis.skip(1024 + 24);
									bis.read(cicleInfoByte, 0, 12);

									bb = ByteBuffer.wrap(cicleInfoByte);
									bb.order(ByteOrder.LITTLE_ENDIAN);
									int iCx = bb.getInt();
									int iCy = bb.getInt();
									int iR = bb.getInt();

									Log.d("CAMERA_PREPROCTHREAD",
											"cicle info: Cx:" + iCx + ", Cy:"
													+ iCy + ", R:" + iR);
									StaKeeper.getInstance().setCircle(
											new Circle(iCx, iCy, iR));
									// The radius sent to listeners is multiplied by StaKeeper's
									// rate and truncated to int.
									ScannerObserver
											.notifyOnPreProcess(
													iErrCode,
													strErrDesc,
													(int) (iR * (StaKeeper
															.getInstance()
															.getRate())));
								}

								// Only code 200 passes the result on to the next stage.
								if (200 == iErrCode) {
									succeed = dataKeeper.offerToQueue(
											dataKeeper.getsDatasPreprocess(), image,
											DataKeeper.getMaxQueuePreprocessSize());
								}
							}
							Log.d("CAMERA","preThread...");
						}
						// The raw buffer goes back to the pool only when no result was queued,
						// which includes frames skipped by the room check.
						if (!succeed) {
							dataKeeper.imgMemPool.offer(imageBytes);
						}
						return true;
					}
				}, new StringBuilder().append(mode).append("预处理线程").toString());

		// 2.ROI和SIFT特征提取线程
		int cpuCounts = 1;
		Log.d("CAMERA","cpu count:"+cpuCounts);
		 roiAndSiftThreads = new ProcessThread[cpuCounts];
		for (int i = 0; i < cpuCounts; i++) {
			roiAndSiftThreads[i] = new ProcessThread(
					dataKeeper.getsDatasPreprocess(), new ProcessThread.Processor() {

				@Override
				public boolean process(Object... params) {
					boolean succeed = false;
					byte[] imagePre = (byte[]) params[0];
					// Uses the same room rule as preprocessing, so only an empty ROI-and-SIFT
					// queue admits new work; each admitted frame refreshes the idle clock.
					if (dataKeeper.getsDatasRoiAndSift().size() + 1 < DataKeeper.getMaxQueueRoiAndSiftSize()) {
						roiCount++;
						lastSiftThreadUpdateTick = System.currentTimeMillis();
						imagePre = (byte[]) params[0];
						byte[] ROIAndSIFT = nativeCall.ExtractROIFea(nativeInst,
								imagePre);
						if (null != ROIAndSIFT) {
							succeed = dataKeeper.offerToQueue(
									dataKeeper.getsDatasRoiAndSift(), ROIAndSIFT,
									DataKeeper.getMaxQueueRoiAndSiftSize());
						}
						Log.d("CAMERA","roiAndSiftThreads...");
					}
					// The input buffer goes back to the pool when extraction returned null or the
					// queue refused the result.
					if (!succeed) {
						dataKeeper.imgMemPool.offer(imagePre);
					}
					return true;
				}
			}, new StringBuilder().append(mode)
					.append("特征点提取线程").append(i).toString());
		}
		// 3.特征合并或者特征匹配
		if (isLogon) {
			matchThread = new ProcessThread(
					dataKeeper.getsDatasRoiAndSift(),
					new ProcessThread.Processor() {
						@Override
						public boolean process(Object... params) {
							siftCount++;
							Log.d("CAMERA", "matchThread for logon...");

							byte[] rtnData_FeaVerify = (byte[]) params[0];
							byte[] rtnData_FeaVerify_new = nativeCall
									.FeaVerify(nativeInst,
											rtnData_FeaVerify);
                           if (rtnData_FeaVerify_new != null) {
                           	ByteArrayInputStream bis = new ByteArrayInputStream(
									rtnData_FeaVerify_new);
							byte[] iErrCode_byte = new byte[4];
							// Only the first 4 bytes are read, as a little-endian code; a result
							// shorter than that leaves the missing bytes zero.
							bis.read(iErrCode_byte, 0, 4);
							ByteBuffer bb = ByteBuffer.wrap(iErrCode_byte);
							bb.order(ByteOrder.LITTLE_ENDIAN);
							int iErrCode = bb.getInt();
                               Log.d("ProcessorFeaMatchMerge","ErrorCode:"+iErrCode);
							// Threads are stopped before listeners are told, so isRunning()
							// already reads false inside their callbacks. Any other code keeps the
							// thread polling.
							if (iErrCode == 200) {
								stopThreads();
								ScanStateObserver.notifyOnLoginSuccess();
							} else if (iErrCode == 408) {
								stopThreads();
								ScanStateObserver.notifyOnLoginTimeout();
							}
                           }

							// The consumed input buffer is returned to the pool whatever the
							// result.
							dataKeeper.imgMemPool.offer(rtnData_FeaVerify);
							return true;
						}
					}, new StringBuilder().append(mode)
							.append("合并或匹配线程").toString());

		} else {
			matchThread = new ProcessThread(
					dataKeeper.getsDatasRoiAndSift(),
					new ProcessThread.Processor() {

						@Override
						public boolean process(Object... params) {
							siftCount++;

							Log.d("CAMERA", "matchThread for register...");
							byte[] imageSift = (byte[]) params[0];
							byte[] rtnData_FeaMerge = nativeCall
									.FeaMatchMerge(nativeInst, imageSift);

							if (null != rtnData_FeaMerge) {
								ByteArrayInputStream bis = new ByteArrayInputStream(
										rtnData_FeaMerge);
								byte[] iErrCode_byte = new byte[4];
								bis.read(iErrCode_byte, 0, 4);
								ByteBuffer bb = ByteBuffer
										.wrap(iErrCode_byte);
								bb.order(ByteOrder.LITTLE_ENDIAN);
								int iErrCode = bb.getInt();								
                               Log.d("ProcessorFeaMatchMerge","ErrorCode:"+iErrCode);
								// Progress is the little-endian int at byte offset 1024 (4 * 256),
								// so the merge result must hold at least 1028 bytes.
								bb = ByteBuffer.wrap(rtnData_FeaMerge,
										4 * 256, 4);
								bb.order(ByteOrder.LITTLE_ENDIAN);
								int percent = bb.getInt();
								ScannerObserver
										.notifyOnScanning(percent);
								Log.d("percent", String.format("register:%d%%", percent));
								// Registration ends on 200 and on 408 alike, and both are reported
								// as success.
								if (iErrCode == 200
										|| iErrCode == 408) {
									stopThreads();
									ScanStateObserver
											.notifyRegisterSuccess();
								}

							}

							dataKeeper.imgMemPool.offer(imageSift);
							return true;
						}
					}, new StringBuilder().append(mode)
							.append("合并或匹配线程").toString());
		}
	}

	/**
	 * Maps a signed byte to 0..255: -1 becomes -1 + 0x100 = 255, while non-negative values pass
	 * through unchanged.
	 */
	static int toUnsigned(byte s) {
		if (s < 0) {
			return ((s + 0x100) & 0xFFFF);
		} else {
			return s;
		}
	}

	/**
	 * 启动线程
	 */
	public void startThreads() {
		// Threads are built by init and nulled by stopThreads, so after a stop this starts nothing
		// until init runs again; a Java thread cannot be started twice.
		if (null != preThread) {
			preThread.start();
		}
		if (null != roiAndSiftThreads) {
			for (ProcessThread thread : roiAndSiftThreads) {
				thread.start();
			}
		}
		if (null != matchThread) {
			matchThread.start();
		}
	}

	/**
	 * 关闭线程
	 */
	public void stopThreads() {
		Log.d("stillRunning", ">>>>>>>>>>> stopThreads 开始");
		// Queues are emptied first, so the workers' polls return null while they are being
		// stopped.
		dataKeeper.clear();
		if (null != preThread) {
			Log.d("stillRunning", ">>>>>>>>>>> 尝试停止 preThread");
			// interrupt cuts short a pending 1 ms wait, terminate makes the loop exit at its next
			// check, and join waits at most one second per thread.
			preThread.interrupt();
			preThread.terminate();
			try {
				preThread.join(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			preThread = null;
			Log.d("stillRunning", ">>>>>>>>>>> 成功停止 preThread");
		}
		if (null != roiAndSiftThreads) {
			Log.d("stillRunning", ">>>>>>>>>>> 尝试停止 roiAndSiftThreads");
			for (ProcessThread thread : roiAndSiftThreads) {
				thread.interrupt();
				thread.terminate();
				try {
					thread.join(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			roiAndSiftThreads = null;
			Log.d("stillRunning", ">>>>>>>>>>> 成功停止 roiAndSiftThreads");
		}
		if (null != matchThread) {
			Log.d("stillRunning", ">>>>>>>>>>> 尝试停止 matchThread");
			matchThread.interrupt();
			matchThread.terminate();
			try {
				matchThread.join(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			matchThread = null;
			Log.d("stillRunning", ">>>>>>>>>>> 成功停止  matchThread");
		}
		if (null != testThread) {
			Log.d("stillRunning", ">>>>>>>>>>> 尝试停止 testThread");
			testThread.interrupt();
			testThread.terminate();
			try {
				testThread.join(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			testThread = null;
			Log.d("stillRunning", ">>>>>>>>>>> 成功停止 testThread");
		}
		isRunning = false;
		preCount = 0;
		roiCount = 0;
		siftCount = 0;
		lastSiftThreadUpdateTick = 0;
		Log.d("stillRunning", ">>>>>>>>>>> stopThreads完成");
	}

	public String getPreCountString() {
		StringBuilder str = new StringBuilder();
		str.append("次数：").append(preCount);
		return str.toString();
	}

	public String getSIFTCountString() {
		StringBuilder str = new StringBuilder();
		str.append("次数：").append(roiCount);

		return str.toString();
	}

	public String getCombineCountString() {
		StringBuilder str = new StringBuilder();
		str.append("次数：").append(siftCount);
		return str.toString();
	}

	public void setLogon(boolean isLogon) {
		ThreadsManager.isLogon = isLogon;
	}

	public boolean isLogon() {
		return isLogon;
	}

	public boolean isRunning() {
		return isRunning;
	}

	/**
	 * 特征提取线程空闲时间
	 * @return 单位：毫秒
	 */
	public int getSiftThreadIdleMs() {
		// A non-empty preprocessed queue counts as activity and resets the clock. Otherwise the
		// idle time is now minus the last tick, so a tick 1500 ms ago gives 1500.
		if (!dataKeeper.isEmptyQueue(dataKeeper.getsDatasPreprocess())) {
			lastSiftThreadUpdateTick = System.currentTimeMillis();
		}
		return lastSiftThreadUpdateTick > 0 ? (int) (System
				.currentTimeMillis() - lastSiftThreadUpdateTick) : 0;
	}
	
}

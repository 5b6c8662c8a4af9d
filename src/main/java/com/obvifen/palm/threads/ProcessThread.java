/*
 * Worker thread that keeps taking a buffer from its input queue and hands it to a Processor. It
 * stops when terminate clears the running flag or when process returns false. Start and end are
 * reported through ThreadsStateObserver.
 */
package com.obvifen.palm.threads;

import android.util.Log;

import java.util.Queue;

/**
 *  线程执行器
 */
public class ProcessThread extends Thread{
	interface Processor{
		boolean process(Object... params);
	}
	
	private Queue<byte[]> datas;
	private Processor processor;
	private boolean  isRunning = true;

	public ProcessThread(Queue<byte[]> datas, Processor processor, String name){
		super(name);
		this.datas = datas;
		this.processor = processor;
	}

	public void terminate(){
		isRunning = false;
	}
	@Override
	public void run() {
		super.run();
		ThreadsStateObserver.notifyThreadStateChanged(getName()+"  已启动 "+System.currentTimeMillis());
        Log.d("stillRunning", ">>>>>>>>>>>>" + getName() + "  已启动 "+System.currentTimeMillis());
        while (isRunning) {
			// Null means the 1 ms wait found nothing, so the loop simply polls again.
			byte[] imageBytes = DataKeeper.pollFromQueue(datas);
			if (imageBytes != null){
				if (!processor.process(imageBytes)){
					break;
				}
			}
		}
		ThreadsStateObserver.notifyThreadStateChanged(getName()+"  已终止 "+System.currentTimeMillis());
        Log.d("stillRunning", ">>>>>>>>>>>>" + getName() + "  已终止 "+System.currentTimeMillis());
    }
}

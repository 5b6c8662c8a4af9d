/*
 * Queues image loads for ImageViews on a pool of three scheduled threads. put tags the view with
 * its URI right away, and the worker job later checks that tag: a newer put on the same view
 * replaces it, so older jobs for that view do nothing. Matching jobs post the real load to the
 * application's handler, which runs IMApplication.loadImage. After Clear shuts the pool down, the
 * executor rejects further put calls.
 */
package com.calnotia.core.widget;

import android.widget.ImageView;

import com.calnotia.core.IMApplication;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PicLoadPool {


    ScheduledExecutorService mPools = Executors.newScheduledThreadPool(3);

    public void put(String uri, ImageView imageView, ImageLoadingListener listener) {
        mPools.schedule(new Item(uri, imageView, listener), 0, TimeUnit.MICROSECONDS);
    }

    public void Clear() {
        mPools.shutdown();
    }

    /**
     * Each job carries one URI, view and listener; the constructor tags the view on the caller's
     * thread.
     */
    class Item implements Runnable {

        String uri;
        ImageView imageView;
        ImageLoadingListener listener;

        Item(String uri, ImageView imageView, ImageLoadingListener listener) {
            this.uri = uri;
            this.listener = listener;
            this.imageView = imageView;
            imageView.setTag(uri);
        }

        @Override
        public void run() {
            // The tag is compared so that only the latest URI for a view reaches loadImage.
            if (uri.equals(imageView.getTag())) {
                IMApplication.AppHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        IMApplication.loadImage(uri, imageView, listener);
                    }
                });

            }
        }
    }


}

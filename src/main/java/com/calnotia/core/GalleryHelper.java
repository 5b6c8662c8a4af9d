/*
 * Scans the device's external image store into albums grouped by bucket id, each album listing its
 * images with their paths and any matching thumbnail path. A lazily created singleton must receive
 * a Context through init before use, because both queries go through the resolver stored there.
 * getImageBucketList starts a scan when asked to refresh or when no scan has finished. The scan
 * clears both maps, loads thumbnail paths keyed by image id, then walks the images and attaches
 * each one to its bucket. Results come back as a fresh list built over the shared bucket map.
 */
package com.calnotia.core;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import com.calnotia.core.model.ImageBucket;
import com.calnotia.core.model.ImageInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GalleryHelper {

    private static final String TAG = GalleryHelper.class.getSimpleName();
    private static GalleryHelper mInstance;

    private Context mCtx;
    private ContentResolver mResolver;

    /**
     * Set only when a scan reaches the end of a non-empty image cursor, so it stays false when no
     * images are found and later calls scan again.
     */
    private boolean hasInit;

    /**
     * 缩略图列表
     */
    private Map<String, String> mThumbnailMap = new HashMap<>();

    /**
     * 相册分组列表
     */
    HashMap<String, ImageBucket> mBucketMap = new HashMap<>();


    private GalleryHelper() {
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized GalleryHelper getInstance() {
        if (mInstance == null) {
            mInstance = new GalleryHelper();
        }
        return mInstance;
    }

    /**
     * Must run before getImageBucketList, since the resolver stored here serves both queries.
     */
    public void init(Context ctx) {
        mCtx = ctx;
        mResolver = mCtx.getContentResolver();
    }

    /**
     * 得到缩略图
     */
    private void initThumbnailMap() {

        String[] projection = new String[]{
                MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA};

        // 返回的Cursor.
        Cursor cursor = mResolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection, null, null, null);

        // 边界检查
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }

        // 获取列
        int _idColumn = cursor.getColumnIndex(MediaStore.Images.Thumbnails._ID);
        int image_idColumn = cursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);
        int _dataColumn = cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
        do {
            // 获取缩略图的id, 图片的id, 缩略图的路径
            int id = cursor.getInt(_idColumn);
            int image_id = cursor.getInt(image_idColumn);
            String imagePath = cursor.getString(_dataColumn);
            Log.i(TAG, "id=" + id + ", imageId=" + image_id + ", imagePath=" + imagePath);

            // Keyed by the image id as a string so that initImageMap can match it against the _id
            // it reads with getString; a later row with the same image id overwrites the earlier
            // path.
            mThumbnailMap.put("" + image_id, imagePath);
        } while (cursor.moveToNext());

        cursor.close();

    }

    /**
     * 遍历图片根据表结构，获取具体的数据
     */
    private void initImageMap() {
        // Clearing first keeps a refresh from mixing entries from an earlier scan into the new
        // result.
        mThumbnailMap.clear();
        mBucketMap.clear();

        // 初始化缩略图列表
        initThumbnailMap();

        //查询到具体图片
        String[] projection = new String[]{MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.PICASA_ID,
                MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DISPLAY_NAME,
                MediaStore.Images.ImageColumns.TITLE, MediaStore.Images.ImageColumns.SIZE,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME};


        Cursor cursor = mResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);

        // With no images, both maps stay empty and hasInit stays false.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }

        // 获取列
        int _idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);
        int _dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
        int bucket_display_nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
        int bucket_idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_ID);

        do {
            // 获取图片的id, 路径, 文件夹的名称, 文件夹的id
            String _id = cursor.getString(_idColumn);
            String _path = cursor.getString(_dataColumn);
            String bucket_display_name = cursor.getString(bucket_display_nameColumn);
            String bucket_id = cursor.getString(bucket_idColumn);

            // 查找对应的 BucketEntry，后续将相应的图片数据，添加到 BucketEntry 中.
            ImageBucket bucket = mBucketMap.get(bucket_id);
            // The first image seen in a folder creates its bucket; for example, three images in
            // one folder yield one bucket with count 3 and three list entries.
            if (bucket == null) {// 初始化 BucketEntry
                bucket = new ImageBucket();
                mBucketMap.put(bucket_id, bucket);
                bucket.name = bucket_display_name;
                bucket.imgList = new ArrayList<>();
            }
            bucket.count++;// 每个文件夹下的图片的个数
            ImageInfo image = new ImageInfo();
            image.imgId = _id;
            image.imgPath = _path;

            // This is null when the thumbnail table has no row for this image.
            image.imgThumPath = mThumbnailMap.get(_id);// 在 MThumbnailMap 中，主键为图片的 id 值.
            bucket.imgList.add(image);

        } while (cursor.moveToNext());

        cursor.close();
        hasInit = true;
    }


    /**
     * 文件夹图片分组
     *
     * @return 图片列表
     */
    public List<ImageBucket> getImageBucketList(boolean refresh) {


        // Same as refresh || !hasInit, so it scans when asked or when no scan has completed yet.
        if (refresh || (!refresh && !hasInit)) {
            initImageMap(); // 加载图片数据
        }

        // Each call returns a new list, but its buckets are the same objects held in mBucketMap,
        // in HashMap iteration order.
        List<ImageBucket> tmpList = new ArrayList<>();
        // 遍历 BucketMap 将文件夹内数据封装到列表, 方便在里面取数据(id,名字,数量,缩略图)
        Iterator<Map.Entry<String, ImageBucket>> itr = mBucketMap.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<String, ImageBucket> entry = itr.next();
            tmpList.add(entry.getValue());
        }

        return tmpList;
    }
}

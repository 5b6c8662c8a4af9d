/*
 * Lists the device's image albums and forwards a picked album to ImageGridActivity, passing on the
 * chat and user ids this screen was started with. The shared GalleryHelper is handed this activity
 * before it is asked for the album list, and the list is attached only when it holds at least one
 * album. When the grid screen returns RESULT_OK for this screen's request code, its result Intent
 * goes back unchanged to whoever started this screen, and this screen closes.
 */
package com.calnotia.core.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnotia.core.GalleryHelper;
import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.model.ImageBucket;
import com.calnotia.core.model.ImageInfo;
import com.evvilio.common.widget.AbstractAdapter;

import java.io.File;
import java.util.List;

public class ThumbnailActivity extends BaseActivity implements OnItemClickListener {

    private static final String TAG = ThumbnailActivity.class.getSimpleName();
    /**
     * Identifies the grid screen's result in onActivityResult.
     */
    private static final int REQUEST_CODE = 1011;
    private ThumbnailAdapter mAdapter;
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thumbnail);
        setPageTitle(R.string.gallery_thumbnail);

        mListView = (ListView) findViewById(R.id.lv_list);

        GalleryHelper helper = GalleryHelper.getInstance();
        helper.init(this);

        List<ImageBucket> dataList = helper.getImageBucketList(true);
        // With no albums the list view gets no adapter and so shows nothing.
        if (null != dataList && dataList.size() > 0) {
            mAdapter = new ThumbnailAdapter(this, dataList);
            mListView.setAdapter(mAdapter);
        }

        mListView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is read from the list's own adapter, so it is the ImageBucket bound to the
        // tapped row.
        ImageBucket bucket = (ImageBucket) parent.getAdapter().getItem(position);
        if (null != bucket) {
            Intent intent = new Intent();
            // The bucket travels as an Intent extra, so ImageBucket has to be a type putExtra
            // accepts, such as Serializable or Parcelable.
            intent.putExtra("imgBucket", bucket);
            intent.putExtra("chatId", getChatId());
            intent.putExtra("userId", getUserId_2());
            intent.setClass(this, ImageGridActivity.class);
            startActivityForResult(intent, REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK; canceled or other results skip this block and leave the screen
        // open.
        if (-1 == resultCode) {
            switch (requestCode) {
            case REQUEST_CODE:
                // The picked-image data is passed back as received, which closes both screens of
                // the picking flow.
                setResult(Activity.RESULT_OK, data);
                finish();
                break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private long getChatId() {
        Intent intent = getIntent();
        if (null != intent) {
            // A missing extra or a missing Intent yields 0.
            return intent.getLongExtra("chatId", 0);
        }
        return 0;
    }
    
    private long getUserId_2() {
        Intent intent = getIntent();
        if (null != intent) {
            return intent.getLongExtra("userId", 0);
        }
        return 0;
    }

    /**
     * Shows one row per album with a preview image, the album name and its image count.
     */
    private class ThumbnailAdapter extends AbstractAdapter<ImageBucket> {

        public ThumbnailAdapter(Context context, List<ImageBucket> data) {
            super(context, data);
        }

        @Override
        public View createView(int position, View convertView, LayoutInflater inflater) {
            ViewHolder viewHolder = null;
            if (null == convertView) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_thumbnail, null);
                viewHolder.imgView = (ImageView) convertView.findViewById(R.id.img_view);
                viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.tvCount = (TextView) convertView.findViewById(R.id.tv_count);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            bindItemView((ImageBucket) getItem(position), viewHolder);
            return convertView;
        }

        private void bindItemView(ImageBucket info, ViewHolder holder) {
            if (null != info && null != holder) {
                String imgPath = null;
                // The album's first image provides the preview. Its thumbnail path is preferred,
                // and the full image path is used when the thumbnail path is empty.
                ImageInfo imgInfo = info.imgList.get(0);
                if (null != imgInfo) {
                    if (TextUtils.isEmpty(imgInfo.imgThumPath)) {
                        imgPath = imgInfo.imgPath;
                    } else {
                        imgPath = imgInfo.imgThumPath;
                    }
                }

                // A local path is turned into a file URI string before it is handed to loadImage.
                if (!TextUtils.isEmpty(imgPath)) {
                    File file = new File(imgPath);
                    String uri = Uri.fromFile(file).toString();
                    IMApplication.loadImage(uri, holder.imgView);
                }
                holder.tvName.setText(info.name);
                // The count is followed by a fixed counter suffix.
                holder.tvCount.setText(info.count + "张");
            }
        }

        private class ViewHolder {

            ImageView imgView;
            TextView tvName;
            TextView tvCount;
        }
    }
}

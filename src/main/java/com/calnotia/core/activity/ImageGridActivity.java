/*
 * Shows the images of one bucket, passed in the launching intent, as a checkable grid. It mirrors
 * the checked images in a horizontal pager strip and returns them as the activity result. Tapping
 * a cell flips the image's isSelected flag and adds it to or removes it from mCheckedList. That
 * same list instance backs the pager adapter, so notifyDataSetChanged rebuilds the strip from it.
 * At most one image can be checked, and tapping the confirm text puts mCheckedList into the result
 * intent and finishes.
 */
package com.calnotia.core.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.model.ImageBucket;
import com.calnotia.core.model.ImageInfo;
import com.evvilio.common.utils.ToastUtil;
import com.evvilio.common.widget.AbstractAdapter;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片列表
 */
public class ImageGridActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = ImageGridActivity.class.getSimpleName();

    /**
     * Intent extra expected to hold a Serializable ImageBucket; without it no title is set and the
     * grid gets no adapter.
     */
    public static final String KEY_IMG_BUCKET = "imgBucket";
    /**
     * Result extra carrying mCheckedList, cast to Serializable; the cast works because the field
     * is created as an ArrayList.
     */
    public static final String KEY_IMG_CHECKED = "imgList";

    private GridView mGridView;
    private ViewPager mViewPager;
    private TextView mTvPreview;

    /**
     * Taken by reference from the bucket and handed to the grid adapter; stays null when no bucket
     * or no list arrives.
     */
    private List<ImageInfo> mImgList;
    /**
     * Also the backing list of mPagerAdapter, so it is changed in place and never reassigned,
     * which keeps the pager in step with the grid.
     */
    private List<ImageInfo> mCheckedList = new ArrayList<ImageInfo>();

    private ImageAdapter mGridAdapter;
    private ImagePagerAdapter mPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        mGridView = (GridView) findViewById(R.id.grid_view);
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mTvPreview = (TextView) findViewById(R.id.tv_preview);

        ImageBucket imgBucket = (ImageBucket) getIntent().getSerializableExtra(KEY_IMG_BUCKET);
        if (imgBucket != null) {
            setPageTitle(imgBucket.name);
            mImgList = imgBucket.imgList;
        }

        // With no image list, no adapter is set and the grid shows nothing, although the click
        // listener below is still registered.
        if (mImgList != null) {
            mGridAdapter = new ImageAdapter(this, mImgList);
            mGridView.setAdapter(mGridAdapter);
        }

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The isSelected flag lives on the ImageInfo object itself, so the grid adapter
                // sees the new state when it rebinds the cell.
                ImageInfo imgInfo = (ImageInfo) adapterView.getAdapter().getItem(i);
                if (imgInfo != null) {
                    // The flag is flipped first and then checked. Example: one image already
                    // checked, tapping a second flips it to true, finds size 1, reverts it to
                    // false, shows the toast and returns before the checkbox is touched.
                    imgInfo.isSelected = !imgInfo.isSelected;
                    if (imgInfo.isSelected) {
                        if (mCheckedList.size() != 0) {
                            imgInfo.isSelected = false;
                            ToastUtil.show(ImageGridActivity.this, "最多只允许选择一张图片!");
                            return;
                        }
                        // The contains check keeps the same image from being added twice.
                        if (!mCheckedList.contains(imgInfo)) {
                            mCheckedList.add(imgInfo);
                            setPreviewText();
                            // mPagerAdapter is only assigned after this listener is registered,
                            // but clicks arrive after onCreate has finished, so it is set by then.
                            mPagerAdapter.notifyDataSetChanged();
                        }
                    } else if (mCheckedList.contains(imgInfo)) {
                        mCheckedList.remove(imgInfo);
                        setPreviewText();
                        mPagerAdapter.notifyDataSetChanged();
                    }
                    // Updates only the tapped cell's checkbox instead of refreshing the whole
                    // grid.
                    CheckBox cbx = (CheckBox) view.findViewById(R.id.check_box);
                    cbx.setChecked(imgInfo.isSelected);
                }
            }
        });

        // Shares mCheckedList, so the strip always shows exactly the current selection.
        mPagerAdapter = new ImagePagerAdapter(this, mCheckedList);
        mViewPager.setAdapter(mPagerAdapter);

        mTvPreview.setOnClickListener(this);
    }

    /**
     * With one image checked the label becomes the confirm string followed by "(1)"; with none it
     * is the plain confirm string.
     */
    private void setPreviewText() {
        final int checkedCount = mCheckedList.size();
        if (checkedCount > 0) {
            mTvPreview.setText(getString(R.string.confirm) + "(" + checkedCount + ")");
        } else {
            mTvPreview.setText(R.string.confirm);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_preview:
                Intent intent = new Intent();
                // Puts the live selection list into the result rather than a separate list.
                intent.putExtra(KEY_IMG_CHECKED, (Serializable) mCheckedList);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    private class ImageAdapter extends AbstractAdapter<ImageInfo> {

        public ImageAdapter(Context context, List<ImageInfo> data) {
            super(context, data);
        }

        @Override
        public View createView(int i, View view, LayoutInflater layoutInflater) {
            // Reuses a recycled cell by reading its ViewHolder from the tag, and inflates and tags
            // a new one only when no view is given.
            ViewHolder holder = null;
            if (view == null) {
                holder = new ViewHolder();
                view = layoutInflater.inflate(R.layout.item_grid_img, null);
                holder.imgView = (ImageView) view.findViewById(R.id.img_view);
                holder.checkBox = (CheckBox) view.findViewById(R.id.check_box);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            bindItemView((ImageInfo) getItem(i), holder);
            return view;
        }

        private void bindItemView(ImageInfo imgInfo, ViewHolder holder) {
            if (imgInfo != null && holder != null) {
                String path = null;
                if (imgInfo != null) {
                    // Prefers the thumbnail path and falls back to the full image path when the
                    // thumbnail is empty; if both are empty no load is started.
                    if (TextUtils.isEmpty(imgInfo.imgThumPath)) {
                        path = imgInfo.imgPath;
                    } else {
                        path = imgInfo.imgThumPath;
                    }
                }

                if (!TextUtils.isEmpty(path)) {
                    String url = Uri.fromFile(new File(path)).toString();
                    IMApplication.loadImage(url, holder.imgView);
                }

                // Sets the checkbox from the model on every bind, so recycled cells show the state
                // of the image they now display.
                holder.checkBox.setChecked(imgInfo.isSelected);
            }
        }

        private class ViewHolder {
            ImageView imgView;
            CheckBox checkBox;
        }
    }

    /**
     * Pages through the checked images, reading each page's image path the same way as the grid
     * cells.
     */
    private class ImagePagerAdapter extends PagerAdapter {
        private Context mCtx;
        private List<ImageInfo> mList;

        public ImagePagerAdapter(Context ctx, List<ImageInfo> list) {
            mCtx = ctx;
            mList = list;
        }

        @Override
        public int getCount() {
            return mList == null ? 0 : mList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page key returned by instantiateItem is the ImageView itself, so identity
            // comparison is enough.
            return view == object;
        }

        @Override
        public float getPageWidth(int position) {
            // Each page takes 0.2 of the pager width, so up to five thumbnails fit side by side.
            return 0.2f;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The root of item_gallery_img must be an ImageView, because it is cast directly.
            ImageView imgView = (ImageView) LayoutInflater.from(mCtx).inflate(R.layout.item_gallery_img, null);

            ImageInfo imgInfo = mList.get(position);
            if (imgInfo != null) {
                String imgPath = null;
                if (TextUtils.isEmpty(imgInfo.imgThumPath)) {
                    imgPath = imgInfo.imgPath;
                } else {
                    imgPath = imgInfo.imgThumPath;
                }

                if (!TextUtils.isEmpty(imgPath)) {
                    String url = Uri.fromFile(new File(imgPath)).toString();
                    IMApplication.loadImage(url, imgView);
                }
            }

            container.addView(imgView);
            return imgView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ImageView) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and re-create every page on notifyDataSetChanged,
            // so an image removed from the list also disappears from the strip.
            return POSITION_NONE;
        }
    }


    /**
     * Reads the long "chatId" extra and returns 0 when the extra or the intent is absent.
     */
    private long getChatId() {
        long chatroomId = 0;
        Intent intent = getIntent();
        if (intent !=null) {
            chatroomId = intent.getLongExtra("chatId", 0);
        }
        return chatroomId;
    }

    /**
     * Reads the long "userId" extra with the same 0 default.
     */
    private long getUserId_2() {
        long userId_2 = 0;
        Intent intent = getIntent();
        if (intent !=null) {
            userId_2 = intent.getLongExtra("userId", 0);
        }
        return userId_2;
    }
}

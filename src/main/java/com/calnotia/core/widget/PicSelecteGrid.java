/*
 * Activity for picking up to maxPic images from device storage and returning their file paths.
 * Intent extras give the limit (default 4) and any preselected paths, and the finish button
 * returns the selection as a string array under RESULT_DATA. The large grid lists MediaStore
 * images; a tap toggles a path in the shared pics list and in the small grid, where a tap removes
 * it again. Thumbnails are decoded on a three-thread pool by LocalThread and sent to the handler,
 * which sets a bitmap only if the view's tag still names that path.
 */
package com.calnotia.core.widget;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calnotia.core.R;
import com.calnotia.core.activity.BaseActivity;
import com.calnotia.core.utils.LocalBitmapUtil;
import com.evvilio.common.widget.AbstractAdapter;
import com.evvilio.common.widget.MyGridView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PicSelecteGrid extends BaseActivity {

    //最多图片
    public final static String PARAM_MAX_PIC = "max_pic";
    //选中图片
    public final static String PARAM_PICKER_PICS = "picker_pics";
    //返回数据
    public final static String RESULT_DATA = "data";

    Button mBtnFinish;
    GridView gridView;
    boolean isLocked;
    LinearLayout mRoot;
    MyGridView mLayout;

    // 选中的图片
    List<String> pics;
    //最大图片
    int maxPic;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.widget_pic_selecter_grid);

        mBtnFinish = (Button) findViewById(R.id.button);
        gridView = (GridView) findViewById(R.id.gridView);
        mLayout = (MyGridView) findViewById(R.id.ll_root);
        mLayout.setHaveScrollbar(false);
        mLayoutGridAdapter = new SmallAdapter(this, new ArrayList<String>());
        mLayout.setAdapter(mLayoutGridAdapter);

        setPageTitle("图片");

        // Falls back to a limit of 4 when the caller passes no limit.
        maxPic = getIntent().getIntExtra(PARAM_MAX_PIC, 4);
        String[] _pics = getIntent().getStringArrayExtra(PARAM_PICKER_PICS);
        // A missing or empty array gives an empty list; otherwise the array is copied into an
        // ArrayList, because the fixed-size list from Arrays.asList cannot add or remove.
        if (_pics == null || _pics.length == 0) {
            pics = new ArrayList<String>();
        } else {
            pics = new ArrayList<String>(Arrays.asList(_pics));
        }

        float density = getResources().getDisplayMetrics().density;
        // The size handed to the bitmap loader is the pixel edge of 100 dp squared, e.g. density
        // 2.0 gives 200 * 200 = 40000.
        size = (int) (100 * density * 100 * density);


        mBtnFinish.setText("完成（" + pics.size() + "/" + maxPic);

        // The gallery query runs 100 ms later through the activity's handler rather than inside
        // onCreate.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadImageData();
            }
        }, 100);

        this.mBtnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The returned array keeps the order in which paths were picked.
                setResult(RESULT_OK, new Intent().putExtra
                        (RESULT_DATA, pics.toArray(new String[pics.size()])));
                finish();
            }
        });

        // A tap in the small grid drops the path from both the small grid and pics, then refreshes
        // the large grid so its checkbox clears.
        mLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String _pic = mLayoutGridAdapter.getItem(position);
                mLayoutGridAdapter.remove(_pic);
                pics.remove(_pic);
                mPicAdapter.notifyDataSetChanged();
            }
        });

    }

    void loadImageData() {
        // Selects only images wider and taller than 200 px, newest first.
        Cursor cursor = MediaStore.Images.Media.query(getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, "width > 200 and height > 200 ", "date_added DESC ");
        // With no cursor the large grid keeps no adapter and shows nothing.
        if (cursor == null)
            return;
        int columIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        List<String> picData = new ArrayList<String>();
        // Every row's DATA column, the file path, is collected in cursor order.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            picData.add(cursor.getString(columIndex));
            cursor.moveToNext();
        }
        mPicAdapter = new PicAdapter(this, picData);
        gridView.setAdapter(mPicAdapter);
        // The adapter also listens for scrolling so that its bind step knows when to show a
        // placeholder.
        gridView.setOnScrollListener(mPicAdapter);
        gridView.setOnItemClickListener(itemClickListener);
    }

    PicAdapter mPicAdapter;

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            String path = mPicAdapter.getItem(position);
            Holder holder = (Holder) view.getTag();
            // Toggle rule: a selected path is removed; an unselected one is added only below the
            // limit. With maxPic 4 and four picked, tapping a fifth image does nothing, while
            // tapping a picked one frees a slot.
            if (pics.contains(path)) {
                holder.mCheckBox.setChecked(false);
                pics.remove(path);
                removeFromSmall(path);
            } else if (pics.size() == maxPic) {
                return;
            } else {
                holder.mCheckBox.setChecked(true);
                pics.add(path);
                addInSmall(path);
            }
            view.requestLayout();
            mPicAdapter.notifyDataSetChanged();
        }
    };

    SmallAdapter mLayoutGridAdapter;

    /**
     * The button count is taken from pics here but from the small adapter on removal; both change
     * together in the click handler.
     */
    void addInSmall(String path) {
        mLayoutGridAdapter.add(path);
        mBtnFinish.setText("完成(" + pics.size() + "/" + maxPic + ")");
    }

    void removeFromSmall(String path) {
        mLayoutGridAdapter.remove(path);
        mBtnFinish.setText("完成(" + mLayoutGridAdapter.getCount() + "/" + maxPic + ")");
    }


    /**
     * Receives {bitmap, view, path} from LocalThread and skips the bitmap when the view has since
     * been bound to another path, as recycled grid cells are.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            Object[] obj = (Object[]) msg.obj;
            ImageView view = (ImageView) obj[1];
            Bitmap bitmap = (Bitmap) obj[0];
            if (view.getTag().toString().equals(obj[2].toString())) {
                view.setImageBitmap(bitmap);
            }
        }
    };


    class PicAdapter extends AbstractAdapter<String> implements
            AbsListView.OnScrollListener {

        PicAdapter(Context context, List<String> data) {
            super(context, data);
        }

        /**
         * When set, binding shows the mark view, hides the image root and loads the thumbnail into
         * the mark view.
         */
        boolean mask;

        public void showMask(boolean mask) {
            this.mask = mask;
        }

        @Override
        public View createView(int position, View convertView,
                               LayoutInflater inflater) {
            Holder holder = null;
            // A new cell builds a Holder, which stores itself as the view tag; a recycled cell
            // reads it back from that tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_picker_pic, null);
                holder = new Holder(convertView);
            }
            if (holder == null)
                holder = (Holder) convertView.getTag();
            bindItemData(holder, position);
            return convertView;
        }

        boolean showLoadingImg = false;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Set to true during any scrolling and false at rest; while true, binding first shows
            // a default drawable.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                showLoadingImg = false;
            } else
                showLoadingImg = true;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {

        }

        public void bindItemData(Holder holder, int position) {
            String path = getItem(position);
            if (pics.contains(path)) {
                holder.mCheckBox.setChecked(true);
            } else {
                holder.mCheckBox.setChecked(false);
            }
            holder.mMarkView.setVisibility(View.GONE);
            holder.mImgRoot.setVisibility(View.VISIBLE);
            if (mask) {
                holder.mMarkView.setVisibility(View.VISIBLE);
                holder.mImgRoot.setVisibility(View.GONE);
            }


            ImageView mMarkView = mask ? holder.mMarkView : holder.mHeadView;
            if (showLoadingImg) {
                mMarkView.setImageResource(R.drawable.ic_project_default);
            }
            // Creating the job retags the view with this path at once, so any earlier job for the
            // same view fails its tag check.
            LocalThread _run = new LocalThread(handler, path, mMarkView);
            mPools.schedule(_run, 0, TimeUnit.MICROSECONDS);
        }

    }

    /**
     * Adapter for the small grid of picked images, built on PicAdapter's binding.
     */
    class SmallAdapter extends PicAdapter {
        SmallAdapter(Context context, List<String> data) {
            super(context, data);
        }

        @Override
        public void bindItemData(Holder holder, int position) {
            holder.mCheckBox.setVisibility(View.GONE);
            // Forces mask on, so the small grid loads into the mark view and hides the checkbox.
            mask = true;
            super.bindItemData(holder, position);
        }
    }

    int size;
    /**
     * Shared by every decode job from both adapters.
     */
    ScheduledExecutorService mPools = Executors.newScheduledThreadPool(3);

    class LocalThread implements Runnable {
        Handler handler;
        String path;
        ImageView imageView;

        public LocalThread(Handler handler, String path, ImageView imageView) {
            this.handler = handler;
            this.path = path;
            this.imageView = imageView;
            imageView.setTag(path);
        }

        @Override
        public void run() {
            // The tag is checked before decoding and again after, because the view may be rebound
            // while decoding runs; a bitmap that is no longer wanted is recycled instead of sent.
            if (imageView.getTag().toString().equals(path)) {
                Bitmap bitmap;
                Context context = imageView.getContext();
                float density = context.getResources()
                        .getDisplayMetrics().density;
                bitmap = LocalBitmapUtil.getlocalBimap(path, size, true);
                if (bitmap != null) {
                    if (!imageView.getTag().toString().equals(path)) {
                        bitmap.recycle();
                    } else {
                        Message msg = new Message();
                        msg.obj = new Object[]{bitmap, imageView, path};
                        handler.sendMessage(msg);
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the bitmap util's cache when the activity is destroyed.
        LocalBitmapUtil.clearCache();
    }

    /**
     * Caches the cell's child views and is kept as the cell root's tag, which createView reads
     * back for recycled cells.
     */
    class Holder {

        View mImgRoot;
        ImageView mHeadView;
        ImageView mMarkView;
        CheckBox mCheckBox;

        public Holder(View root) {
            mImgRoot = root.findViewById(R.id.rootImg);
            mHeadView = (ImageView) root.findViewById(R.id.img_head);
            mMarkView = (ImageView) root.findViewById(R.id.marskhead);
            mCheckBox = (CheckBox) root.findViewById(R.id.checkBox);
            // The thumbnail view is made to fill its parent in both directions.
            mHeadView.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
            root.setTag(this);
        }

        public LocalThread lt;

    }

}

/*
 * Composes a post from text, a type picked in a popup list and up to four images, then uploads it
 * with JsonBlogAdd. PhotoAdapter holds the image paths and keeps a "-1" marker as the last entry
 * while fewer than four are present. That marker is drawn as the add tile and is read by isFull,
 * addMoreSize, the upload loop and onActivityResult. Images from the camera, from a single pick
 * resolved through MediaStore, or from PicSelecteGrid all reach the adapter through
 * onActivityResult. The confirm button validates the input, compresses the images into the request
 * and finishes with result 1 when the server reports success.
 */
package com.calnotia.core.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.calnotia.core.R;
import com.calnotia.core.common.FilesCommon;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonBlogAdd;
import com.calnotia.core.model.BaseResponse;
import com.calnotia.core.utils.LocalBitmapUtil;
import com.calnotia.core.utils.ViewUtils;
import com.calnotia.core.widget.BigPicOnClickListener;
import com.calnotia.core.widget.EditText;
import com.calnotia.core.widget.PicSelecteGrid;
import com.calnotia.core.widget.SelectPicPopupWindow;
import com.evvilio.common.utils.ImageUtils;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.NetUtils;
import com.evvilio.common.utils.ToastUtil;
import com.evvilio.common.widget.AbstractAdapter;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 发布微博页面
 */
public class EditMicroblogActivity extends ImageSelectActivity implements OnClickListener {
	private static final String IMG_PREFIX_PIC = "pic";
	private EditText mEditText;
	private Button mBtnType;

	private String[] mTypes;
	private int mSelectedIndex;
	PopupWindow mPopup;

	/**
	 * Buttons for the camera and for the picture grid, both handled by onClick.
	 */
	private View mCamera, mPhoto;
	// 待上传的图片
	PhotoAdapter mAdapter;
	View mGridRoot;
	GridView mGridView;
	SelectPicPopupWindow mMenu;
	/**
	 * Request code for PicSelecteGrid, whose result carries the chosen paths in the "data" string
	 * array.
	 */
	protected static final int OPEN_CUSTOM_CODE = 512;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_microblog_edit);
		setPageTitle(R.string.send_microblog);
		setRightButtonBg(new OnClickListener() {

			@Override
			public void onClick(View v) {
				updateUserAction("确认");
				sendRequestBlogAdd();
			}
		}, R.drawable.ic_check_white);
		mTypes = getResources().getStringArray(R.array.send_blog_type);

		mBtnType = (Button) findViewById(R.id.btn_type);
		mCamera = findViewById(R.id.camera);
		mGridRoot = findViewById(R.id.gridRoot);
		mPhoto = findViewById(R.id.photo);
		mCamera.setOnClickListener(this);
		mPhoto.setOnClickListener(this);

		mEditText = (EditText) findViewById(R.id.edit_text);
		mEditText.setMaxLength(300);
		mEditText.setHint(R.string.blog_create_hint);
		mGridView = (GridView) findViewById(R.id.gridView);
		mAdapter = new PhotoAdapter(this, new ArrayList<String>());
		mGridView.setAdapter(mAdapter);
		mBtnType.setText(getString(R.string.micro_blog_type, mTypes[0]));
		mBtnType.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showPupopType();
			}
		});
	}

	int i = 0;

	@Override
	public void onClick(View v) {
		// Full means the last entry is a real path, so no marker is left. Otherwise max_pic is the
		// remaining room: with two images the list is [a, b, "-1"], addMoreSize gives 2 and
		// max_pic is 4 - 2 = 2.
		if (mAdapter.isFull()) {
			ToastUtil.show(this, "最多只能添加" + 4 + "张图片");
			return;
		}
		if (v.getId() == R.id.camera) {
			openCamera();
		} else {
			startActivityForResult(new Intent(this, PicSelecteGrid.class).putExtra("max_pic", 4 - mAdapter.addMoreSize()), OPEN_CUSTOM_CODE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// -1 is RESULT_OK; any other result changes nothing.
		if (-1 == resultCode) {
			mGridRoot.setVisibility(View.VISIBLE);
			String[] _paths;
			switch (requestCode) {
			// Each returned path goes through addItem, which refuses any path past the fourth.
			case OPEN_CUSTOM_CODE:
				_paths = data.getStringArrayExtra("data");
				for (String _path : _paths) {
					mAdapter.addItem(_path);
				}
				break;
			// 拍照返回，使用拍照时的文件路径
			case 10:
				String _path = mFileUri == null ? "" : mFileUri.getPath();
				mAdapter.addItem(_path);
				break;
			// The returned content URI is turned into a file path through getRealPathFromURI.
			case 11:
				Uri uri = data.getData();
				String imgPath = getRealPathFromURI(uri);
				mAdapter.addItem(imgPath);
				break;
			// Removes each path listed in the result's "data" array; the grid is hidden once only
			// the marker is left.
			case 100:
				_paths = data.getStringArrayExtra("data");
				for (String _path1 : _paths) {
					mAdapter.removeItem(_path1);
				}
				if (mAdapter.getCount() <= 0 || "-1".equals(mAdapter.getItem(0))) {
					mGridRoot.setVisibility(View.GONE);
				}
				mAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected String getImagePrefix() {
		return IMG_PREFIX_PIC;
	}

	private void sendRequestBlogAdd() {
		final String _editText = mEditText.getEditValue();
		if (TextUtils.isEmpty(_editText)) {
			ToastUtil.show(this, "创业说内容不能为空!");
			return;
		} else if (_editText.length() > 300) {
			ToastUtil.show(this, "创业说内容不能超过300字!");
			return;
		}
		// mSelectedIndex starts at 0, so the first type is sent until another is picked.
		if (mSelectedIndex < 0) {
			ToastUtil.show(this, "请选择发布创业说类型!");
			return;
		}
		if (!NetUtils.isNetworkWell(this)) {
			ToastUtil.show(this, R.string.net_error);
			return;
		}

		showLoadingDialog(R.string.committing);
		// Maps the list position to the server's type code by skipping 3: positions 0, 1, 2 and 3
		// send 1, 2, 4 and 5.
		final int _fit = mSelectedIndex > 1 ? mSelectedIndex + 1 : mSelectedIndex;

		JsonBlogAdd _jsonBlogAdd = new JsonBlogAdd(_editText, _fit + 1);
		// Reading stops at the marker, so only real paths are compressed and sent as pics[0] up to
		// pics[3]. An image that throws FileNotFoundException is left out while the post is still
		// sent.
		for (int i = 0; i < mAdapter.getCount(); i++) {
			if ("-1".equals(mAdapter.getItem(i))) {
				break;
			} else {
				try {
					_jsonBlogAdd.getParams().put("pics[" + i + "]", ImageUtils.compress(mAdapter.getItem(i), 400, FilesCommon.getImageDir(), 720, 1280));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		// On success the dialog closes and a login prompt replaces everything else when the
		// response asks for it. Otherwise any message is shown, and result 1 with finish follows
		// only a successful response. Failure just closes the dialog.
		_jsonBlogAdd.sendRequest(new IMJsonHttpHandler() {
			@Override
			public void onSuccess(String json) {
				super.onSuccess(json);
				dismissLoadingDialog();
				BaseResponse info = (BaseResponse) JsonUtils.string2Obj(json, BaseResponse.class);
				if (info != null) {
					if (info.isNeedLogin()) {
						showReLoginDialog();
					} else {
						if (!TextUtils.isEmpty(info.msg)) {
							ToastUtil.show(EditMicroblogActivity.this, info.msg);
						}
						if (info.isSucessed()) {
							setResult(1);
							finish();
						}
					}
				}
			}

			@Override
			public void onFailure(int statusCode, String error_msg) {
				super.onFailure(statusCode, error_msg);
				dismissLoadingDialog();
			}
		});
	}

	void showPupopType() {
		int popupWidth = (int) (getScreenWidth() * 0.4);
		View contentView = View.inflate(this, R.layout.menu_pop, null);
		contentView.findViewById(R.id.img_arrow).setVisibility(View.GONE);
		contentView.findViewById(R.id.img_down).setVisibility(View.VISIBLE);
		ListView _listView = (ListView) contentView.findViewById(R.id.lv_list);
		_listView.setDividerHeight(0);
		_listView.setBackgroundResource(R.drawable.ic_pop_menu_bg);
		_listView.setCacheColorHint(Color.TRANSPARENT);
		_listView.setAdapter(new PopupAdapter(this));
		// The popup width comes from the first row measured off-screen and scaled by 1.3; its
		// height wraps the content.
		View _pupView = _listView.getAdapter().getView(0, null, null);
		ViewUtils.measureView(_pupView);
		int mPopMenuWidth = (int) (_pupView.getMeasuredWidth() * 1.3);
		int mPopMenuHeight = _pupView.getMeasuredHeight();
		mPopup = new PopupWindow(contentView, mPopMenuWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		mPopup.setFocusable(true); // 使其聚集
		mPopup.setOutsideTouchable(true); // 设置允许在外点击消失
		mPopup.setBackgroundDrawable(new BitmapDrawable()); // 设置背景图片，不能在布局中设置，要通过代码来设置背景，否则无法点击外部取消。

		mPopup.update();
		mPopup.getContentView().measure(0, 0);
		Rect frame = new Rect();
		mBtnType.getGlobalVisibleRect(frame);
		int[] location = new int[2];
		mBtnType.getLocationOnScreen(location);
		// Places the popup above the type button: its screen top minus twice the value
		// ViewUtils.measureView returns for the content, minus half the button's visible height.
		mPopup.showAtLocation(mBtnType, Gravity.NO_GRAVITY | Gravity.RIGHT | Gravity.TOP, 0, location[1] - ViewUtils.measureView(mPopup.getContentView()) * 2 - ((int) (frame.height() / 2)));

		// A pick stores the position that getdata and sendRequestBlogAdd read, and shows that type
		// name on the button.
		_listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mPopup.dismiss();
				mSelectedIndex = position;
				mBtnType.setText(getString(R.string.micro_blog_type, mTypes[position]));

			}
		});

	}

	/**
	 * 更新弹窗位置
	 */
	public void updatePopLocation() {
		// Only a showing popup is moved, with the same offset as in showPupopType.
		if (mPopup != null && mPopup.isShowing()) {
			Rect frame = new Rect();
			mBtnType.getGlobalVisibleRect(frame);
			int[] location = new int[2];
			mBtnType.getLocationOnScreen(location);
			mPopup.showAtLocation(mBtnType, Gravity.NO_GRAVITY | Gravity.RIGHT | Gravity.TOP, 0, location[1] - ViewUtils.measureView(mPopup.getContentView()) * 2 - ((int) (frame.height() / 2)));
		}
	}

	/**
	 * The menu is built once and reused. Take photo opens the camera. Pick photo passes its own
	 * button to onClick, whose id is not R.id.camera, so it opens the picture grid after the same
	 * full check.
	 */
	void showMenuPup() {
		if (mMenu == null) {
			mMenu = new SelectPicPopupWindow(this, new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (v.getId() == R.id.btn_take_photo) {
						mMenu.dismiss();
						openCamera();
					} else if (v.getId() == R.id.btn_pick_photo) {
						mMenu.dismiss();
						EditMicroblogActivity.this.onClick(v);
					}
				}
			});
		}
		mMenu.showAtLocation(this.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * Builds one popup row per type and marks each row whose name equals the selected type, so
	 * rows sharing that name are all marked.
	 */
	List<CheckInfo> getdata() {
		List<CheckInfo> list = new ArrayList<CheckInfo>();
		for (String name : mTypes) {
			CheckInfo info = new CheckInfo();
			info.name = name;
			if (info.name.equals(mTypes[mSelectedIndex]))
				info.isChecked = true;
			list.add(info);
		}
		return list;
	}

	/**
	 * Reads the file path from the DATA column of the first row the query returns.
	 */
	private String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	class PhotoAdapter extends AbstractAdapter<String> {

		/**
		 * Starting with fewer than four entries appends the marker, so the list is never empty.
		 */
		PhotoAdapter(Context context, List<String> data) {
			super(context, data);
			if (data.size() < 4)
				data.add("-1");
		}

		/**
		 * The marker is removed first so the size counts only real paths, and a fifth item is
		 * refused with false. Otherwise the item is appended and the marker re-added while there
		 * is room, which keeps it last.
		 */
		public boolean addItem(String item) {
			this.data.remove("-1");
			if (data.size() >= 4) {
				return false;
			} else {
				add(item);
				if (data.size() < 4)
					data.add("-1");
				notifyDataSetChanged();
				return true;
			}
		}

		/**
		 * Removes only the first equal path and, like addItem, puts the marker back at the end. It
		 * does not redraw, so the caller calls notifyDataSetChanged.
		 */
		public void removeItem(String item) {
			this.data.remove("-1");
			for (int i = 0; i < data.size(); i++) {
				if (item.equals(data.get(i))) {
					data.remove(i);
					break;
				}
			}
			if (data.size() < 4)
				data.add("-1");
		}

		/**
		 * The marker rule keeps at least one entry in the list, so reading the last item always
		 * has something to read.
		 */
		public boolean isFull() {
			return !"-1".equals(this.getItem(getCount() - 1).trim());
		}

		/**
		 * Returns the number of real paths when the marker is present and 0 when the list is full.
		 */
		public int addMoreSize() {
			return "-1".equals(this.getItem(getCount() - 1).trim()) ? getCount() - 1 : 0;
		}

		/**
		 * Real paths only, passed to the picture viewer so its positions line up with the grid's.
		 */
		public String[] getArrSource() {
			ArrayList<String> _arr = new ArrayList<String>();
			for (String item : this.data) {
				if (!"-1".equals(item.trim())) {
					_arr.add(item);
				}
			}
			return _arr.toArray(new String[_arr.size()]);
		}

		@Override
		public View createView(int position, View convertView, LayoutInflater inflater) {

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_micro_pic, null);
				// The tag holds the marskhead image so it is looked up once per recycled view.
				convertView.setTag(convertView.findViewById(R.id.marskhead));
			}
			ImageView viewHead = (ImageView) convertView.getTag();
			ImageView viewCover = (ImageView) convertView.findViewById(R.id.img_head);
			// The last cell holding the marker shows the add tile, which opens the camera/picker
			// menu. Every other cell loads its bitmap and opens the picture viewer at its own
			// position.
			if (position == getCount() - 1 && (this.getItem(position)).trim().equals("-1")) {
				viewHead.setVisibility(View.GONE);
				viewCover.setVisibility(View.VISIBLE);
				viewCover.setImageResource(R.drawable.ic_add_photo);
				viewCover.setScaleType(ScaleType.CENTER_INSIDE);
				viewCover.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						showMenuPup();
					}
				});

			} else {
				viewCover.setVisibility(View.GONE);
				viewHead.setVisibility(View.VISIBLE);
				viewHead.setImageBitmap(LocalBitmapUtil.getlocalBimap(this.getItem(position)));
				viewHead.setScaleType(ScaleType.CENTER_CROP);
				viewHead.setOnClickListener(new BigPicOnClickListener(getArrSource(), position, true));
			}

			return convertView;
		}
	}

	public static class CheckInfo {
		public String name;
		public boolean isChecked;
		public long id;

	}

	/**
	 * Rows come from getdata when the popup is built, with the currently selected type checked.
	 */
	class PopupAdapter extends AbstractAdapter<CheckInfo> {

		PopupAdapter(Context context) {
			super(context, getdata());
		}

		@Override
		public View createView(int position, View convertView, LayoutInflater inflater) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_single_checked, null);
				holder.textView = (CheckedTextView) convertView.findViewById(R.id.textView);
				holder.textView.setTextColor(Color.WHITE);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			CheckInfo obj = getItem(position);
			bingItemView(obj, holder);
			return convertView;
		}

		private void bingItemView(CheckInfo obj, ViewHolder holder) {
			if (obj != null && holder != null) {
				holder.textView.setText(obj.name);
				holder.textView.setChecked(obj.isChecked);
			}
		}

		private class ViewHolder {
			CheckedTextView textView;
		}

	}

	class Popup2Adapter extends AbstractAdapter<String> {

		/**
		 * Wraps the given strings in a fixed-size list and shows each one centered.
		 */
		Popup2Adapter(Context context, String... arr) {
			super(context, Arrays.asList(arr));
		}

		@Override
		public View createView(int position, View convertView, LayoutInflater inflater) {
			if (convertView == null)
				convertView = inflater.inflate(R.layout.item_single_checked, null);
			CheckedTextView textView = (CheckedTextView) convertView.findViewById(R.id.textView);
			// An empty BitmapDrawable as the check mark draws no mark.
			textView.setCheckMarkDrawable(new BitmapDrawable());
			textView.setText(getItem(position));
			textView.setGravity(Gravity.CENTER);
			return convertView;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the cache of LocalBitmapUtil, which loaded the grid thumbnails.
		LocalBitmapUtil.clearCache();
	}

}

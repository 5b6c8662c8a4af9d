/*
 * Shows popup menus that list entries under an arrow image pointing at an anchor view, and reports
 * the tapped entry to a listener before dismissing. The string-based showPopMenu builds a new
 * popup and adapter on every call and places them at a caller-given position. The Operation-based
 * showPopMenu builds mPopMenu2 once and only swaps its list on later calls. showPopMenuDropView
 * also builds once, but into mPopMenu and mButtonItemAdapter, the same fields the string-based
 * showPopMenu replaces. If that method ran first, the drop view reuses its popup and click
 * listener.
 */
package com.calnotia.core.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.evvilio.common.utils.ViewUtils;
import com.evvilio.common.widget.AbstractAdapter;

import java.util.Arrays;
import java.util.List;

public class PopMenu {
	View root;
	PopupWindow mPopMenu;
	PopupWindow mPopMenu2;
	ButtonItemAdapter mButtonItemAdapter;
	PopItemAdapter mPopItemAdapter;
	/**
	 * Ten density-independent pixels in pixels, from the application's display density at
	 * construction, e.g. density 3 gives 30 px; used to inset the popup and the arrow.
	 */
	int dp10 = (int) (10 * IMApplication.getContext().getResources().getDisplayMetrics().density);
	
	/**
	 * One entry of the Operation-based menu; PopItemAdapter shows name as HTML, or name2 when name
	 * is empty.
	 */
	public static class Operation {
		public int op;
		public String name;
		public Spannable name2; 
	}

	public PopMenu(View v) {
		root = v;
	}
	
	public Context getContext(){
		return root.getContext();
	}
	
	/**
	 * Every call replaces mPopMenu and mButtonItemAdapter, so only the most recently shown string
	 * menu can be dismissed through mPopMenu.
	 */
	public void showPopMenu(int gravity, int x, int y, final OnPopMenuItemClickListener listener, String... arr) {

		DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();

		int defaultPopMenuWidth = (int) (displayMetrics.widthPixels * 0.4);

		View view = View.inflate(getContext(), R.layout.menu_pop, null);
		
		view.findViewById(R.id.img_arrow).setVisibility(View.VISIBLE);
		
		ListView listView = (ListView) view.findViewById(R.id.lv_list);
		listView.setBackgroundResource(R.drawable.ic_pop_menu_bg);

		mButtonItemAdapter = new ButtonItemAdapter(getContext(),Arrays.asList(arr));

		mButtonItemAdapter.setHideChecked(true);

		// The width is measured before setmPopMenuWidth runs, so the sample row has no minimum
		// width and reflects only the first entry's text and padding; e.g. a 120 px row gives a
		// 240 px popup for all entries.
		View temp = mButtonItemAdapter.getView(0, null, null);
		ViewUtils.measureView(temp);
		int mPopMenuWidth = temp.getMeasuredWidth() * 2;
		mButtonItemAdapter.setmPopMenuWidth(mPopMenuWidth);

		listView.setAdapter(mButtonItemAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The listener may be null; the popup is dismissed either way.
				if (listener != null)
					listener.onClick(mButtonItemAdapter.getItem(position));
				mPopMenu.dismiss();
			}
		});
		
		
		
		final ImageView imgArrow = (ImageView) view.findViewById(R.id.img_arrow);
		
		 // The arrow's width is 0 until layout, so the margin is computed in a one-shot global
		 // layout callback that removes itself on its first run.
		 imgArrow.getViewTreeObserver().addOnGlobalLayoutListener(new 
			   ViewTreeObserver.OnGlobalLayoutListener() { 
			  @Override 
			  public void onGlobalLayout() { 
				  imgArrow.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
				  LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imgArrow.getLayoutParams();
				  
				  DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
				  int screenWidth = dm.widthPixels;
				  int[] location = new int[2];
				  root.getLocationOnScreen(location);
				  
				  // place the arrow under the horizontal center of the anchor view
				  int marginRight = screenWidth - (location[0] + root.getWidth()/2 + imgArrow.getWidth()/2)  - dp10;
				  lp.setMargins(0, 0, marginRight, 0);
				  imgArrow.setLayoutParams(lp);
			  }
		});
		
		listView.setDividerHeight(0);
		mPopMenu = new PopupWindow(view, mPopMenuWidth, LayoutParams.WRAP_CONTENT);
		mPopMenu.setFocusable(true);
		mPopMenu.setOutsideTouchable(true);
		// PopupWindow needs a background drawable for outside touches and the back key to dismiss
		// it on older Android versions, so an empty one is set.
		mPopMenu.setBackgroundDrawable(new BitmapDrawable());
		mPopMenu.update();
		mPopMenu.getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

		
		// The menu opens at the caller's gravity, x and y, kept dp10 in from the edge that x is
		// measured from (the arrow's margin assumes it) and dp10*2 below y.
		mPopMenu.showAtLocation(root, gravity, x + dp10, y + dp10*2);

	}

	/**
	 * Only the first call builds the popup, so its listener2, its width and the _view used by the
	 * arrow callback stay fixed for later calls; later calls change only the list and the show
	 * position.
	 */
	public void showPopMenu(View _view, final OnPopMenuItemClickListener2 listener2, List<PopMenu.Operation> mButtonItemList) {
		

		
		if(mPopMenu2 == null){
			// Width is 40% of the screen, e.g. 432 px on a 1080 px screen, rather than measured
			// from the entries.
			final int mPopMenuWidth = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.4);

			View view = View.inflate(getContext(), R.layout.menu_pop, null);
			
			ListView listView = (ListView) view.findViewById(R.id.lv_list);
			listView.setBackgroundResource(R.drawable.ic_pop_menu_bg);

			mPopItemAdapter = new PopItemAdapter(getContext(),mButtonItemList);
			mPopItemAdapter.setmPopMenuWidth(mPopMenuWidth);
			
			listView.setAdapter(mPopItemAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// listener2 is not null-checked, so a non-null listener is required.
					listener2.onClick(mPopItemAdapter.getItem(position));
					mPopMenu2.dismiss();
				}
			});
			

			final ImageView imgArrow = (ImageView) view.findViewById(R.id.img_arrow);
			
			 imgArrow.getViewTreeObserver().addOnGlobalLayoutListener(new 
				   ViewTreeObserver.OnGlobalLayoutListener() { 
				  @Override 
				  public void onGlobalLayout() { 
					  imgArrow.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
					  LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imgArrow.getLayoutParams();
					  
					  DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
					  int screenWidth = dm.widthPixels;
					  int[] location = new int[2];
					  _view.getLocationOnScreen(location);
					  
					  int marginRight = screenWidth - (location[0] + _view.getWidth()/2 + imgArrow.getWidth()/2)  - dp10;
					  lp.setMargins(0, 0, marginRight, 0);
					  imgArrow.setLayoutParams(lp);
				  }
			});
			
			mPopMenu2 = new PopupWindow(view, mPopMenuWidth, LayoutParams.WRAP_CONTENT);
			mPopMenu2.setFocusable(true);
			mPopMenu2.setOutsideTouchable(true);
			mPopMenu2.setBackgroundDrawable(new BitmapDrawable());
			mPopMenu2.update();
			mPopMenu2.getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		}
		

		// Runs on every call, including the first, so the rows always show the list passed to this
		// call.
		if(mPopItemAdapter!=null)
		mPopItemAdapter.setList(mButtonItemList);
		Rect rect = new Rect();
		_view.getHitRect(rect);
		
		// rect.bottom is _view's bottom edge in its parent's coordinates; e.g. bottom 150 with
		// dp10 30 places the popup at y 210, 30 px in from the right edge.
		mPopMenu2.showAtLocation(_view, Gravity.TOP | Gravity.RIGHT, dp10, rect.bottom + dp10*2);
		
		
	}

	/**
	 * The entries, listener and width come from the first call only, because the popup is built
	 * once; the dismiss listener is replaced on every call.
	 */
	public void showPopMenuDropView(final OnPopMenuItemClickListener listener, PopupWindow.OnDismissListener onDismissListener, String... arr) {

		if (mPopMenu == null) {

			DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();

			int defaultPopMenuWidth = (int) (displayMetrics.widthPixels * 0.4);

			View view = View.inflate(getContext(), R.layout.menu_pop, null);
			view.findViewById(R.id.img_arrow).setVisibility(View.VISIBLE);
			ListView listView = (ListView) view.findViewById(R.id.lv_list);
			// Single choice mode pairs with the adapter's selected position, which is drawn white.
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);


			listView.setBackgroundResource(R.drawable.ic_pop_menu_bg);

			mButtonItemAdapter = new ButtonItemAdapter(getContext(),Arrays.asList(arr));
			mButtonItemAdapter.setHideChecked(true);

			View temp = mButtonItemAdapter.getView(0, null, null);
			ViewUtils.measureView(temp);
			int mPopMenuWidth = temp.getMeasuredWidth() * 2;
			mButtonItemAdapter.setmPopMenuWidth(mPopMenuWidth);

			// Switched off only after measuring, so rows use the grey/white colour selector and
			// the selected row stands out in white.
			mButtonItemAdapter.setHideChecked(false);

			listView.setAdapter(mButtonItemAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (listener != null)
						listener.onClick(mButtonItemAdapter.getItem(position));
					// Stored after the listener runs and redraws the list, so the tapped row is
					// shown white the next time the popup opens.
					mButtonItemAdapter.setSelectedPosition(position);
					mPopMenu.dismiss();
				}
			});
			listView.setDividerHeight(0);
			mPopMenu = new PopupWindow(view, mPopMenuWidth, LayoutParams.WRAP_CONTENT);
			mPopMenu.setFocusable(true);
			mPopMenu.setOutsideTouchable(true);
			mPopMenu.setBackgroundDrawable(new BitmapDrawable());
		}
		mPopMenu.update();
		Rect rect = new Rect();
		root.getHitRect(rect);

		// Drops below root, shifted left by a quarter of root's width, e.g. 50 px for a 200 px
		// wide anchor.
		mPopMenu.showAsDropDown(root, -rect.width() / 4, 0);
		// Set after showing, so it replaces any dismiss listener given by an earlier call.
		mPopMenu.setOnDismissListener(onDismissListener);

	}

	/**
	 * Shows each string as a centred white TextView; a new row view is built for every position.
	 */
	public class ButtonItemAdapter extends AbstractAdapter<String> {

		public ButtonItemAdapter(Context context, List<String> data) {
			super(context, data);
		}

		int mPopMenuWidth;

		public void setmPopMenuWidth(int mPopMenuWidth) {
			this.mPopMenuWidth = mPopMenuWidth;
		}

		boolean hideChecked = true;

		public void setHideChecked(boolean checked) {
			this.hideChecked = checked;
		}

		/**
		 * Starts at 0, so the first row counts as selected until another is tapped.
		 */
		int selectedIndex = 0;

		public void setSelectedPosition(int index) {
			selectedIndex = index;
			this.notifyDataSetChanged();
		}

		@Override
		public View createView(int position, View convertView, LayoutInflater inflater) {
			// a new view is always created; convertView is not reused
			TextView v = null;
			if (v == null) {
				v = new TextView(inflater.getContext());
				v.setGravity(Gravity.CENTER);
				v.setTextSize(16);
				int dp = PopMenu.this.getContext().getResources().getDimensionPixelSize(R.dimen.space_10_dp);

				v.setPadding(dp, dp, dp, dp);
				// Stretches rows to the popup width; it is still 0 when showPopMenu measures its
				// sample row.
				v.setMinimumWidth(mPopMenuWidth);
				v.setTextColor(Color.WHITE);
				if (!hideChecked) {
					ColorStateList colorStateList = inflater.getContext().getResources().getColorStateList(R.drawable.selector_textcolor_grey3_white);
					v.setTextColor(colorStateList);
				}
			}
			// With hideChecked true every row stays white from the setup above; with it false,
			// unselected rows get the selector and the selected row is forced to white.
			if (selectedIndex == position) {
				v.setTextColor(Color.WHITE);
			} else if (!hideChecked) {
				ColorStateList colorStateList = inflater.getContext().getResources().getColorStateList(R.drawable.selector_textcolor_grey3_white);
				v.setTextColor(colorStateList);
			}

			v.setText(getItem(position));
			return v;
		}

	}

	/**
	 * Shows Operation entries from the item_may_know_filter layout, reusing convertView and
	 * caching its TextView in a ViewHolder tag.
	 */
	public class PopItemAdapter extends AbstractAdapter<Operation> {

		public PopItemAdapter(Context context, List<Operation> data) {
			super(context, data);
		}

		int mPopMenuWidth;

		public void setmPopMenuWidth(int mPopMenuWidth) {
			this.mPopMenuWidth = mPopMenuWidth;
		}


		@Override
		public View createView(int position, View convertView, LayoutInflater inflater) {
			ViewHolder holder = null;
			View view = convertView;
			if(view==null){
				view = mInflater.inflate(R.layout.item_may_know_filter, null);
				// Applied only when a row is first inflated; recycled rows keep the width they
				// were created with.
				view.setMinimumWidth(mPopMenuWidth);
				holder = new ViewHolder();
				holder.textView = (TextView) view.findViewById(R.id.tv_text);
				holder.textView.setGravity(Gravity.CENTER);
				view.setTag(holder);
			}else{
				holder = (ViewHolder) view.getTag();
			}
			
			Operation op = getItem(position);
			// A non-empty name is parsed as HTML; otherwise the spannable name2 is shown as it is.
			if(TextUtils.isEmpty(op.name)){
				holder.textView.setText(op.name2);
			}else{
				holder.textView.setText(Html.fromHtml(op.name));
			}
			// Lets long entries wrap onto several lines instead of being cut off.
			holder.textView.setSingleLine(false);
			return view;
		}
		private class ViewHolder{
			TextView textView;
		}
	}


	public interface OnPopMenuItemClickListener {
		void onClick(String name);
	}

	public interface OnPopMenuItemClickListener2 {
		void onClick(Operation op);
	}
}

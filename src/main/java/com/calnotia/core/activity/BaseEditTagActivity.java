/*
 * Builds a tag-editing screen with two grids: an upper one holding the chosen tags behind an Add
 * entry, and a lower one of checkable suggested tags. Subclasses supply the title, the starting
 * tags for each grid and the commit step, which the title bar's confirm button calls with the
 * upper adapter. Checking a suggestion adds its tag to the upper grid, and unchecking removes it.
 * Deleting a tag from the upper grid also unchecks the matching suggestion, so both grids match
 * Tag objects by their text. The limit from getDefautSelectSize caps how many tags the upper grid
 * may hold.
 */
package com.calnotia.core.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnotia.core.R;
import com.evvilio.common.utils.ToastUtil;
import com.evvilio.common.widget.AbstractAdapter;
import com.evvilio.common.widget.MyGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseEditTagActivity extends BaseActivity
{
	
	private static final String TAG = BaseEditTagActivity.class.getSimpleName();
	/**
	 * Tags typed into the add dialog are trimmed and then must have at least MIN_LENGTH
	 * characters, while MAX_LENGTH is set as the dialog's input length filter, so a longer entry
	 * cannot be typed at all.
	 */
	private static final int MIN_LENGTH = 2;
	private static final int MAX_LENGTH = 6;
	
	public static final String KEY_TAGS = "tags";
	
	/**
	 * Upper grid adapter, whose position 0 holds the Add entry placed there by initAddGridView, so
	 * its real tag count is getCount() - 1.
	 */
	private AddGridAdapter mAddAdapter;
	/**
	 * Lower grid adapter, left null when getTagList returns null, which is why the code that uses
	 * it checks it first.
	 */
	private DefaultGridAdapter mDefAdapter;
	
	/**
	 * Passes the upper adapter to commit as it is, so the Add entry at position 0 is the first
	 * item subclasses see in it.
	 */
	private View.OnClickListener mOnRightClickLisenter = new View.OnClickListener()
	{
		@Override
		public void onClick(View arg0)
		{
			updateUserAction("确认");
			commit(mAddAdapter);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_edit_tag);
		
		setPageTitle(getPageTitleId());
		
		setRightButton(mOnRightClickLisenter, R.string.confirm);
		
		final TextView textAdd = (TextView)findViewById(R.id.textAdd);
		textAdd.setText(getTextAddId());
		final TextView textDef = (TextView)findViewById(R.id.textDef);
		textDef.setText(getTextDefaultId());
		
		// The upper grid is built first because the lower grid's checkbox listeners add to and
		// remove from mAddAdapter, and binding can fire them through setChecked.
		initAddGridView();
		initDefaultGridView();
	}

	private void initAddGridView()
	{
		// The Add entry goes in first so it sits at position 0, where AddGridAdapter gives it the
		// add icon and the click that opens the input dialog; the default tags follow from
		// position 1.
		final List<Tag> list = new ArrayList<Tag>();
		Tag tag = new Tag();
		tag.text = getString(R.string.add);
		list.add(tag);
		
		final List<String> tempList = getDefaultTagList();
		if(tempList != null)
		{
			for(String str : tempList)
			{
				Tag t = new Tag();
				t.text = str;
				
				list.add(t);
			}
		}
		
		mAddAdapter = new AddGridAdapter(this, list);
		final MyGridView gridView = (MyGridView)findViewById(R.id.gridViewAdd);
		gridView.setHaveScrollbar(false);
		gridView.setAdapter(mAddAdapter);
	}
	
	/**
	 * When getTagList returns null, no adapter is set and mDefAdapter stays null.
	 */
	protected void initDefaultGridView()
	{
		final List<Tag> list = new ArrayList<Tag>();
		final List<String> tags = getTagList();
		
		if(tags != null)
		{
			for(String str : tags)
			{
				Tag tag = new Tag();
				tag.text = str;
				
				list.add(tag);
			}
			
			mDefAdapter = new DefaultGridAdapter(this, list);
			final MyGridView gridView = (MyGridView)findViewById(R.id.gridViewDefault);
			gridView.setHaveScrollbar(false);
			gridView.setAdapter(mDefAdapter);
		}
	}
	
	protected int getTextAddId()
	{
		return R.string.prj_tag;
	}
	
	protected int getTextDefaultId()
	{
		return R.string.tag_interest;
	}
	
	/**
	 * 设置默认选择的标签数量，默认0表示无限制
	 * @return
	 */
	protected int getDefautSelectSize()
	{
		return 0;
	}
	
	protected abstract String getPageTitleId();

	protected abstract List<String> getTagList();
	
	protected abstract List<String> getDefaultTagList();
	
	protected abstract void commit(AddGridAdapter tagAdapter);

	private class DefaultGridAdapter extends AbstractAdapter<Tag>
	{
		/**
		 * Checked state for each list position, all false at first; binding restores every
		 * checkbox from this map because recycled views keep the previous item's state.
		 */
		private final Map<Integer, Boolean> checkedStatesMap = new HashMap<Integer, Boolean>();

		@SuppressLint("UseSparseArrays")
		public DefaultGridAdapter(final Context context, final List<Tag> data)
		{
			super(context, data);
			
			for(int i = 0; i < data.size(); i++)
			{
				checkedStatesMap.put(i, false);
			}
		}
		
		@Override
		public View createView(final int position, View convertView, final LayoutInflater inflater)
		{
			ViewHolder holder = null;
			
			if(convertView == null)
			{
				holder = new ViewHolder();

				convertView = inflater.inflate(R.layout.item_tag_def, null);
				holder.checkBox = (CheckBox)convertView.findViewById(R.id.checkBox);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			
			initItemView(holder, position);
			
			return convertView;
		}
		
		private void initItemView(final ViewHolder holder, final int position)
		{
			if(holder != null)
			{
				final Tag tag = (Tag)getItem(position);
				
				if(tag != null)
				{
					holder.checkBox.setText(tag.text);
					// A new listener is attached on every bind, so it captures this item's
					// position and tag.
					holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
					{
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
						{
							checkedStatesMap.put(position, isChecked);
							
							if(!isChecked)
							{//取消选择
								mAddAdapter.remove(tag);
							}
							else
							{//添加
								if(getDefautSelectSize() == 0)
								{
									final List<Tag> temp = mAddAdapter.getList();
									// List.contains uses Tag.equals, so a tag whose text is
									// already in the upper grid is not added twice.
									if(temp != null && !temp.contains(tag))
									{
										mAddAdapter.add(tag);
									}
								}
								else
								{
									// Limit check, for example with a limit of 3: an upper grid of
									// Add plus 3 tags gives 4 - 1 = 3, which is not below 3, so
									// the toast shows and the box is unchecked again.
									if(getDefautSelectSize() == 0 ||
											(mAddAdapter.getCount() - 1) < getDefautSelectSize())
									{
										final List<Tag> temp = mAddAdapter.getList();
										if(temp != null && !temp.contains(tag))
										{
											mAddAdapter.add(tag);
										}
									}
									else
									{
										ToastUtil.show(BaseEditTagActivity.this, "最多只能选择" + getDefautSelectSize() + "个!");
										
										// setChecked(false) calls this listener again with
										// isChecked false, which runs the unchecking branch before
										// this call stores false and returns.
										buttonView.setChecked(false);
										
										checkedStatesMap.put(position, false);
										
										return;
									}
								}
							}
							
						}
					});
					// The listener is attached before this call, so when a recycled box's state
					// differs from the stored one, the new listener runs for this tag and brings
					// the upper grid in line.
					holder.checkBox.setChecked(checkedStatesMap.get(position));
				}
			}
		}
		
		/**
		 * Finds the position with indexOf, which matches on tag text, then stores the state and
		 * redraws so that the bound checkbox follows it.
		 */
		public void setCheckedState(Tag tag, boolean isChecked)
		{
			if(tag != null && mDefAdapter != null)
			{
				List<Tag> list = mDefAdapter.getList();
				if(list != null)
				{
					int position = list.indexOf(tag);
					
					checkedStatesMap.put(position, isChecked);
					
					notifyDataSetChanged();
				}
			}
		}
		
		private boolean isCheckedMax()
		{
			int count = 0;
			for(Map.Entry<Integer, Boolean> entry : checkedStatesMap.entrySet())
			{
				if(entry != null)
				{
					if(entry.getValue())
					{
						count++;
					}
				}
			}
			
			return (count > getDefautSelectSize());
		}

		private class ViewHolder
		{
			CheckBox checkBox;
		}
	}

	public class AddGridAdapter extends AbstractAdapter<Tag>
	{

		public AddGridAdapter(final Context context, final List<Tag> data)
		{
			super(context, data);
		}
		
		@Override
		public View createView(final int position, View convertView, final LayoutInflater inflater)
		{
			ViewHolder holder = null;
			
			if(convertView == null)
			{
				holder = new ViewHolder();

				convertView = inflater.inflate(R.layout.item_tag, null);
				holder.textTag = (TextView)convertView.findViewById(R.id.textTag);
				holder.btnDelete = (ImageView)convertView.findViewById(R.id.btnDelete);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			
			initItemView(holder, position);
			
			return convertView;
		}
		
		private void initItemView(final ViewHolder holder, final int position)
		{
			if(holder != null)
			{
				final Tag tag = (Tag)getItem(position);
				
				if(tag != null)
				{
					holder.textTag.setText(tag.text);
					
					// Only position 0 acts as the Add entry. Its click checks the limit before
					// opening the dialog: with a limit of 2, Add plus 1 tag gives 2 - 1 = 1, which
					// is below 2, so the dialog opens.
					if(position == 0)
					{
						holder.btnDelete.setVisibility(View.GONE);
						
						//修改文字左边的图标
						final Drawable leftDrawable = getResources().getDrawable(R.drawable.btn_chat_add);
						holder.textTag.setCompoundDrawables(leftDrawable, null, null, null);
						holder.textTag.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View arg0)
							{
								if(getDefautSelectSize() == 0)
								{
									showAddTagDialog();
								}
								else
								{
									if(mAddAdapter != null && (mAddAdapter.getCount() - 1) < getDefautSelectSize())
									{
										showAddTagDialog();
									}
									else
									{
										ToastUtil.show(BaseEditTagActivity.this, "最多只能选择" + getDefautSelectSize() + "个!");
									}
								}
							}
						});
					}
					else
					{
						// Clears any Add click left on a recycled view that was bound at position
						// 0 before.
						holder.textTag.setOnClickListener(null);
						holder.btnDelete.setVisibility(View.VISIBLE);
					}
					
					// Set on every item, but the button is visible only at positions other than 0.
					holder.btnDelete.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View arg0)
						{
							Log.i(TAG, "删除'" + tag.text + "'标签......");
							remove(tag);
							
							// Also unchecks the matching suggestion so that it can be checked
							// again.
							if(mDefAdapter != null)
							{
								//从默认表里面删除
								mDefAdapter.setCheckedState(tag, false);
							}
						}
					});
				}
			}
		}
		
		private void showAddTagDialog()
		{
			final EditText editText = new EditText(BaseEditTagActivity.this);
			final InputFilter[] filters = {new InputFilter.LengthFilter(MAX_LENGTH)};
			editText.setFilters(filters);
			editText.setHint(R.string.tag_edit_hint);
			editText.setMinLines(1);
			new AlertDialog.Builder(BaseEditTagActivity.this)
				.setTitle(R.string.dialog_tag_add_title)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setView(editText)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Empty text closes the dialog, fewer than MIN_LENGTH characters shows a
						// hint with MIN_LENGTH filled in, and anything else becomes a new Tag
						// added to the upper grid.
						String content = editText.getText().toString().trim();
						if(TextUtils.isEmpty(content))
						{
							dialog.dismiss();
						}
						else if(content.length() < MIN_LENGTH)
						{
							String desc = getString(R.string.min_length_tips);
							desc = String.format(desc, MIN_LENGTH);
							ToastUtil.show(BaseEditTagActivity.this, desc);
						}
						else
						{
							final Tag tag = new Tag();
							tag.text = content;
							
							if(mAddAdapter != null)
							{
								mAddAdapter.add(tag);
							}
						}
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				})
				.show();
		}

		private class ViewHolder
		{
			TextView textTag;
			ImageView btnDelete;
		}
	}

	/**
	 * Shared by both grids; equals compares only the text, which lets contains and indexOf match
	 * Tag objects created separately for the same word.
	 */
	public class Tag
	{
		public String text;
		
		protected Tag()
		{}
		
		@Override
		public boolean equals(Object o) 
		{
			boolean flag = true;
			
			if(!(o instanceof Tag))
			{
				flag = false;
			}
			else
			{
				//比较2个对象内容是否相等
				Tag obj = (Tag)o;
				flag = text.equals(obj.text);
			}
			
			return flag;
		}
	
	}
}

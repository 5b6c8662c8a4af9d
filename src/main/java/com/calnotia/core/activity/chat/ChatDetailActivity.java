/*
 * Displays one chat conversation and sends text and image messages in it. Messages come from the
 * local database through MessageDao and are held by a MessageInfoAdapter. While the screen is
 * resumed, a Timer ticks every SYNC_PERIOD_TIMES ms and posts work to mHandler. Each tick appends
 * newly received rows, fails outgoing text that has waited past the HTTP timeout, and refreshes
 * read marks. Each outgoing message is written locally first and keyed by localMsgId, an MD5 of
 * its text and send second. A JsonPmSave "pm.save_pm" request then updates that row's status and
 * server id. A chat opens either by chat id or by a peer's user id alone; in the second case the
 * first successful reply creates the local ChatInfo and sets mChatId.
 */
package com.calnotia.core.activity.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;
import com.calnotia.core.IMApplication;
import com.calnotia.core.IMHandler;
import com.calnotia.core.R;
import com.calnotia.core.SyncThread;
import com.calnotia.core.activity.HomeActivity;
import com.calnotia.core.activity.ImageSelectActivity;
import com.calnotia.core.activity.ProjectModule.ProjectPageActivity;
import com.calnotia.core.activity.ThumbnailActivity;
import com.calnotia.core.activity.user.UserPageActivity;
import com.calnotia.core.adapter.SmileyPagerAdapter;
import com.calnotia.core.common.FilesCommon;
import com.calnotia.core.common.Smiley;
import com.calnotia.core.db.dao.ChatDao;
import com.calnotia.core.db.dao.MessageDao;
import com.calnotia.core.db.dao.UserDao;
import com.calnotia.core.db.model.ChatInfo;
import com.calnotia.core.db.model.MessageInfo;
import com.calnotia.core.db.model.UserInfo;
import com.calnotia.core.fragment.SmileyFragment;
import com.calnotia.core.http.ILocalHandler;
import com.calnotia.core.http.IMAsyncHttpClient;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonChatRead;
import com.calnotia.core.http.json.JsonHeTJ;
import com.calnotia.core.http.json.JsonNormalGet;
import com.calnotia.core.http.json.JsonPmSave;
import com.calnotia.core.model.BaseResponse;
import com.calnotia.core.model.ImageInfo;
import com.calnotia.core.utils.DBUtils;
import com.calnotia.core.utils.SmileyUtils;
import com.calnotia.core.utils.ViewUtils;
import com.calnotia.core.widget.MaskImage;
import com.calnotia.core.widget.NoticeDialogFragment;
import com.calnotia.core.widget.UserProfileClickListener;
import com.loopj.android.http.RequestParams;
import com.evvilio.common.utils.DateUtils;
import com.evvilio.common.utils.DigitalUtils;
import com.evvilio.common.utils.ImageUtils;
import com.evvilio.common.utils.InputMethodUtils;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.MD5Util;
import com.evvilio.common.utils.NetUtils;
import com.evvilio.common.utils.ResourceUtils;
import com.evvilio.common.utils.SDCardUtils;
import com.evvilio.common.utils.ToastUtil;
import com.evvilio.common.viewpagerindicator.CirclePageIndicator;
import com.evvilio.common.widget.AbstractAdapter;
import com.evvilio.common.widget.WrapContentHeightViewPager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

/**
 * Inherits openGallery, openCamera, mFileUri and the getImagePrefix/getCrop hooks from
 * ImageSelectActivity. onActivityResult treats request code 10 as a camera shot saved to mFileUri
 * and 11 as a gallery pick. As the OnRefreshListener, a pull on the swipe layout loads the next
 * older page.
 */
public class ChatDetailActivity extends ImageSelectActivity implements
		SwipeRefreshLayout.OnRefreshListener {

	private static final String TAG = ChatDetailActivity.class.getSimpleName();

	/**
	 * Returned by getImagePrefix for image files the parent class creates.
	 */
	private static final String IMG_PREFIX_PIC = "pic";
	/**
	 * Intent extra for an existing chat; a missing extra reads as 0, meaning no chat yet.
	 */
	public static final String KEY_CHAT_ID = "chatId";
	/**
	 * Intent extra for the peer's user id. With no chat id, it marks a single chat that the server
	 * has not created yet.
	 */
	public static final String KEY_USER_ID = "userId";
	private static final int REQUEST_CODE_EDIT = 10011;
	private static final int REQUEST_CODE_THUMBNAIL = 10021;
	/**
	 * Poll period in milliseconds; startTask schedules with no initial delay, so the first tick
	 * runs at once.
	 */
	private static final int SYNC_PERIOD_TIMES = 2000;

	private SwipeRefreshLayout mSwipeRefreshLayout;
	private ListView mListView;
	private MessageInfoAdapter mAdapter;
	/**
	 * Rows per database page, used both for the first load (offset 0) and for each older page in
	 * GetDataTask.
	 */
	private static final int PAGE_SIZE = 20;

	/**
	 * Screen-open time in seconds. checkCurrentTimes compares message dateLines against it, so the
	 * resend option appears only for messages dated after this screen opened.
	 */
	private long mStartTimes;
	/**
	 * Stays 0 for a chat not yet created; update2DB assigns the server's chat id after the first
	 * successful send to a new peer.
	 */
	protected long mChatId;
	/**
	 * Peer id from the intent. For a single chat opened by chat id, onCreate fills it from the
	 * chat's usersId.
	 */
	private long mUserId;
	/**
	 * The timer task posts through this handler, so list and adapter work runs on the handler's
	 * thread and not on the Timer thread.
	 */
	private IMHandler<ChatDetailActivity> mHandler = new IMHandler<ChatDetailActivity>(
			this);

	/**
	 * loadAndRefresh and GetDataTask's background query synchronize on this object so the two
	 * never query and update the list at the same moment.
	 */
	private Object mLock = new Object();
	private MessageDao mMessageDao;
	/**
	 * Created by startTask and cancelled and nulled by stopTask. A cancelled java.util.Timer
	 * cannot accept new tasks, so each resume needs a fresh one.
	 */
	private Timer mTimer;

	/**
	 * Attachment panel holding the photo and camera entries; the smiley button, the add button,
	 * focus changes, back and touches hide it.
	 */
	private LinearLayout mLlPanel;
	/**
	 * Container for the smiley pager. Showing it hides the attachment panel and the keyboard.
	 */
	private LinearLayout mLlViewPager;

	private ImageView mImgVoice;
	private ImageView mImgSmiley;
	private EditText mEditText;
	private TextView mTvAdd;
	private TextView mTvPhoto;
	private TextView mTvCamera;
	private WrapContentHeightViewPager mViewPager;
	private Dialog mImgDialog;

	/**
	 * Maps a smiley resource name to the bracketed text inserted into the editor and sent as
	 * message content.
	 */
	private Map<String, String> mSmileyMap = Smiley.getSmileyMap();
	/**
	 * Outgoing text messages still waiting for a reply, keyed by localMsgId. Entries leave on a
	 * successful reply, on an HTTP failure, or when the poll finds them older than the connection
	 * timeout.
	 */
	private Map<String, MessageInfo> mMsgMap = new HashMap<String, MessageInfo>();
	/**
	 * True only when the screen opened with a peer id and no chat id. update2DB clears it once the
	 * reply carries the new ChatInfo.
	 */
	private boolean isCreateSingleChat;
	protected UserDao mUserDao;

	private CirclePageIndicator mIndicator;
	/**
	 * Receives the JSON that JsonNormalGet hands to its local handler and fills the event card
	 * (logo, title, click to the project page) from it. Nothing happens when the string is empty
	 * or does not parse.
	 */
	ILocalHandler mProjectLocalHander = new ILocalHandler() {

		@Override
		public void onSuccessed(String json) {
			if (!TextUtils.isEmpty(json)) {
				final ProjectPageActivity.ProjectPageResponse data = JsonUtils.string2Obj(json,
						ProjectPageActivity.ProjectPageResponse.class);
				if (data != null) {
					findViewById(R.id.eventCard).setVisibility(View.VISIBLE);
					IMApplication.loadImage(data.project.logo, (ImageView)findViewById(R.id.eventCard).findViewById(R.id.logo));
					((TextView)findViewById(R.id.eventCard).findViewById(R.id.title)).setText(data.project.title);
					findViewById(R.id.eventCard).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// This path checks project for null before opening the page; the HTTP
							// handler below does not.
							if (data.project!=null) {
								startActivity(new Intent(v.getContext(), ProjectPageActivity.class).
										putExtra("projectId", data.project.projectId));
							}
						}
					});
				}
			}
		}
	};
	/**
	 * Fills the same event card from the network reply, but only when it parses and its code is
	 * 200. compareJson is called with the raw reply before the views are touched.
	 */
	IMJsonHttpHandler mProjectHttpHandler = new IMJsonHttpHandler() {

		@Override
		public void onSuccess(String json) {
			super.onSuccess(json);
			final ProjectPageActivity.ProjectPageResponse data = JsonUtils.string2Obj(json,
					ProjectPageActivity.ProjectPageResponse.class);
			if (data!=null && data.code==200) {
				compareJson(json);
				findViewById(R.id.eventCard).setVisibility(View.VISIBLE);
				IMApplication.loadImage(data.project.logo, (ImageView)findViewById(R.id.eventCard).findViewById(R.id.logo));
				((TextView)findViewById(R.id.eventCard).findViewById(R.id.title)).setText(data.project.title);
				findViewById(R.id.eventCard).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						startActivity(new Intent(v.getContext(), ProjectPageActivity.class).
								putExtra("projectId", data.project.projectId));
					}
				});
			}
		}

		@Override
		public void onFailure(int statusCode, String json) {
			super.onFailure(statusCode, json);
		}
	};
	/**
	 * Chat row cached by isSingleChat the first time it runs with no peer id. showHePop reads
	 * chatId and toUserId from it and falls back to mUserId while it is null.
	 */
	ChatInfo info = null;

	/**
	 * onSelected appends the smiley's bracket text wrapped in an ImageSpan sized to one editor
	 * line. The editor shows an image, but getText() still yields the bracket text that commit
	 * sends.
	 */
	private SmileyFragment.SmileyOnItemClickLisenter mSmileyOnItemClickLisenter = new SmileyFragment.SmileyOnItemClickLisenter() {

		@Override
		public void onSelected(String name) {

			int imgId = ResourceUtils.getImgResourceId(name,
					ChatDetailActivity.this);
			Drawable drawable = getResources().getDrawable(imgId);
			drawable.setBounds(0, 0, mEditText.getLineHeight(),
					mEditText.getLineHeight());

			ImageSpan imgSpan = new ImageSpan(drawable);
			String smileyName = mSmileyMap.get(name);
			int length = smileyName.length();
			SpannableString spannableString = new SpannableString(smileyName);
			spannableString.setSpan(imgSpan, 0, length,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			mEditText.append(spannableString);
		}

		@Override
		public void onDelete() {
			// onDelete removes the last "[...]" run in the text, wherever it sits. For
			// "hi[smile]", start is 2 and end is 9, leaving "hi". For "a[x]b" it removes "[x]",
			// leaving "ab". Nothing is removed when there is no "[" before a "]".
			String content = mEditText.getText().toString().trim();
			if (!TextUtils.isEmpty(content)) {
				int startIndex = content.lastIndexOf("[");
				int endIndex = content.lastIndexOf("]") + 1;
				if (startIndex >= 0 && endIndex > startIndex) {
					mEditText.getText().delete(startIndex, endIndex);
				}
			}
		}
	};
	/**
	 * Labels for the long-press menu. MessageLongClickLisenter treats index 0 as copy, 1 as delete
	 * and 2 as resend.
	 */
	private String[] mOperations;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		// The title's right image opens EditChatActivity; its result comes back under
		// REQUEST_CODE_EDIT.
		setRightImage(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						updateUserAction("编辑");
						enterEditChatActivity();
					}
				}, R.drawable.ic_publish_need);
		
		
		mStartTimes = System.currentTimeMillis() / 1000;

		mLlPanel = (LinearLayout) findViewById(R.id.ll_panel);
		mLlViewPager = (LinearLayout) findViewById(R.id.ll_viewpager);
		mImgVoice = (ImageView) findViewById(R.id.img_voice);
		mTvAdd = (TextView) findViewById(R.id.img_add);
		mImgSmiley = (ImageView) findViewById(R.id.img_smiley);
		mEditText = (EditText) findViewById(R.id.editText);
		mTvPhoto = (TextView) findViewById(R.id.tv_photo);
		mTvCamera = (TextView) findViewById(R.id.tv_camera);

		mViewPager = (WrapContentHeightViewPager) findViewById(R.id.pager);
		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);

		// Toggles between the keyboard and the smiley pager. Opening the pager dismisses the
		// keyboard and shows the pager 300 ms later, giving the keyboard time to close before the
		// pager takes its place. Closing the pager brings the keyboard back and restores the
		// smiley icon.
		mImgSmiley.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mLlPanel.getVisibility() == View.VISIBLE) {
					mLlPanel.setVisibility(View.GONE);
				}
				if (mLlViewPager.getVisibility() == View.VISIBLE) {
					mLlViewPager.setVisibility(View.GONE);
					InputMethodUtils.autoShow(mEditText);
					mImgSmiley.setImageResource(R.drawable.btn_chat_smiley);
				} else {
					mImgSmiley
							.setImageResource(R.drawable.ic_chat_keyboard);
					InputMethodUtils.autoDismiss(mEditText);
					IMApplication.AppHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							mLlViewPager.setVisibility(View.VISIBLE);
						}
					}, 300);
				}
			}
		});
		mTvAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				commit();
			}
		});
		// While the editor is empty, the add button toggles the attachment panel. afterTextChanged
		// below replaces this listener with send or toggle whenever the text changes.
		mTvAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mLlViewPager.getVisibility() == View.VISIBLE) {
					mLlViewPager.setVisibility(View.GONE);
				}
				if (mLlPanel.getVisibility() == View.VISIBLE) {
					mLlPanel.setVisibility(View.GONE);
				} else {
					InputMethodUtils.autoDismiss(mEditText);
					mImgSmiley.setImageResource(R.drawable.btn_chat_smiley);
					mLlPanel.setVisibility(View.VISIBLE);
				}
			}
		});

		// The pager's fragments report picks and deletes to mSmileyOnItemClickLisenter; the
		// indicator follows the pager's pages.
		SmileyPagerAdapter pagerAdapter = new SmileyPagerAdapter(
				getSupportFragmentManager());
		pagerAdapter.setSmileyOnItemClickLisenter(mSmileyOnItemClickLisenter);
		mViewPager.setAdapter(pagerAdapter);
		mIndicator.setViewPager(mViewPager);
		// Any focus change on the editor, gained or lost, hides both panels.
		mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				mLlPanel.setVisibility(View.GONE);
				mLlViewPager.setVisibility(View.GONE);
			}
		});
		mEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// A non-empty editor turns the button into send, which calls commit. An empty
				// editor turns it back into the panel toggle. This also runs when commit clears
				// the editor.
				int length = s.length();
				if (length > 0) {
					mTvAdd.setBackgroundResource(R.drawable.ic_send);
					mTvAdd.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							commit();
						}
					});

				} else {
					mTvAdd.setText("");
					mTvAdd.setBackgroundResource(R.drawable.btn_chat_add);
					mTvAdd.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (mLlViewPager.getVisibility() == View.VISIBLE) {
								mLlViewPager.setVisibility(View.GONE);
							}

							if (mLlPanel.getVisibility() == View.VISIBLE) {
								mLlPanel.setVisibility(View.GONE);
							} else {
								InputMethodUtils.autoDismiss(mEditText);
								mLlPanel.setVisibility(View.VISIBLE);
							}
						}
					});
				}
			}
		});
		mTvPhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openGallery();
			}
		});
		mTvCamera.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openCamera();
			}
		});

		mListView = (ListView) findViewById(R.id.list_view);
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
		// A pull on the swipe layout calls onRefresh, which loads older history; GetDataTask stops
		// the spinner when it finishes.
		mSwipeRefreshLayout.setColorScheme(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
		mSwipeRefreshLayout.setOnRefreshListener(this);
		// Tapping a message row only hides the panels; row content has its own click listeners set
		// in initItemView.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (mLlPanel.getVisibility() == View.VISIBLE) {
					mLlPanel.setVisibility(View.GONE);
				}
				if (mLlViewPager.getVisibility() == View.VISIBLE) {
					mLlViewPager.setVisibility(View.GONE);
				}

			}
		});

		mChatId = getChatId();
		mUserId = getUserId_2();
		// A peer id without a chat id means the first message creates the chat on the server.
		isCreateSingleChat = mUserId > 0 && mChatId == 0;
		mOperations = getResources().getStringArray(R.array.list_chat_op);
		// Scrolling up (the first visible row index falls) hides the keyboard. When the last row
		// is on screen, transcript mode pins the list to the bottom as rows arrive; otherwise it
		// stays put. Example: no headers, 20 rows, first visible 12 and 8 visible gives 20, so
		// ALWAYS_SCROLL applies.
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			int lastfirstVisibleItem = 0;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (mAdapter != null) {
					if (lastfirstVisibleItem > firstVisibleItem) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mEditText.getWindowToken(),
								0);
					}
					if (firstVisibleItem + visibleItemCount
							- mListView.getHeaderViewsCount() == mAdapter
							.getCount())
						mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
					else
						mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
					lastfirstVisibleItem = firstVisibleItem;
				}
			}
		});
		// With no peer id, isSingleChat returns true only after it has loaded info, so info is set
		// here. usersId "a,b" gives the peer as whichever id is not the signed-in user. For
		// example, "5,9" with user 5 yields 9.
		if(isSingleChat()){
			if (mUserId <= 0) {
				String[] ids = info.usersId.split(",");
				if (IMApplication.getUserId_2() == Long.parseLong(ids[0])) {
					mUserId = Long.parseLong(ids[1]);
				} else {
					mUserId = Long.parseLong(ids[0]);
				}
			}
			// A chat left within the delay has no window for the popup.
			IMApplication.AppHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (!isFinishing()) {
						showHePop();
					}
				}
			}, 500);
		}
	}
	/**
	 * Built once on the first showHePop and reused on later calls.
	 */
	PopupWindow pop;
	View mHe;
	/**
	 * Second entry in the popup; it starts INVISIBLE and opens the peer's profile when tapped.
	 */
	View mTextUserLoc;

	/**
	 * Shows the popup only when it is not already showing, anchored below the title's right image
	 * and 50 px lower. The "he" view sends JsonHeTJ with kind 1 on the calling thread. The second
	 * view opens the peer profile and sends kind 2 from a new thread. Both use info's ids when the
	 * chat row is cached, else an empty or current chat id and mUserId.
	 */
	public void showHePop() {
		if (pop == null || !pop.isShowing()) {
			if (pop == null) {
				pop = new PopupWindow();
				View inflate = getLayoutInflater().inflate(
						R.layout.layout_anim_he, null);
				mTextUserLoc = inflate.findViewById(R.id.anim_text2);
				inflate.findViewById(R.id.he).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (info != null) {
									new JsonHeTJ(
											String.valueOf(info.chatId),
											String.valueOf(info.toUserId),
											String.valueOf(IMApplication
													.getUserId_2()), 1)
									.sendRequest(null);
								} else {
									new JsonHeTJ(String.valueOf(""), String
											.valueOf(mUserId), String
											.valueOf(IMApplication
													.getUserId_2()), 1)
									.sendRequest(null);
								}
							}
						});
				mTextUserLoc.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						new UserProfileClickListener(mUserId, "").onClick(v);
						new Thread() {

							public void run() {
								if (info != null) {
									new JsonHeTJ(
											String.valueOf(info.chatId),
											String.valueOf(info.toUserId),
											String.valueOf(IMApplication
													.getUserId_2()), 2)
									.sendRequest(null);
								} else {
									new JsonHeTJ(
											mChatId != 0 ? mChatId + "" : "",
											String.valueOf(mUserId),
											String.valueOf(IMApplication
													.getUserId_2()), 2)
									.sendRequest(null);
								}
							};
						}.start();
					}
				});
				// The content is measured first so the popup can take its measured size; a
				// PopupWindow built with the no-argument constructor has no size of its own.
				ViewUtils.measureView(inflate);
				pop.setContentView(inflate);
				pop.setWidth(inflate.getMeasuredWidth());
				pop.setHeight(inflate.getMeasuredHeight());
				mTextUserLoc.setVisibility(View.INVISIBLE);
			}
			pop.showAsDropDown(getTitleView().getRightImg(), 0, 50);
		}
	}

	/**
	 * Dropping the adapter makes the first timer tick run loadAndRefresh's first-load branch,
	 * which rebuilds the list from the newest page. It therefore has to happen before startTask.
	 * The DAOs are created once and kept across resumes.
	 */
	@Override
	protected void onResume() {
		mAdapter = null;
		mMessageDao = mMessageDao == null ? new MessageDao(ChatDetailActivity.this)
				: mMessageDao;
		mUserDao = mUserDao == null ? new UserDao(ChatDetailActivity.this)
		: mUserDao;
		updatePageTitle();
		startTask();
		super.onResume();
	}

	/**
	 * Stopping the timer here means no polling or status expiry runs while the screen is hidden;
	 * onResume starts it again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		stopTask();
		// 退出当前页面动画(样式)
		overridePendingTransition(-1, R.anim.right_out);
	}

	/**
	 * Pending sends are forgotten, so no later tick can fail them on this instance.
	 */
	@Override
	protected void onDestroy() {
		mStartTimes = 0;
		mMsgMap.clear();
		super.onDestroy();
	}

	/**
	 * The attachment panel is always hidden. Back is consumed only when the smiley pager was
	 * showing; otherwise the activity handles back normally.
	 */
	@Override
	public void onBackPressed() {
		mImgSmiley
				.setImageResource(R.drawable.btn_chat_smiley);
		if (mLlPanel.getVisibility() == View.VISIBLE) {
			mLlPanel.setVisibility(View.GONE);
		}
		if (mLlViewPager.getVisibility() == View.VISIBLE) {
			mLlViewPager.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}

	}

	/**
	 * Touches that reach the activity, those not taken by a child view, hide both panels before
	 * normal handling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mLlPanel.getVisibility() == View.VISIBLE) {
			mLlPanel.setVisibility(View.GONE);
		}
		if (mLlViewPager.getVisibility() == View.VISIBLE) {
			mLlViewPager.setVisibility(View.GONE);
		}
		return super.onTouchEvent(event);
	}

	/**
	 * The first call after a resume loads rows 0 to PAGE_SIZE of this chat and scrolls to the
	 * bottom. Later calls append only newer received rows and clear the chat's unread count in
	 * SyncThread.chatCountMap. With no received message yet, getReceiveMsgList is asked with 0
	 * instead.
	 */
	private void loadAndRefresh() {
		Log.i(TAG, "loadAndRefresh()--->mLock=" + mLock);
		synchronized (mLock) {
			List<MessageInfo> list = null;
			if (mAdapter == null) {
				list = mMessageDao.getList(0, PAGE_SIZE, mChatId);

				if (list == null) {
					list = new ArrayList<MessageInfo>();
				}
				mAdapter = new MessageInfoAdapter(this, list);
				mListView.setAdapter(mAdapter);
				scrollListViewBottom();
			} else {
				int count = mAdapter.getCount();
				if (count > 0) {
					List<MessageInfo> list2 = mAdapter.getList();
					MessageInfo lastMsgInfo = mAdapter.getItem(count - 1);
					if (lastMsgInfo != null) {
						long dateLine = lastMsgInfo.dateLine;
					}
				}
				
				// After the first load, only messages from others after the newest received one
				// are appended: from its dateLine on (a second may hold two) with a larger id.
				MessageInfo lastReceived = getLastRecieveMsg();
				list = lastReceived == null ? mMessageDao.getReceiveMsgList(mChatId, 0)
						: mMessageDao.getList(lastReceived.dateLine, mChatId, lastReceived.messageId);
				if (list != null && list.size() > 0) {
					mAdapter.addMore(list);
					// count is the row total before the append, so a read report is sent only when
					// the list already had rows. It names the last appended message. Example: 5
					// rows plus 2 new reports the second new row's messageId.
					if (count > 0) {
						MessageInfo lastMsgInfo = list.get(list.size() - 1);
						if (lastMsgInfo != null) {
							sendRequestChatRead(mChatId, lastMsgInfo.messageId);
						}
					}
				}
				if (SyncThread.chatCountMap.containsKey(mChatId)) {// 清除该会话的未读消息计数
					SyncThread.chatCountMap.remove(mChatId);
				}
			}
		}
	}

	/**
	 * Walks from the newest row back to the newest message not sent by the current user and
	 * returns it. It returns null when the list is empty or holds only own messages.
	 */
	public MessageInfo getLastRecieveMsg() {
		if (mAdapter != null && mAdapter.getCount()>0) {
			for (int i = mAdapter.getCount()-1; i >-1; i--) {
				MessageInfo item = mAdapter.getItem(i);
				if (item.userId !=IMApplication.getUserId_2()) {
					return item;
				}
			}
		}
		return null;

	}

	/**
	 * Runs GetDataTask, which fetches the next older page off the main thread.
	 */
	private void loadMoreHistory() {
		new GetDataTask().execute();
	}

	/**
	 * doInBackground queries PAGE_SIZE rows starting at the current row count, under mLock.
	 * onPostExecute inserts them at index 0 and selects index list.size(), the row that was on top
	 * before. Example: 20 shown and 20 older loaded at 0–19 selects 20, so the view does not jump.
	 * An empty page scrolls to the top and ends the refresh.
	 */
	private class GetDataTask extends
			AsyncTask<Void, Void, List<MessageInfo>> {

		@Override
		protected List<MessageInfo> doInBackground(Void... params) {
			synchronized (mLock) {
				mMessageDao = mMessageDao == null ? new MessageDao(
						ChatDetailActivity.this) : mMessageDao;
				int offset = 0;
				if (mAdapter != null) {
					offset = mAdapter.getCount();
				}
				List<MessageInfo> list = mMessageDao.getList(offset,
						PAGE_SIZE, mChatId);
				return list;
			}
		}

		@Override
		protected void onPostExecute(List<MessageInfo> list) {
			if (list != null && list.size() != 0) {
				if (mAdapter == null) {
					mAdapter = new MessageInfoAdapter(ChatDetailActivity.this,
							list);
					mListView.setAdapter(mAdapter);
					mSwipeRefreshLayout.setRefreshing(false);
				} else {
					mAdapter.addAll(0, list);
					scrollToPosition(list.size());
					mSwipeRefreshLayout.setRefreshing(false);
					super.onPostExecute(list);
				}
			} else {
				mAdapter.notifyDataSetChanged();
				scrollToPosition(0);
				mSwipeRefreshLayout.setRefreshing(false);
			}
		}

	}

	/**
	 * Posts the trimmed editor text as a type 1 message. getUserId_2 here is the intent's peer id,
	 * not the signed-in user, so with neither a peer nor a chat the method returns without a
	 * message. The row is stored before the request goes out, so it survives a failed send. It is
	 * registered in mMsgMap so the poll can fail it on timeout.
	 */
	protected void commit() {
		String value = mEditText.getText().toString().trim();
		if (TextUtils.isEmpty(value)) {
			ToastUtil.show(this, "消息内容不能为空!");
		} else {
			long userId = getUserId_2();

			if (userId == 0 && mChatId == 0) {
				return;
			}

			MessageInfo messageInfo = null;
			long sendTimes = System.currentTimeMillis() / 1000;
			messageInfo = new MessageInfo();
			messageInfo.message = value;
			messageInfo.type = 1;
			messageInfo.chatId = mChatId;
			messageInfo.userId = IMApplication.getUserId_2();
			messageInfo.dateLine = sendTimes;
			// The send second acts as a placeholder messageId until the reply's pmid replaces it
			// through changedMsgStatus.
			messageInfo.messageId = sendTimes;
			// 2: 发送中, 0: 发送失败
			messageInfo.status = NetUtils.isNetworkWell(this) ? 2 : 0;
			// Key that ties the local row, the adapter row and mMsgMap to this send. Example: "hi"
			// sent at second 1000 hashes "hi,1000". The same text in the same second gives the
			// same key.
			messageInfo.localMsgId = MD5Util.getStringMD5String(messageInfo.message
					+ "," + messageInfo.dateLine);

			// The local row and the chat's last-message summary are written only when SDCardUtils
			// reports a card; the adapter still shows the message either way.
			if (SDCardUtils.checkSDCard()) {
				MessageDao dao = new MessageDao(this);
				dao.insertOrupdate(messageInfo);
				if (mChatId != 0) {
					ChatDao chatDao = new ChatDao(this);
					chatDao.updateLastMgsInfo(mChatId, value, sendTimes);
				}
			}
			// Clearing the editor triggers afterTextChanged, which turns the send button back into
			// the panel toggle.
			mEditText.setText("");

			if (mAdapter == null) {
				List<MessageInfo> data = new ArrayList<MessageInfo>();
				data.add(messageInfo);
				mAdapter = new MessageInfoAdapter(this, data);
				mListView.setAdapter(mAdapter);
			} else {
				mAdapter.add(messageInfo);
			}
			mMsgMap.put(messageInfo.localMsgId, messageInfo);
			sendRequestMessage(userId, value, sendTimes, messageInfo.localMsgId);
		}
	}

	/**
	 * Marks the row as sending (2) and sets its messageId to sendTimes, then posts it. The request
	 * uses plid once a chat exists, or user_id for a first message. The failed icon and the
	 * long-press resend call this again with the row's original dateLine and localMsgId.
	 */
	private void sendRequestMessage(long userId, final String value,
			final long sendTimes, final String localMsgId) {
		mAdapter.changedMsgStatus(sendTimes, mChatId, 2, localMsgId);
		RequestParams params = new RequestParams();
		if (mChatId > 0) {
			params.put("plid", mChatId + "");
		} else if (userId > 0) {
			params.put("user_id", userId + "");
		}
		params.put("content", value);
		params.put("method", "pm.save_pm");
		new JsonPmSave(params).sendRequest(new IMJsonHttpHandler() {

			@Override
			public void onSuccess(String json) {
				super.onSuccess(json);
				Log.d("MSG", "onSuccess:" + json);
				Response info = JsonUtils.string2Obj(json, Response.class);
				// The stored row is set to failed (0) before the reply is checked. Only update2DB
				// on a successful reply overwrites it with 1, so a login prompt or a rejected
				// reply leaves it failed in the database.
				updateImgDBState(0, localMsgId);
				if (info != null) {
					if (info.isNeedLogin()) {
						showReLoginDialog();
					} else if (info.isSucessed()) {
						update2DB(info.data, value, sendTimes, 1, localMsgId);
						// Only a successful reply removes the entry here. Other replies leave it
						// for the poll's timeout check, which marks the adapter row failed.
						mMsgMap.remove(localMsgId);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, String json) {
				super.onFailure(statusCode, json);
				Log.d("MSG", "onFailure:" + json);
				updateImgDBState(0, localMsgId);
				// A failed request marks the adapter row failed and drops it from mMsgMap at once,
				// so the poll does not handle it again.
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
					mAdapter.changedMsgStatus(0, mChatId, 0, localMsgId);
					mMsgMap.remove(localMsgId);
				}
			}
		});
	}

	/**
	 * On the normal path, the row's stored status becomes statusCode by localMsgId, and the
	 * adapter row takes the server's pmid with status 1. On the new-chat path the same happens
	 * with the returned chat id. After that, the ChatInfo is saved, the list is reloaded, and
	 * later sends use plid.
	 */
	private void update2DB(Data data, String value, long sendTimes,
			int statusCode, String localMsgId) {
		if (data != null) {
			// The first message to a new peer creates the chat on the server. The returned pm_list
			// becomes the local ChatInfo, with usersId stored as "smaller,larger", the key the
			// contacts and user pages look the chat up by.
			if (isCreateSingleChat) {
				if (data.chatInfo != null) {
					ChatInfo chatInfo = data.chatInfo;
					MessageDao dao = new MessageDao(this);
					dao.updateMsgStatus(statusCode, chatInfo.chatId, localMsgId);
					if (mAdapter != null) {
						mAdapter.changedMsgStatus(data.msgId, chatInfo.chatId,
								1, localMsgId);
					}

					UserDao userDao = new UserDao(this);
					UserInfo userInfo = userDao
							.getUserInfoById(getUserId_2());
					chatInfo.usersId = Math.min(mUserId, IMApplication.getUserId_2()) + "," + Math.max(mUserId, IMApplication.getUserId_2());
					// getUserId_2 here is the intent's peer id, so name becomes the peer's
					// nickname, or "" when the peer is not in UserDao.
					chatInfo.name = userInfo == null ? "" :userInfo.nickName;
					chatInfo.lastMsg = value;
					chatInfo.lastMsgUpdateTimes = data.dateLine;
					ChatDao chatDao = new ChatDao(this);
					chatDao.insertOrUpdate(chatInfo);
					loadAndRefresh();
					mChatId = chatInfo.chatId;
					isCreateSingleChat = false;
				}
			} else {
				MessageDao dao = new MessageDao(this);
				dao.updateMsgStatus(statusCode, localMsgId);
				if (mAdapter != null) {
					mAdapter.changedMsgStatus(data.msgId, mChatId,
							1, localMsgId);
				}
			}
		}
	}

	/**
	 * 0 when the intent has no chat id.
	 */
	private long getChatId() {
		Intent data = getIntent();
		if (data != null) {
			return data.getLongExtra(KEY_CHAT_ID, 0);
		}
		return 0;
	}

	/**
	 * Reads the peer id extra; the signed-in user's id comes from IMApplication.getUserId_2()
	 * instead.
	 */
	private long getUserId_2() {
		Intent data = getIntent();
		if (data != null) {
			return data.getLongExtra(KEY_USER_ID, 0);
		}
		return 0;
	}

	/**
	 * Posting defers the selection until the list has laid out the newly set adapter, so the last
	 * row is selected after it exists.
	 */
	private void scrollListViewBottom() {
		if (mListView == null || mListView == null) {
			return;
		}
		mListView.post(new Runnable() {

			@Override
			public void run() {
				if (mAdapter != null) {
					mListView.setSelection(mAdapter.getCount() - 1);
				}
			}
		});
	}

	private void enterEditChatActivity() {
		Intent intent = new Intent();
		intent.putExtra(KEY_CHAT_ID, mChatId);
		intent.setClass(this, EditChatActivity.class);
		startActivityForResult(intent, REQUEST_CODE_EDIT);
	}

	private void enterUserPageActivity(long userId, String userName) {
		Intent intent = new Intent();
		intent.putExtra("userId", userId);
		intent.putExtra("userName", userName);
		intent.setClass(this, UserPageActivity.class);
		startActivity(intent);
	}

	/**
	 * ThumbnailActivity returns an "imgList" extra under REQUEST_CODE_THUMBNAIL; only its first
	 * image is sent.
	 */
	private void enterThumbnailActivity() {
		Intent intent = new Intent();
		intent.putExtra("chatId", mChatId);
		intent.putExtra("userId", getUserId_2());
		intent.setClass(this, ThumbnailActivity.class);
		startActivityForResult(intent, REQUEST_CODE_THUMBNAIL);
	}

	/**
	 * Opens HomeActivity on tab index 4.
	 */
	private void enterMyPageActivity() {
		Intent intent = new Intent();
		intent.putExtra("tabIndex", 4);
		intent.setClass(this, HomeActivity.class);
		startActivity(intent);
	}

	/**
	 * Results other than RESULT_OK are ignored. An edit result carrying a chat id relaunches this
	 * screen for that chat. Either edit outcome closes this one.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Activity.RESULT_OK == resultCode) {
			String imgPath = "";
			switch (requestCode) {
			case 10: // 拍照
				if (mFileUri == null) {
					imgPath = "";
				} else {
					imgPath = mFileUri.getPath();
				}
				if (!TextUtils.isEmpty(imgPath)) {
					sendImage(imgPath, 0, false, null);
					mLlPanel.setVisibility(View.GONE);
				}
				break;
			case 11: // 相册
				if (data != null) {
					Uri uri = data.getData();
					// Gallery results are content Uris; they are resolved to a file path so
					// sendImage can compress the file.
					imgPath = getRealPathFromURI(uri);
					if (!TextUtils.isEmpty(imgPath)) {
						sendImage(imgPath, 0, false, null);
						mLlPanel.setVisibility(View.GONE);
					}
				}
				break;
			case REQUEST_CODE_EDIT:
				if (data != null && data.hasExtra(KEY_CHAT_ID)) {
					startActivity(new Intent(this, ChatDetailActivity.class).putExtra(ChatDetailActivity.KEY_CHAT_ID,
									data.getLongExtra(KEY_CHAT_ID, 0)));
					finish();
				} else {
					finish();
				}
				break;
			case REQUEST_CODE_THUMBNAIL:
				if (data != null) {
					@SuppressWarnings("unchecked")
					List<ImageInfo> list = (List<ImageInfo>) data
							.getSerializableExtra("imgList");
					if (list != null) {
						ImageInfo imgInfo = list.get(0);
						if (imgInfo != null) {
							sendImage(imgInfo.imgPath, 0, false, null);
						}
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * For an existing chat, reads the ChatInfo to set the screen state. isDel 1 disables the
	 * editor and buttons and hides the title actions. A projectId other than empty or "0" requests
	 * the project card, otherwise the card is hidden. Type 2 uses the chat title; other types use
	 * the peer's name. For a not-yet-created chat, the peer from the intent supplies the title.
	 */
	private void updatePageTitle() {
		if (mChatId > 0) {
			ChatDao dao = new ChatDao(ChatDetailActivity.this);
			ChatInfo info = dao.getChatInfoById(mChatId);

			if (info != null) {
				if(info.isDel == 1){
					getTitleView().getRightImg().setVisibility(View.GONE);
					getTitleView().getRightText().setVisibility(View.GONE);
					mEditText.setEnabled(false);
					mImgSmiley.setEnabled(false);
					mTvAdd.setEnabled(false);
					
				}
				if (!"0".equals(info.projectId) && !TextUtils.isEmpty(info.projectId)) {
					new JsonNormalGet("project.detail", new Pair<String, String>("project_id", info.projectId)).
						sendRequest(mProjectLocalHander, mProjectHttpHandler);
				} else {
					findViewById(R.id.eventCard).setVisibility(View.GONE);
				}
				if (info.type == 2) {
					setPageTitle(TextUtils.isEmpty(info.getChatTitle()) ? ""
							: info.getChatTitle());
				} else {
					long userId = getSingleChatUser(info.usersId);
					if (userId != 0) {
						UserDao userDao = new UserDao(this);
						UserInfo user = userDao.getUserInfoById(userId);
						if (user != null) {
							// The title is the nickname followed by the back name in parentheses
							// when present; nickname "nick" with back name "note" gives
							// "nick(note)".
							StringBuffer buffer = new StringBuffer();
							if (!TextUtils.isEmpty(user.nickName)) {
								buffer.append(user.nickName);
							}
							if (!TextUtils.isEmpty(user.backName)) {
								buffer.append("(" + user.backName + ")");
							}
							setPageTitle(buffer.toString());
						}
					}
				}
			}
		} else if (mUserId > 0 && mChatId == 0) {
			UserDao dao = new UserDao(ChatDetailActivity.this);
			UserInfo info = dao.getUserInfoById(mUserId);
			if (info != null) {
				StringBuffer buffer = new StringBuffer();
				if (!TextUtils.isEmpty(info.nickName)) {
					buffer.append(info.nickName);
				}
				if (!TextUtils.isEmpty(info.backName)) {
					buffer.append("(" + info.backName + ")");
				}
				setPageTitle(buffer.toString());
			}
		}
	}

	/**
	 * Returns the id in a two-id "a,b" string that is not the signed-in user. Example: "5,9" for
	 * user 5 gives 9. An empty string, a count other than two (logged), or both ids equal to the
	 * user give 0. String.split never returns null.
	 */
	private long getSingleChatUser(String userIds) {
		if (TextUtils.isEmpty(userIds)) {
			return 0;
		}

		String[] ids = userIds.split(",");
		if (ids == null) {
			return 0;
		} else if (ids.length != 2) {
			Log.e(TAG, "getSingleChatUser()--->userIds=" + userIds);
			return 0;
		}

		for (String id : ids) {
			if (!TextUtils.isEmpty(id)) {
				long idL = DigitalUtils.convertToLong(id);
				if (IMApplication.getUserId_2() != idL) {
					return idL;
				}
			}
		}
		return 0;
	}

	/**
	 * Each tick hops to mHandler, reloads new rows, then walks mMsgMap with its iterator so
	 * entries can be removed mid-walk. An entry fails when the current second reaches dateLine
	 * plus CONNECTION_TIME_OUT/1000. For a timeout of 10000 ms, a message dated 1000 fails from
	 * second 1010.
	 */
	private void startTask() {
		mTimer = mTimer == null ? new Timer() : mTimer;
		mTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						loadAndRefresh();
						
						// 超时仍未发送成功的消息标记为发送失败 (dateLine is in seconds; the wait is the
						// HTTP client's timeout)
						Iterator<Map.Entry<String, MessageInfo>> iterator = mMsgMap.entrySet().iterator();
						for (; iterator.hasNext();) {
							Map.Entry<String, MessageInfo> next = iterator.next();
							if (next!=null) {
								String key = next.getKey();
								if (System.currentTimeMillis() / 1000 >= next.getValue().dateLine + IMAsyncHttpClient.CONNECTION_TIME_OUT / 1000) {
									if (mAdapter!=null) {
										mAdapter.notifyDataSetChanged();
										mAdapter.changedMsgStatus(0, mChatId, 0, key);
									}
									iterator.remove();
								}
							}
						}
						
						// A pushed read-up-to id above 0 for this chat triggers a redraw so
						// initItemView can mark sent rows as read.
						Map<Long, Long> msgMap = SyncThread.getPushChatMap();
						if (msgMap != null && msgMap.containsKey(mChatId)) {
							long readLastMsgId = msgMap.get(mChatId);
							if (readLastMsgId > 0) {
								mAdapter.notifyDataSetChanged();
							}
						}
					}
				});
			}
		}, 0, SYNC_PERIOD_TIMES);
	}

	/**
	 * purge drops the cancelled tasks, and nulling the field lets the next startTask build a new
	 * Timer.
	 */
	private void stopTask() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
	}

	@Override
	public void onRefresh() {
		loadMoreHistory();
	}

	/**
	 * Binds one row. Tapping the received head opens the sender's profile, and tapping the sent
	 * head opens the signed-in user's profile. Types 1 and 3 fill a text or image bubble on the
	 * side given by holder.isReceived. Types other than 1, 2, 3 and 11 become a notice line "· "
	 * plus the message text, with both bubbles hidden.
	 */
	protected void initItemView(final MessageInfo info, final ViewHolder holder, final int position, final int _count) {
		if (info != null && holder != null) {
			Rect rect = new Rect();
			int Space = IMApplication.TITLE_HEIGH / 2;
			if (holder.isReceived) {
				holder.imgHeadReceived.getHitRect(rect);
				holder.imgHeadReceived.setTouchDelegate(new TouchDelegate(
						new Rect(rect.left + Space, rect.top + Space, rect.right + Space, rect.bottom + Space), holder.imgHeadReceived));
				holder.imgHeadReceived
						.setOnClickListener(new UserProfileClickListener(
								info.userId, ""));

			} else {
				holder.imgHeadSend.getHitRect(rect);
				holder.imgHeadSend.setTouchDelegate(new TouchDelegate(
						new Rect(rect.left + Space, rect.top + Space, rect.right + Space, rect.bottom + Space), holder.imgHeadReceived));
				holder.imgHeadSend
						.setOnClickListener(new UserProfileClickListener(
								IMApplication.getUserId_2(), IMApplication.getUserNickName()));

			}

			if (info.type != 1 && info.type != 2 && info.type != 3 && info.type != 11) {
				holder.layoutReceived.setVisibility(View.GONE);
				holder.layoutSend.setVisibility(View.GONE);
				holder.textNotice.setText("· " + info.message);
				holder.textNotice.setVisibility(View.VISIBLE);
			} else {
				holder.textNotice.setVisibility(View.GONE);
				holder.layoutReceived
						.setVisibility(holder.isReceived ? View.VISIBLE
								: View.GONE);
				holder.layoutSend
						.setVisibility(holder.isReceived ? View.GONE
								: View.VISIBLE);

				// dateLine is in seconds and DateUtils takes milliseconds.
				long times = info.dateLine * 1000;
				if (holder.isReceived) {
					// Rows are recycled, so the old picture is cleared before a new one loads.
					holder.imgReceived.setImageBitmap(null);
					if (info.type == 1) {
						holder.textMsgReceived.setVisibility(View.VISIBLE);
						holder.textMsgReceived_all.setVisibility(View.VISIBLE);
						holder.layoutReceivedImg.setVisibility(View.GONE);
						// The lazy pattern matches each bracket run on its own, so "a[x][y]"
						// yields two smiley matches and not one spanning "[x][y]".
						SpannableString msg = SmileyUtils.getSmileyString(this,
								info.message, "\\[.*?\\]",
								holder.textMsgReceived);
						holder.textMsgReceived.setText(msg);
					} else if (info.type == 3) {
						holder.textMsgReceived.setVisibility(View.GONE);
						holder.textMsgReceived_all.setVisibility(View.GONE);
						holder.layoutReceivedImg.setVisibility(View.VISIBLE);
						holder.imgReceived
								.setOnClickListener(new ImageClickLisenter(
										info.message));
						if (!TextUtils.isEmpty(info.message)) {
							String path = info.message + ".thumb.jpg";
							String uri;
							if (path.startsWith("http")) {
								uri = path;
							} else {
								uri = Uri.fromFile(new File(path)).toString();
							}
							IMApplication.loadImage(uri, holder.imgReceived,
									new ImageLoadingListener() {

										@Override
										public void onLoadingStarted(
												String imageUri, View view) {

										}

										@Override
										public void onLoadingFailed(
												String imageUri, View view,
												FailReason failReason) {

										}

										@Override
										public void onLoadingComplete(
												String imageUri, View view,
												Bitmap bitmap) {
											holder.imgReceived
													.setImageBitmap(bitmap);
											// When the last row's image arrives it is selected
											// again, since the loaded bitmap can make the row
											// taller after the list first scrolled to it.
											if (position == _count - 1) {
												mListView
														.setSelection(position);
											}
										}

										@Override
										public void onLoadingCancelled(
												String imageUri, View view) {

										}
									});
						}
					}
					holder.textMsgReceived
							.setOnLongClickListener(new MessageLongClickLisenter(
									info));

					// Today's messages show hour and minute; older ones show month and day.
					if (DateUtils.isCurrentDay(times)) {
						holder.textTimeReceived.setText(DateUtils.long2String(
								times, "HH:mm"));
					} else {
						holder.textTimeReceived.setText(DateUtils.long2String(
								times, "MM-dd"));
					}

					// The sender's avatar comes from UserDao; when the user is unknown the head
					// view keeps whatever the recycled row showed.
					mUserDao = mUserDao == null ? new UserDao(ChatDetailActivity.this)
					: mUserDao;
					UserInfo user = mUserDao
							.getUserInfoById(info.userId);
					if (user != null) {
						if (!TextUtils.isEmpty(user.imgUrl)) {
							IMApplication.loadImage(user.imgUrl,
									holder.imgHeadReceived);
						} else {
							holder.imgHeadReceived.setImageResource(R.drawable.ic_user_head_default);
						}
					}
				} else {
					if (info.type == 1) {
						holder.textMsgSend.setVisibility(View.VISIBLE);
						holder.textMsgSendALl.setVisibility(View.VISIBLE);
						holder.imgSend.setVisibility(View.GONE);
						holder.textMsgSend.setTextColor(getResources().getColor(R.color.text_grey));
						SpannableString msg = SmileyUtils.getSmileyString(
								ChatDetailActivity.this, info.message,
								"\\[.*?\\]", holder.textMsgSend);
						holder.textMsgSend.setText(msg);
					} else if (info.type == 3) {
						holder.textMsgSend.setVisibility(View.GONE);
						holder.textMsgSendALl.setVisibility(View.GONE);
						holder.imgSend.setVisibility(View.VISIBLE);
						holder.imgSend
								.setOnLongClickListener(new MessageLongClickLisenter(
										info));
						holder.imgSend
								.setOnClickListener(new ImageClickLisenter(
										info.message));
						if (!TextUtils.isEmpty(info.message)) {
							IMApplication
									.loadImage(
											info.message.startsWith("http") ? info.message
													: Uri.fromFile(
															new File(
																	info.message))
															.toString(),
											holder.imgSend);
						}
					}
					holder.textMsgSend
							.setOnLongClickListener(new MessageLongClickLisenter(
									info));

					// The signed-in user's avatar URL, or the default head when none is stored.
					String imgUrl = IMApplication.getUserImgUrl();
					if (!TextUtils.isEmpty(imgUrl)) {
						IMApplication.loadImage(imgUrl, holder.imgHeadSend);
					} else {
						holder.imgHeadSend.setImageResource(R.drawable.ic_user_head_default);
					}
					if (DateUtils.isCurrentDay(times)) {
						holder.textTimeSend.setText(DateUtils.long2String(
								times, "HH:mm"));
					} else {
						holder.textTimeSend.setText(DateUtils.long2String(
								times, "MM-dd"));
					}
					// Status text shows only in single chats: status 1 shows "sended" and status 3
					// shows "read". Statuses 2 and 0 toggle the spinner and the failed icon
					// instead.
					holder.tvSendState.setVisibility(View.GONE);
					// 状态: 1 已发送, 2 发送中, 0 发送失败, 3 已读
					if (info.status == 1) {
						holder.imgMsgSendFailed.setVisibility(View.GONE);
						holder.msgSendProgressBar.setVisibility(View.INVISIBLE);
						if (isSingleChat()) {
							holder.tvSendState.setText(R.string.sended);
							holder.tvSendState.setVisibility(View.VISIBLE);
						}

					} else if (info.status == 2) {
						holder.imgMsgSendFailed.setVisibility(View.GONE);
						holder.msgSendProgressBar.setVisibility(View.VISIBLE);
					} else if (info.status == 0) {
						holder.imgMsgSendFailed.setVisibility(View.VISIBLE);
						holder.msgSendProgressBar.setVisibility(View.INVISIBLE);
					} else if (info.status == 3 && isSingleChat()) {
						holder.tvSendState.setText(R.string.read);
						holder.tvSendState.setVisibility(View.VISIBLE);
					}
					// A pushed read-up-to id marks every own message with an id at or below it as
					// read. Example: read-up-to 50 marks message 48 but not 52.
					Map<Long, Long> msgMap = SyncThread.getPushChatMap();
					if (msgMap != null && msgMap.containsKey(mChatId) && isSingleChat()) {
						long readLastMsgId = msgMap.get(mChatId);
						if (info.messageId <= readLastMsgId) {
							holder.tvSendState.setText(R.string.read);
							holder.tvSendState.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		}

	}

	/**
	 * A known peer id means a single chat. Otherwise the chat row is loaded once and cached in
	 * info; type 1 is single, and a missing row counts as not single. The cached row is never
	 * reloaded.
	 */
	public boolean isSingleChat() {
		boolean single = true;
		if (mUserId <= 0) {
			if (info == null) {
				info = new ChatDao(ChatDetailActivity.this).getChatInfoById(mChatId);
			}
			if (info != null) {
				single = info.type == 1;
			} else {
				single = false;
			}
		}
		return single;
	}

	/**
	 * Posted so the selection applies after the adapter change has been laid out.
	 */
	private void scrollToPosition(final int position) {
		mListView.post(new Runnable() {

			@Override
			public void run() {
				mListView.setSelection(position);
			}
		});
	}

	/**
	 * Inside one DBUtils transaction, deletes the row by messageId and drops it from the adapter
	 * when the delete succeeded. It then rewrites the chat's summary from the newest remaining
	 * message: "" and 0 when none is left, the label "图片" for an image, otherwise its text.
	 */
	private void deleteMsg(final MessageInfo info) {
		if (info != null) {
			DBUtils.transaction(new Callable<Void>() {

				@Override
				public Void call() throws Exception {
					MessageDao dao = new MessageDao(ChatDetailActivity.this);
					boolean successed = dao.deleteMessageById(
							info.messageId);
					if (mAdapter != null && successed) {
						mAdapter.remove(info);
					}
					MessageInfo lastMsg = dao.getLastMessage(info.chatId);
					ChatDao chatDao = new ChatDao(ChatDetailActivity.this);
					if (lastMsg == null) {
						chatDao.updateLastMgsInfo(info.chatId, "", 0);
					} else {
						String s = lastMsg.type == 3 ? "图片"
								: lastMsg.message;
						chatDao.updateLastMgsInfo(lastMsg.chatId, s,
								lastMsg.dateLine);
					}

					return null;
				}
			});

		}
	}

	/**
	 * Strictly later than screen open. With mStartTimes 1000, a message dated 1000 returns false
	 * and one dated 1001 returns true.
	 */
	protected boolean checkCurrentTimes(long sendTimes) {
		return sendTimes > mStartTimes;
	}

	@Override
	protected String getImagePrefix() {
		return IMG_PREFIX_PIC;
	}

	@Override
	protected ImageSelectActivity.Crop getCrop() {
		// Width and height bounds that ImageSelectActivity crops to; sendImage compresses with the
		// same 480 by 800 bounds.
		return new ImageSelectActivity.Crop(480, 800);
	}

	/**
	 * Compresses the chosen file into the image directory. A new send stores a type 3 row whose
	 * message is the compressed file's path, status 2, with no network check. A resend skips the
	 * row and reuses the caller's dateLine and localMsgId, compressing the stored path again.
	 * Image sends are not put in mMsgMap, so the poll never times them out.
	 */
	private void sendImage(String path, long sendTimes, boolean isReSend,
			String localMsgId) {
		File file = ImageUtils.compress(path, 200,
				FilesCommon.getImageDir(), 480, 800);
		MessageInfo messageInfo = new MessageInfo();

		if (!isReSend) {
			sendTimes = System.currentTimeMillis() / 1000;
			messageInfo.message = file.getPath();
			messageInfo.type = 3;
			messageInfo.chatId = mChatId;
			messageInfo.userId = IMApplication.getUserId_2();
			messageInfo.dateLine = sendTimes;
			messageInfo.messageId = sendTimes;
			messageInfo.status = 2;
			messageInfo.localMsgId = MD5Util.getStringMD5String(messageInfo.message
					+ "," + messageInfo.dateLine);

			if (SDCardUtils.checkSDCard()) {
				MessageDao dao = new MessageDao(this);
				dao.insertOrupdate(messageInfo);
				if (mChatId != 0) {
					ChatDao chatDao = new ChatDao(this);
					chatDao.updateLastMgsInfo(mChatId, "图片", sendTimes);
				}
			}
			if (mAdapter == null) {
				List<MessageInfo> msgList = new ArrayList<MessageInfo>();
				messageInfo.status = 2;
				msgList.add(messageInfo);
				mAdapter = new MessageInfoAdapter(this, msgList);
				mListView.setAdapter(mAdapter);
			} else {
				messageInfo.status = 2;
				mAdapter.add(messageInfo);
			}
		}
		// Puts the row into the sending state and sets its messageId to sendTimes before the
		// upload starts.
		mAdapter.changedMsgStatus(sendTimes, mChatId, 2,
				isReSend ? localMsgId : messageInfo.localMsgId);
		sendRequestSavePM(file, sendTimes, isReSend ? localMsgId : messageInfo.localMsgId);
	}

	/**
	 * Uploads the file as "img". A missing file ends the method with no request and no status
	 * change. A reply that is neither a login prompt nor a success marks the row failed and shows
	 * the server's msg when present. A successful reply goes through update2DB with "图片" as the
	 * summary text.
	 */
	private void sendRequestSavePM(File file, final long sendTimes, final String localMsgId) {
		if (file != null) {
			RequestParams params = new RequestParams();
			try {
				params.put("img", file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return;
			}
			// The chat id is mChatId (set by the first reply of a new chat); until then the peer's id.
			long chatId = mChatId;
			if (chatId > 0) {
				params.put("plid", chatId + "");
			} else {
				params.put("user_id", mUserId + "");
			}
			params.put("method", "pm.save_pm");

			new JsonPmSave(params).sendRequest(new IMJsonHttpHandler() {

				@Override
				public void onSuccess(String json) {
					super.onSuccess(json);
					Response info = JsonUtils.string2Obj(json, Response.class);
					if (info != null) {
						if (info.isNeedLogin()) {
							showReLoginDialog();
						} else if (info.isSucessed()) {
							update2DB(info.data, "图片", sendTimes, 1, localMsgId);
						} else {
							updateImgDBState(0, localMsgId);
							if (!TextUtils.isEmpty(info.msg)) {
								ToastUtil.show(ChatDetailActivity.this, info.msg);
							}
							if (mAdapter != null) {
								mAdapter.notifyDataSetChanged();
								mAdapter.changedMsgStatus(0, mChatId, 0, localMsgId);
							}
						}
					}
				}

				@Override
				public void onFailure(int statusCode, String json) {
					super.onFailure(statusCode, json);
					updateImgDBState(0, localMsgId);
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
						mAdapter.changedMsgStatus(0, mChatId, 0, localMsgId);
					}
				}
			});
		}
	}
	/**
	 * Writes a status to the stored row with the given localMsgId; both text and image replies use
	 * it.
	 */
	void updateImgDBState(int state, String localMsgId){
		MessageDao dao = new MessageDao(
				IMApplication.getContext());
		dao.updateMsgStatus(state, localMsgId);
	}
	/**
	 * Opens a full-screen dialog with the picture at full size. A local path becomes a file Uri,
	 * and tapping anywhere in the dialog dismisses it.
	 */
	private void showBigImage(String url) {
		if (!TextUtils.isEmpty(url)) {
			mImgDialog = new Dialog(this, android.R.style.Theme_NoTitleBar);
			View view = LayoutInflater.from(this).inflate(
					R.layout.dialog_big_img, null);
			if (view != null) {
				final ProgressBar progressBar = (ProgressBar) view
						.findViewById(R.id.progress_bar);
				ImageView imgView = (ImageView) view
						.findViewById(R.id.img_view);
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mImgDialog != null) {
							mImgDialog.dismiss();
						}
					}
				});
				loadRectImage(
						!url.startsWith("http") ? Uri.fromFile(new File(url))
								.toString() : url, imgView, progressBar);
				mImgDialog.setCancelable(true);
				mImgDialog.setContentView(view);
				mImgDialog.show();
			}
		}
	}

	/**
	 * Looks up the MediaStore DATA column for the Uri and returns the first row's value as a file
	 * path.
	 */
	private String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Loads with memory and disk caching; the progress bar shows from start until load, failure or
	 * cancel.
	 */
	private void loadRectImage(String uri, final ImageView imageView,
			final ProgressBar progressBar) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisc(true).build();
		ImageLoader.getInstance().displayImage(uri, imageView, options,
				new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						if (progressBar != null) {
							progressBar.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						if (progressBar != null) {
							progressBar.setVisibility(View.GONE);
						}
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						if (progressBar != null) {
							progressBar.setVisibility(View.GONE);
						}
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						if (progressBar != null) {
							progressBar.setVisibility(View.GONE);
						}
					}
				});
	}

	/**
	 * Looks the user up once when built. A tap opens HomeActivity for the signed-in user. For
	 * another user, a userType above 100 shows a notice, and any other type opens the user page.
	 * An unknown user does nothing.
	 */
	private class ImgClickLisenter implements View.OnClickListener {
		private UserInfo info;
		private boolean isMe;

		public ImgClickLisenter(long userId) {
			isMe = userId == IMApplication.getUserId_2();
			if (!isMe) {
				UserDao dao = new UserDao(ChatDetailActivity.this);
				info = dao.getUserInfoById(userId);
			}
		}

		@Override
		public void onClick(View v) {
			if (isMe) {
				enterMyPageActivity();
			} else {
				if (info != null) {
					if (info.userType > 100) {
						showNoticeDialog();
					} else {
						enterUserPageActivity(info.userId, info.nickName);
					}
				}
			}
		}
	}

	private void showNoticeDialog() {
		NoticeDialogFragment dialog = new NoticeDialogFragment(
				R.string.not_allow_user_notice);
		dialog.show(getSupportFragmentManager(), "noticeDialog");
	}

	/**
	 * Reports the chat as read up to lastMsgId. Offline, it shows a network error toast instead,
	 * which can repeat on each poll that appends rows.
	 */
	private void sendRequestChatRead(long chatId, long lastMsgId) {
		if (!NetUtils.isNetworkWell(this)) {
			ToastUtil.show(this, R.string.net_error);
		} else {
			new JsonChatRead(chatId, lastMsgId).sendRequest(new IMJsonHttpHandler());
		}
	}

	/**
	 * Opens showBigImage for the message's URL or local path.
	 */
	protected class ImageClickLisenter implements View.OnClickListener {
		private String url;

		public ImageClickLisenter(String url) {
			this.url = url;
		}

		@Override
		public void onClick(View v) {
			showBigImage(url);
		}

	}

	/**
	 * Fields of the pm.save_pm reply's data: the new message id, the chat row (used only when a
	 * new chat was created), and the server time.
	 */
	private class Data {
		@SerializedName("pmid")
		public long msgId;
		@SerializedName("pm_list")
		public ChatInfo chatInfo;
		@SerializedName("dateline")
		public long dateLine;
	}

	/**
	 * Adds the typed data payload to BaseResponse, which supplies isNeedLogin, isSucessed and msg.
	 */
	private class Response extends BaseResponse {
		public Data data;
	}

	/**
	 * One holder per inflated item_msg row, holding both bubble sides and the notice line.
	 * isReceived is recomputed on every bind because rows are recycled between senders.
	 */
	public class ViewHolder {
		LinearLayout layoutReceived;
		View layoutReceivedImg;
		ImageView imgVReceived;
		ImageView imgHeadReceived;
		ImageView imgReceived;
		TextView textMsgReceived;
		View textMsgReceived_all;
		TextView textTimeReceived;

		LinearLayout layoutSend;
		View layoutSendImg;
		ImageView imgVSend;
		ImageView imgHeadSend;
		MaskImage imgSend;
		TextView textMsgSend;
		View textMsgSendALl;
		TextView textTimeSend;
		TextView tvSendState;

		TextView textNotice;
		ImageView imgMsgSendFailed;
		ProgressBar msgSendProgressBar;

		boolean isReceived;
		View root;
	}

	private class MessageInfoAdapter extends AbstractAdapter<MessageInfo> {

		public MessageInfoAdapter(Context context, List<MessageInfo> data) {
			super(context, data);
		}

		/**
		 * Updates every row whose localMsgId matches, so duplicate keys change together, then
		 * redraws.
		 */
		public void changedMsgStatus(long msgId, long chatId, int msgStatus, String localMsgId) {
			for (MessageInfo msg : data) {
				if (localMsgId.equals(msg.localMsgId) && msg.localMsgId!=null) {
					msg.messageId = msgId;
					msg.chatId = chatId;
					msg.status = msgStatus;
				}
			}
			notifyDataSetChanged();
		}
		/**
		 * Inserts at a given index so GetDataTask can put older rows in front.
		 */
		public void addAll(int index, List<MessageInfo> list) {
			data.addAll(index, list);
			notifyDataSetChanged();
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		/**
		 * Reuses the holder stored in the row's tag. A tap on the failed icon hides it, shows the
		 * spinner and resends by type, reusing the row's dateLine and localMsgId.
		 */
		@Override
		public View createView(int position, View convertView,
				LayoutInflater inflater) {
			final MessageInfo info = getItem(position);
			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_msg, null);
				holder.layoutReceived = (LinearLayout) convertView
						.findViewById(R.id.layout_received);
				holder.layoutReceivedImg = convertView
						.findViewById(R.id.fl_img);
				holder.imgVReceived = (ImageView) convertView
						.findViewById(R.id.img_v_received);
				holder.imgHeadReceived = (ImageView) convertView
						.findViewById(R.id.img_head_received);
				holder.imgReceived = (ImageView) convertView
						.findViewById(R.id.fl_img);
				holder.textMsgReceived = (TextView) convertView
						.findViewById(R.id.received_msg);
				holder.textMsgReceived_all = convertView.findViewById(R.id.received_msg_all);
				holder.textTimeReceived = (TextView) convertView
						.findViewById(R.id.text_time_received);

				holder.layoutSend = (LinearLayout) convertView
						.findViewById(R.id.layout_send);
				holder.imgVSend = (ImageView) convertView
						.findViewById(R.id.img_v_send);
				holder.imgHeadSend = (ImageView) convertView
						.findViewById(R.id.img_head_send);
				holder.imgSend = (MaskImage) convertView
						.findViewById(R.id.img_send);
				holder.textMsgSend = (TextView) convertView
						.findViewById(R.id.send_msg);
				holder.textMsgSendALl = convertView.findViewById(R.id.send_msgAll);
				holder.textTimeSend = (TextView) convertView
						.findViewById(R.id.text_time_send);
				holder.tvSendState = (TextView) convertView
						.findViewById(R.id.tv_send_msg_state);
				holder.textNotice = (TextView) convertView
						.findViewById(R.id.text_notice);
				holder.imgMsgSendFailed = (ImageView) convertView
						.findViewById(R.id.img_send_failed);
				holder.msgSendProgressBar = (ProgressBar) convertView
						.findViewById(R.id.send_progress_bar);
				holder.root = convertView;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final ProgressBar _msgSendProgressBar = holder.msgSendProgressBar;
			holder.isReceived = info.userId != IMApplication.getUserId_2();
			if (holder.imgMsgSendFailed != null) {
				holder.imgMsgSendFailed
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								v.setVisibility(View.GONE);
								_msgSendProgressBar.setVisibility(View.VISIBLE);
								if (info.type == 3) {
									sendImage(info.message, info.dateLine,
											true, info.localMsgId);
								} else {
									sendRequestMessage(getUserId_2(), info.message, info.dateLine, info.localMsgId);
								}
							}
						});
			}
			
			initItemView(info, holder, position, getCount());
			return convertView;
		}
	}

	/**
	 * The menu depends on the message. An own failed message dated after screen open gets copy,
	 * delete and resend. Other images get delete only, copied from index 1. Anything else gets
	 * copy and delete. With a one-item menu, which is shifted by one so item 0 runs delete.
	 * Returns false, leaving the long press unconsumed.
	 */
	protected class MessageLongClickLisenter implements View.OnLongClickListener {

		private MessageInfo mInfo;

		public MessageLongClickLisenter(MessageInfo info) {
			mInfo = info;
		}

		@Override
		public boolean onLongClick(View v) {
			if (mInfo != null) {
				final String[] operations;
				/*
				 * 本人发送失败的消息可以做"复制、删除、重发"
				 */
				if (mInfo.status == 0
						&& mInfo.userId == IMApplication.getUserId_2()
						&& checkCurrentTimes(mInfo.dateLine)) {
					operations = mOperations;
				}
				/*
				 * 图片信息只可以做"删除"
				 */
				else if (mInfo.type == 3) {
					operations = new String[1];
					System.arraycopy(mOperations, 1, operations, 0, 1);
				} else {
					operations = new String[2];
					System.arraycopy(mOperations, 0, operations, 0, 2);
				}

				new AlertDialog.Builder(ChatDetailActivity.this).setItems(operations,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (mInfo != null
										&& operations.length == 1) {
									which++;
								}
								switch (which) {
								case 0:
									ClipboardManager manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
									manager.setText(mInfo == null ? ""
											: mInfo.message);
									break;
								case 1:
									deleteMsg(mInfo);
									break;
								case 2:
									if (mInfo.type == 3) {
										sendImage(mInfo.message, mInfo.dateLine,
												true, mInfo.localMsgId);
									} else {
										sendRequestMessage(getUserId_2(),
												mInfo.message, mInfo.dateLine,
												mInfo.localMsgId);
									}
									break;
								default:
									break;
								}
							}
						}).show();
			}
			return false;
		}

	}
}

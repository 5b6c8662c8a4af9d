/*
 * Shows a user's profile page. A TitleListView carries a profile card and a four-tab bar as header
 * views, and clicking a tab swaps the list's adapter to that tab's child fragment. loadData
 * fetches the profile through JsonUserProfile2, which reports a local result to an ILocalHandler
 * and a network result to an IMJsonHttpHandler. Both results go to initViews, which parses them
 * into mProfileInfo and then fills the card, the tab counts, the bind badges and the title
 * buttons. Most handlers read mProfileInfo, so they assume a profile has loaded, and mUserId must
 * be set before loadData or any tab switch.
 */
package com.calnotia.core.activity.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.JoinCreditActivity;
import com.calnotia.core.activity.ProjectModule.ProjectPageActivity;
import com.calnotia.core.activity.TipOffActivity;
import com.calnotia.core.activity.chat.ChatDetailActivity;
import com.calnotia.core.activity.setting.SettingActivity;
import com.calnotia.core.db.OrmHelper;
import com.calnotia.core.db.dao.ChatDao;
import com.calnotia.core.db.dao.MessageDao;
import com.calnotia.core.db.dao.UserDao;
import com.calnotia.core.db.model.ChatInfo;
import com.calnotia.core.db.model.UserInfo;
import com.calnotia.core.fragment.BaseFragment;
import com.calnotia.core.http.ILocalHandler;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonAddBlackList;
import com.calnotia.core.http.json.JsonFriendDelete;
import com.calnotia.core.http.json.JsonNormalPost;
import com.calnotia.core.http.json.JsonRemoveBlackList;
import com.calnotia.core.http.json.JsonSayHi;
import com.calnotia.core.http.json.JsonUserProfile2;
import com.calnotia.core.http.json.JsonUserRequestAllow;
import com.calnotia.core.model.BaseResponse;
import com.calnotia.core.model.JsonResponse;
import com.calnotia.core.model.UserProfileInfo;
import com.calnotia.core.utils.AnimRepeatUtil;
import com.calnotia.core.utils.DialogUtils;
import com.calnotia.core.utils.InternetFastBlur;
import com.calnotia.core.utils.ViewUtils;
import com.calnotia.core.utils.WeiboShare;
import com.calnotia.core.utils.WeixinShare;
import com.calnotia.core.widget.CustomDialog;
import com.calnotia.core.widget.TitleListView;
import com.calnotia.core.widget.TransitionAnimation;
import com.calnotia.core.widget.title.TitleView;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.evvilio.common.data.BaseJsonMode;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.NetUtils;
import com.evvilio.common.utils.ToastUtil;
import com.evvilio.common.widget.AlertDialogFragment;
import com.evvilio.common.widget.ConfirmDialog;
import com.evvilio.common.widget.EditTextDialog;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The fragment is its own OnClickListener so the four tab buttons share one onClick. Other buttons
 * use the listener fields declared further down.
 */
public class BaseUserFragment extends BaseFragment implements OnClickListener {

	/**
	 * This one list hosts the userHead card, the headRoot container, a footer and the adapter of
	 * whichever tab is current.
	 */
	TitleListView mTitleListView;
	TitleView titleBar;
	PopupWindow mTipsPop;
	// 布局
	View userHead;
	/**
	 * The four tab fragments are created lazily on their first tab click and kept for later
	 * switches. Only their adapters and header views are placed on mTitleListView.
	 */
	UserDetailFragment detailFragment;
	UserNeedFragment needFragment;
	UserBlogFragment blogFragment;
	ProjectListFragment projectListFragment;

	/**
	 * Background image picked by gender. loadGenderBGAnim swaps or cross-fades it.
	 */
	ImageView mSexBg;
	// user info控件
	UserProfileInfo mProfileInfo;
	TextView mCredit;
	LinearLayout AnimRoot;
	TextView mName;
	TextView mExpanName;
	TextView mCity;
	TextView mStatus;
	TextView mDomain;
	ImageView mImgHead;
	ImageView mFastBGView;
	View mQRMini;
	LinearLayout headRoot;
	View mScollTop;
	/**
	 * The tab chosen last. onResume compares it by reference with the tab fields to decide what to
	 * refresh.
	 */
	Fragment mCurFragment;
	/**
	 * The avatar bitmap, set when the avatar image finishes loading. getShareBitmap falls back to
	 * a default drawable while it is null.
	 */
	Bitmap logoBitmap;
	// 用户ID
	protected long mUserId;
	PopupWindow mPopMenu;
	PopupWindow mSharePopup;
	/**
	 * Created on the first showPopMenu call. The blacklist and friend-delete callbacks only
	 * rebuild the menu when it is non-null.
	 */
	UserPageActivity.ButtonItemAdapter mButtonItemAdapter;
	/**
	 * Must be called before loadData and before the need, blog or project tabs are shown, since
	 * they read mUserId.
	 */
	public void setUserId(long mUserId) {
		this.mUserId = mUserId;

	}

	boolean GenderAnim = true;
	/**
	 * Kept so later greeting clicks reuse one dialog instead of adding a second one under the same
	 * tag.
	 */
	EditTextDialog mSayHiDialog;
	TitleView mTitleView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_project_page_listview, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mScollTop = view.findViewById(R.id.scrollTop);
		mTitleListView = (TitleListView) view.findViewById(R.id.TitleList);
		// The card is inflated on its own and added as the first header, so it scrolls with the
		// list content.
		userHead = View
				.inflate(view.getContext(), R.layout.fragment_base_user_head, null);
		mTitleListView.addHeaderView(userHead);
		// An empty vertical container added as the second header. Each tab fragment puts its own
		// header views into it through addHeader.
		headRoot = new LinearLayout(view.getContext());
		headRoot.setOrientation(LinearLayout.VERTICAL);
		mTitleListView.addHeaderView(headRoot);
		titleBar = (TitleView) view.findViewById(R.id.TitleBar);
		// A fully transparent title background. The list is handed the title bar and the
		// scroll-to-top view to manage.
		titleBar.setTitleBackgroud(new ColorDrawable(0x00000000));
		mTitleListView.setTitle(titleBar);
		mTitleListView.setFastTop(mScollTop);
		View foot = com.calnotia.core.utils.ViewUtils
				.getBottomBarHeightView(mTitleListView.getContext());
		mTitleListView.addFooterView(foot);
		mSexBg = (ImageView) userHead.findViewById(R.id.bgSex);
		Drawable man = mSexBg.getResources().getDrawable(
				R.drawable.ic_user_bg_man);
		Drawable woman = mSexBg.getResources().getDrawable(
				R.drawable.ic_user_bg_woman);
		// loadGenderBGAnim stores 1 for a male profile and 2 otherwise, and treats -1 as no
		// earlier value. Any value below 2, -1 included, starts on the man image here, so the card
		// shows the last profile's background until data arrives.
		if (IMApplication.LAST_GENTER < 2) {
			mSexBg.setImageDrawable(man);
		} else {
			mSexBg.setImageDrawable(woman);
		}

		mFastBGView = (ImageView) userHead.findViewById(R.id.head_bg);
		mCredit = (TextView) userHead.findViewById(R.id.credits);
		mName = (TextView) userHead.findViewById(R.id.Name);
		mExpanName = (TextView) userHead.findViewById(R.id.expanName);
		mCity = (TextView) userHead.findViewById(R.id.city);
		mStatus = (TextView) userHead.findViewById(R.id.state);
		mDomain = (TextView) userHead.findViewById(R.id.domain);
		AnimRoot = (LinearLayout) userHead.findViewById(R.id.animAlpha);
		mImgHead = (ImageView) userHead.findViewById(R.id.Imghead);
		// All four tab buttons route to this fragment's onClick, which keeps exactly one of them
		// selected.
		userHead.findViewById(R.id.RadioGroup).findViewById(R.id.root_btn_page)
				.setOnClickListener(this);
		userHead.findViewById(R.id.RadioGroup).findViewById(R.id.root_btn_need)
				.setOnClickListener(this);
		userHead.findViewById(R.id.RadioGroup).findViewById(R.id.root_btn_proj)
				.setOnClickListener(this);
		userHead.findViewById(R.id.RadioGroup).findViewById(R.id.root_btn_blog)
				.setOnClickListener(this);
		mQRMini = userHead.findViewById(R.id.MiniQR);
		// Calls onClick directly to start on the detail tab. This creates detailFragment and sets
		// its adapter before any profile data exists.
		onClick(userHead.findViewById(R.id.RadioGroup).findViewById(R.id.root_btn_page));
		mScollTop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Scrolls back to the first row, which is the profile card.
				mTitleListView.setSelectionFromTop(0, 0);
			}
		});
	}

	// 界面标题
	//更新title
	void loadTitle() {
		// Called from initViews after mProfileInfo is set, so it needs a loaded profile. All five
		// action views are hidden first and then only those matching the relation are shown, so a
		// reload never leaves buttons from an earlier state.
		setPageTitle(mProfileInfo.nickName);
		// 初始将按钮隐藏
		userHead.findViewById(R.id.btns).setVisibility(View.GONE);
		userHead.findViewById(R.id.SayHi).setVisibility(View.GONE);
		userHead.findViewById(R.id.userPass).setVisibility(View.GONE);
		userHead.findViewById(R.id.vertify).setVisibility(View.GONE);
		userHead.findViewById(R.id.userMiss).setVisibility(View.GONE);
		// 自己查看自己的时候显示左右侧标题按钮
		if (mUserId == IMApplication.getUserId_2()) {
			// On one's own page the left title button opens settings, the right one opens the
			// profile editor, and the QR card entry becomes visible.
			titleBar.setLeftImg(R.drawable.ic_set, mSettingListener);
			titleBar.setRightImg(R.drawable.ic_publish_need, mEditListener);
			mQRMini.setVisibility(View.VISIBLE);
			mQRMini.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The QR card needs completed registration. The profile is passed to
					// QRCodeActivity as Gson JSON under USER_INFO.
					if(!IMApplication.getUserInfoRegisterState()){
						DialogUtils.showConfirmFillConfig(v.getContext());
					}else{
						Intent i = new Intent(v.getContext(), QRCodeActivity.class);
						i.putExtra("USER_INFO", new Gson().toJson(mProfileInfo));
						startActivity(i);
					}
				}
			});
			// verify 0 offers the verification entry here. Values 1 and 2 instead get a badge in
			// loadUserProfile.
			if (mProfileInfo.verify == 0) {
				userHead.findViewById(R.id.vertify).setVisibility(
						View.VISIBLE);
				userHead.findViewById(R.id.btns).setVisibility(View.VISIBLE);
				userHead.findViewById(R.id.vertify).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(!IMApplication.getUserInfoRegisterState()){
									DialogUtils.showConfirmFillConfig(v.getContext());
								}else{
								updateUserAction("实名认证");								
								Intent intent = new Intent();
								intent.setClass(getContext(),
										VertificationActivity.class);
								// The profile email goes to VertificationActivity under
								// email_address.
								intent.putExtra("email_address", mProfileInfo.email);
								getContext().startActivity(intent);
								}
							}
						});
			}
		} else {
			// 与好友已经是好友
			if (mProfileInfo.state == 2) {
				userHead.findViewById(R.id.btns).setVisibility(View.VISIBLE);
				userHead.findViewById(R.id.SayHi).setVisibility(View.VISIBLE);
				((TextView) userHead.findViewById(R.id.HiContent)).setText("聊天");
				// For friends the button label becomes chat. enterChatListener then opens the
				// existing conversation or starts a new one.
				userHead.findViewById(R.id.SayHi).setOnClickListener(
						enterChatListener);
			} else {
				// 非好友且没有验证消息时(不可聊天 只可打招呼)
				if (mProfileInfo.userMsgList == null) {
					userHead.findViewById(R.id.btns).setVisibility(View.VISIBLE);
					userHead.findViewById(R.id.SayHi).setVisibility(
							View.VISIBLE);
					((TextView) userHead.findViewById(R.id.HiContent))
							.setText("打招呼");
					userHead.findViewById(R.id.SayHi).setOnClickListener(
							SayHiListener);
				} else {
					// from is read only when the host is UserPageActivity. Otherwise it stays
					// empty and cannot match greeting.
					String from = "";
					if (getContext() instanceof UserPageActivity) {
						from = ((UserPageActivity) getActivity()).getFrom();
					}
					// 非好友验证流程
					boolean isAddVertify = mProfileInfo.userMsgList != null
							&& !mProfileInfo.userMsgList.isEmpty();
					// A null userMsgList went to the greeting branch above, so only a list reaches
					// this point. A non-empty list shows accept and ignore. An empty list shows
					// them only when from trims to greeting, and with from empty no action button
					// appears at all.
					if (isAddVertify
							|| (!TextUtils.isEmpty(from) && "greeting"
									.equals(from.trim()))) {
						userHead.findViewById(R.id.btns).setVisibility(
								View.VISIBLE);
						userHead.findViewById(R.id.userPass).setVisibility(
								View.VISIBLE);
						userHead.findViewById(R.id.userPass)
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View view) {
										if (getActivity() instanceof UserPageActivity) {
											// The request id comes from the host activity. On
											// success loadData runs again, so loadTitle redraws
											// the buttons for the new friendship state.
											long requestId = ((UserPageActivity) getActivity())
													.getRequestId();
											updateUserAction("通过验证");
											sendRequestFriendRequestDo(
													requestId,
													new IRequestLisenter() {
														@Override
														public void onSuccessed() {
															loadData();
														}
													});
										}
									}
								});
						userHead.findViewById(R.id.userMiss).setVisibility(
								View.VISIBLE);
						// Ignoring only closes the host activity. No request is sent.
						userHead.findViewById(R.id.userMiss).setOnClickListener(
								new OnClickListener() {
									@Override
									public void onClick(View v) {
										((Activity) v.getContext()).finish();
									}
								});
					}
				}
			}
			// 更多操作
			titleBar.setRightImg(R.drawable.ic_more,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Other users' pages get a more button in the title, which opens the
							// action menu anchored to that button.
							showPopMenu(v);
						}
					});
		}
	}

	/**
	 * The reply is parsed as JsonResponse<Object>. An unparsable reply does nothing, a
	 * login-required reply opens the re-login dialog, and the listener runs only on success.
	 * Failures are left entirely to the base handler.
	 */
	private void sendRequestFriendRequestDo(long requestId,
			final IRequestLisenter lisenter) {
		new JsonUserRequestAllow(requestId).sendRequest(new IMJsonHttpHandler() {
			@Override
			public void onSuccess(String successMsg) {
				super.onSuccess(successMsg);
				JsonResponse<Object> resp = JsonUtils.string2Obj(
						successMsg, new TypeToken<JsonResponse<Object>>() {
						});
				if (resp != null) {
					if (resp.isNeedLogin() || resp.isReLogin()) {
						showReLoginDialog();
					} else {
						if (resp.isSuccessed() && lisenter != null) {
							lisenter.onSuccessed();
						}
					}
				}
			}

			@Override
			public void onFailure(int errorCode, String errorMsg) {
				super.onFailure(errorCode, errorMsg);
			}
		});
	}

	/**
	 * This callback only reports success. Callers get no signal on failure.
	 */
	private interface IRequestLisenter {
		void onSuccessed();
	}

	/**
	 * Greeting needs completed registration. Without it the fill-profile prompt is shown instead.
	 */
	View.OnClickListener SayHiListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(IMApplication.getUserInfoRegisterState()){
				showSayHiDialog(mUserId);
			}else{
				DialogUtils.showConfirmFillConfig(v.getContext());
			}
		}
	};

	/**
	 * The confirm listener captures the userId of the first call. Later calls reuse that dialog
	 * and show it again only while it is not visible.
	 */
	private void showSayHiDialog(final long userId) {
		if(mSayHiDialog == null){
			mSayHiDialog = new EditTextDialog(
					R.string.say_hello_max, R.string.say_hi_tips,
					R.string.cancel, R.string.confirm);
			mSayHiDialog
					.setIConfirmDialogCliclLisenter(new EditTextDialog.IConfirmDialogCliclLisenter() {
						@Override
						public void onConfirm(String content) {
							updateUserAction(getString(R.string.say_hello));
							// Sends type 0 with no listener, so the only feedback is the server
							// message toast.
							sendRequestSayHi(userId, content,0, null);
						}
	
						@Override
						public void onCancel(String content) {
						}
					});
			mSayHiDialog.show(getChildFragmentManager(),
					"friendDialog");
		}else if(!mSayHiDialog.isVisible()){
			mSayHiDialog.show(getChildFragmentManager(),
					"friendDialog");
		}
	}

	private void sendRequestSayHi(final long userId, String saidContent,
			int type, final IRequestLisenter lisenter) {
		// With a poor network this toasts and returns before building any request.
		if (!NetUtils.isNetworkWell(getActivity())) {
			ToastUtil.show(getActivity(), R.string.net_error);
			return;
		}
		new JsonSayHi(userId, saidContent,type).sendRequest(
				new IMJsonHttpHandler() {
					@Override
					public void onSuccess(String successMsg) {
						super.onSuccess(successMsg);
						JsonResponse<Object> resp = JsonUtils.string2Obj(successMsg,
								new TypeToken<JsonResponse<Object>>() {
								});
						if (resp != null) {
							if (resp.isNeedLogin() || resp.isReLogin()) {
								showReLoginDialog();
							} else {
								// The server message is toasted whenever it is non-empty, on
								// success or failure alike.
								if (!TextUtils.isEmpty(resp.msg)) {
									ToastUtil.show(BaseUserFragment.this.getActivity(),
											resp.msg);
								}
								if (resp.isSuccessed() && lisenter != null) {
									lisenter.onSuccessed();
								}
							}
						}
					}
				});
	}

	/**
	 * The chat key lists both user ids with the smaller one first. For example, ids 30 and 7 give
	 * "7,30" whichever side is viewing. clearUserData builds the same key. A type-1 chat found
	 * under that key opens by chatId, otherwise the screen opens by userId. Viewing one's own id
	 * does nothing.
	 */
	View.OnClickListener enterChatListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!IMApplication.getUserInfoRegisterState()){
				DialogUtils.showConfirmFillConfig(v.getContext());
			}else{
				updateUserAction("聊天");
				long myId = IMApplication.getUserId_2();
				if (myId != mUserId) {
					String userIds;
					if (myId > mUserId) {
						userIds = mUserId + "," + myId;
					} else {
						userIds = myId + "," + mUserId;
					}
					ChatInfo info = new ChatDao(getActivity())
							.getChatInfoByUserIdsAndType(userIds, 1);
					if (info == null) {
						enterChatDetailActivity(mUserId, 0);
					} else {
						enterChatDetailActivity(0, info.chatId);
					}
				}
			}
		}
	};

	/**
	 * Only positive ids are added as extras, so a 0 argument leaves that extra out. Each caller
	 * passes exactly one of the two.
	 */
	private void enterChatDetailActivity(long userId, long chatId) {
		Intent intent = new Intent();
		if (chatId > 0) {
			intent.putExtra("chatId", chatId);
		}
		if (userId > 0) {
			intent.putExtra("userId", userId);
		}
		intent.setClass(getActivity(), ChatDetailActivity.class);
		startActivity(intent);
	}

	/**
	 * Hides the animated btn_need_shape and deselects all four tabs before selecting the clicked
	 * one. Each case lazily creates its fragment, hands it the user id, mounts its header into
	 * headRoot, swaps the list adapter and calls show. The default case records detailFragment
	 * without touching the list.
	 */
	@Override
	public void onClick(View v) {
		userHead.findViewById(R.id.btn_need_shape).setVisibility(View.GONE);
		userHead.findViewById(R.id.RadioGroup).findViewById(R.id.root_btn_page).setSelected(
				false);
		userHead.findViewById(R.id.RadioGroup).findViewById(R.id.root_btn_need).setSelected(
				false);
		userHead.findViewById(R.id.RadioGroup).findViewById(R.id.root_btn_proj).setSelected(
				false);
		userHead.findViewById(R.id.RadioGroup).findViewById(R.id.root_btn_blog).setSelected(
				false);
		v.setSelected(true);
		getChildFragmentManager().beginTransaction();
		Fragment curFragment;
		switch (v.getId()) {
		case R.id.root_btn_page:
			if (detailFragment == null) {
				detailFragment = new UserDetailFragment();
			}
			// The detail tab gets no user id. initViews feeds it the loaded profile through
			// setUserInfo.
			detailFragment.addHeader(headRoot, mTitleListView);
			mTitleListView.setAdapter(detailFragment.getAdapter());
			detailFragment.show();
			curFragment = detailFragment;
			break;
		case R.id.root_btn_need:
			if (needFragment == null) {
				needFragment = new UserNeedFragment();
			}
			needFragment.setUserId(mUserId);
			needFragment.addHeader(headRoot, mTitleListView);
			mTitleListView.setAdapter(needFragment.getAdapter());
			needFragment.show();
			curFragment = needFragment;
			break;
		case R.id.root_btn_blog:
			if (blogFragment == null) {
				blogFragment = new UserBlogFragment();
			}
			blogFragment.setUserId(mUserId);
			blogFragment.addHeader(headRoot, mTitleListView);
			mTitleListView.setAdapter(blogFragment.getAdapter());
			blogFragment.show();
			curFragment = blogFragment;
			break;
		case R.id.root_btn_proj:
			if (projectListFragment == null) {
				projectListFragment = new ProjectListFragment();
			}
			projectListFragment.setUserId(mUserId);
			projectListFragment.addHeader(headRoot, mTitleListView);
			mTitleListView.setAdapter(projectListFragment.getAdapter());
			projectListFragment.show();
			curFragment = projectListFragment;
			break;
		default:
			if (detailFragment == null) {
				detailFragment = new UserDetailFragment();
			}
			curFragment = detailFragment;
			break;
		}
		mCurFragment = curFragment;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only the blog and need tabs reload on resume. The detail and project tabs keep their
		// current content.
		if (mCurFragment == blogFragment) {
			blogFragment.onRefresh();
		} else if (mCurFragment == needFragment) {
			needFragment.onRefresh();
		}
	}

	/**
	 * Only affects whether the first load shows a spinner. Reloads never show one, because
	 * mProfileInfo is set by then.
	 */
	boolean isShowLoading = true;

	public void showLoading(boolean flag) {
		isShowLoading = flag;
	}

	
	/**
	 * The spinner appears only before any profile exists and while isShowLoading is true. The
	 * local handler renders cached JSON. Only when the network is poor does it dismiss the
	 * spinner, and with empty cached JSON it toasts and stops. Otherwise the network handler
	 * dismisses the spinner.
	 */
	public void loadData() {
		if (mProfileInfo == null && isShowLoading) {
			showLoadingDialog(R.string.data_loading, true);
		}
		String from = "";
		if (getContext() instanceof UserPageActivity) {
			from = ((UserPageActivity) getActivity()).getFrom();
		}
		new JsonUserProfile2(mUserId, from).sendRequest(new ILocalHandler(){
			@Override
			public void onSuccessed(String json) {
				if(!NetUtils.isNetworkWell(getContext())){
					dismissLoadingDialog();
					if(TextUtils.isEmpty(json)){
						ToastUtil.show(getActivity(),
								R.string.net_error);
						return;
					}
				}
				initViews(json);
				if(mProfileInfo != null){
					titleBar.setTitle(mProfileInfo.nickName,null);
				}
				titleBar.getTitleTextView().setVisibility(View.INVISIBLE);
			}
		},new IMJsonHttpHandler(){
			@Override
			public void onSuccess(String json) {
				super.onSuccess(json);
				dismissLoadingDialog();
				// Network results render like local ones, then may show the first-visit tip. The
				// title text is set and then hidden.
				compareJson(json);
				initViews(json);
				showTip();
				if(mProfileInfo != null){
					titleBar.setTitle(mProfileInfo.nickName,null);
				}
				titleBar.getTitleTextView().setVisibility(View.INVISIBLE);
				final boolean isMe = mUserId == IMApplication.getUserId_2();
				// Own page: the pulse runs when its flag is unsaved and the tip was already seen.
				// For example, unsaved flag but tip not yet seen means no pulse. Other users'
				// pages depend only on the other-user flag. Each flag is saved after one run, so
				// the pulse plays once.
				boolean isSplashAnim = isMe?!IMApplication.getUserSplashAnim() && IMApplication.getUserSkillTips():!IMApplication.getOtherUserSplashAnim();
				if(isSplashAnim){
					AnimRepeatUtil.startAnim(userHead.findViewById(R.id.btn_need_shape), AnimationUtils.loadAnimation(getContext(), R.anim.anim_scale_out), 1,true, 
							new AnimRepeatUtil.AnimationEndListener() {
								@Override
								public void animationEnd() {
									if(isMe){
										IMApplication.saveUserSplashAnim(true);
									}else{
										IMApplication.saveOtherUserSplashAnim(true);
									}
								}
							});
				}
			}
			
			@Override
			public void onFailure(int errorCode, String errorMsg) {
				super.onFailure(errorCode, errorMsg);
				dismissLoadingDialog();
				// Only dismisses the spinner and toasts the error. Views keep whatever they showed
				// before.
				ToastUtil.show(BaseUserFragment.this.getActivity(), errorMsg);
			}
		});
	}

	/**
	 * JSON goes into the private Response type, whose data field maps to profileInfo. An
	 * unparsable reply or a null data field leaves every view and mProfileInfo unchanged. A
	 * login-required reply opens the re-login dialog and stops.
	 */
	private void initViews(String json) {
		Response info = JsonUtils
				.string2Obj(json, Response.class);
		if (info != null) {
			if (info.isNeedLogin()) {
				showReLoginDialog();
				return;
			}

			if (info.profileInfo != null) {
				// When the profile is the logged-in user's own, it is cached app-wide as JSON, and
				// the avatar URL is stored further down.
				if (info.profileInfo.userId == IMApplication.getUserId_2()) {
					IMApplication
							.saveUserInfo(new Gson().toJson(info.profileInfo));
				}
				mCredit.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						startActivity(new Intent(v.getContext(),JoinCreditActivity.class));
					}
				});
				Rect rect = new Rect();
				mCredit.getHitRect(rect);
				// Extends the credits hit area 30 pixels downward. For example, a hit rect of
				// (10,20,110,60) becomes (10,20,110,90) before being wrapped in a TouchDelegate.
				Rect expandedRect = new Rect(rect.left, rect.top, rect.right, rect.bottom+30);
				mCredit.setTouchDelegate(new TouchDelegate(expandedRect, mCredit));
				
				// Assigned before the calls below, because each of them reads mProfileInfo.
				mProfileInfo = info.profileInfo;
				// Only the detail tab is fed the profile object. The other tabs load their lists
				// by user id.
				if (detailFragment != null) {
					detailFragment.setUserInfo(mProfileInfo);
					detailFragment.loadData();
				}
				if (mProfileInfo.userId == IMApplication.getUserId_2()) {
					IMApplication.saveUserImgUrl(mProfileInfo.imgUrl);
				}
				loadGenderBGAnim();
				// The blurred card background arrives later through a callback built from the
				// large image URL.
				InternetFastBlur.fasetBlur(mProfileInfo.imgBigUrl,
						new InternetFastBlur.IFastBlurBitmap() {
							@Override
							public void getFastBitmap(Bitmap bp) {
								mFastBGView.setImageBitmap(bp);
							}
						});
				((TextView) getView().findViewById(R.id.btn_need)).setText("需求("
						+ mProfileInfo.needMyCount + ")");
				((TextView) getView().findViewById(R.id.btn_proj)).setText("项目("
						+ mProfileInfo.projectCount + ")");
				((TextView) getView().findViewById(R.id.btn_blog)).setText("创业说("
						+ mProfileInfo.blogCount + ")");
				// Badges, then the card text, then the title and buttons, which depend on state
				// and verify.
				loadBindIcon();
				loadUserProfile();
				loadTitle();
			}
		}
	}
	public void setGenderAnim(boolean anim){
		GenderAnim = anim;
	}

	/**
	 * gender is 1 when the trimmed field equals 男 and 2 otherwise. If it differs from a known
	 * LAST_GENTER, the background cross-fades for 1000 ms from the old image to the new one.
	 * Otherwise the image is set directly. For example, LAST_GENTER 1 with a female profile fades
	 * man to woman, while -1 sets the image at once. LAST_GENTER is updated either way.
	 */
	void loadGenderBGAnim() {
		Drawable man = mSexBg.getResources().getDrawable(
				R.drawable.ic_user_bg_man);
		Drawable woman = mSexBg.getResources().getDrawable(
				R.drawable.ic_user_bg_woman);
		int gender = "男".equals(mProfileInfo.gender.trim()) ? 1 : 2;
		if (gender != IMApplication.LAST_GENTER
				&& IMApplication.LAST_GENTER != -1) {
			TransitionAnimation transitionDrawable = new TransitionAnimation(
					man, woman, mSexBg);
			IMApplication.LAST_GENTER = gender;
			if(gender == 1){
				// For a male profile the fade is rebuilt in the woman-to-man direction.
				transitionDrawable = new TransitionAnimation(woman, man, mSexBg);
			}
			transitionDrawable.setDuration(1000);
			transitionDrawable.setInterpolator(new AccelerateInterpolator());
			mSexBg.startAnimation(transitionDrawable);
		} else {
			if(gender == 1){
				mSexBg.setImageDrawable(man);
			}else{
				mSexBg.setImageDrawable(woman);
			}
			IMApplication.LAST_GENTER = gender;
		}
	}
	void showTip(){
		// Runs for one's own profile, or when no profile is loaded. It shows only while the tip
		// flag is unsaved and no tip popup exists, so reloads never stack overlays.
		if(mProfileInfo == null || IMApplication.getUserId_2() == mProfileInfo.userId){
			if(!IMApplication.getUserSkillTips() && mTipsPop == null){
				LinearLayout layout = new LinearLayout(getContext());
				layout.setOrientation(LinearLayout.VERTICAL);
				// Insets are scaled from TITLE_HEIGH. With 100 pixels, for example, the top
				// padding is 170 and the text's right padding is 150.
				layout.setPadding(0, (int) (IMApplication.TITLE_HEIGH*1.7), 0, 0);
				TextView textView = new TextView(getContext());
				textView.setText("你的二维码名片就在这,\n给别人扫一扫，即刻加你为好友!");
				// -1 and -2 are the MATCH_PARENT and WRAP_CONTENT layout constants.
				textView.setLayoutParams(new LinearLayout.LayoutParams(-1,-2));
				textView.setTextColor(0xffffffff);
				textView.setGravity(Gravity.RIGHT);
				textView.setTextSize(14);
				textView.setPadding(0, 0, (int) (IMApplication.TITLE_HEIGH*1.5), 0);
				LinearLayout bottomLayout = new LinearLayout(getContext());
				bottomLayout.setLayoutParams(new LinearLayout.LayoutParams(-1,-2));
				View temp = new View(getContext());
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1,-2);
				lp.weight = 1.0f;
				// The weight-1 spacer takes the free width and pushes the arrow image to the right
				// edge.
				temp.setLayoutParams(lp);
				ImageView img = new ImageView(getContext());
				img.setScaleType(ImageView.ScaleType.FIT_END);
				img.setImageResource(R.drawable.ic_user_tip);
				bottomLayout.addView(temp);
				bottomLayout.addView(img);
				layout.setGravity(Gravity.RIGHT);
				layout.setLayoutParams(new LinearLayout.LayoutParams(-1,-1));
				layout.setBackgroundColor(0xCC000000);
				layout.addView(textView);
				layout.addView(bottomLayout);
				layout.setMinimumWidth(getContext().getResources().getDisplayMetrics().widthPixels);
				layout.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Tapping the overlay saves the flag. Any other dismissal also saves it
						// through onDismiss, which clears mTipsPop so the guard above works again.
						IMApplication.saveUserSkillTips(true);
						mTipsPop.dismiss();
					}
				});
				mTipsPop = new PopupWindow(layout, -1, -1);
				mTipsPop.setFocusable(true);
				mTipsPop.setOutsideTouchable(true);
				// A background drawable together with outside-touchable lets taps outside the
				// popup dismiss it.
				mTipsPop.setBackgroundDrawable(new BitmapDrawable());
				mTipsPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						IMApplication.saveUserSkillTips(true);
						mTipsPop = null;
					}
				});
				mTipsPop.showAtLocation(mQRMini, Gravity.TOP, 0, 0);		
			}
		}
	}

	/**
	 * Each badge shows only when its flag is exactly 1. Any other value hides it.
	 */
	void loadBindIcon() {
		userHead.findViewById(R.id.bind_weibo).setVisibility(
				mProfileInfo.weiboVerify == 1 ? View.VISIBLE : View.GONE);
		userHead.findViewById(R.id.bind_qq).setVisibility(
				mProfileInfo.qqVerify == 1 ? View.VISIBLE : View.GONE);
		userHead.findViewById(R.id.bind_phone).setVisibility(
				mProfileInfo.mobileVerify == 1 ? View.VISIBLE : View.GONE);
		userHead.findViewById(R.id.bind_mail).setVisibility(
				mProfileInfo.emailVerify == 1 ? View.VISIBLE : View.GONE);
		userHead.findViewById(R.id.bind_weixin).setVisibility(
				mProfileInfo.weixinVerify == 1 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Credits text, the avatar, which is also kept for sharing, the verify badge (1 gives vip, 2
	 * gives img_vc, others hide it), and then the name, title, status, domains and info lines.
	 */
	void loadUserProfile() {
		mCredit.setText(String.valueOf(mProfileInfo.credits));
		IMApplication.loadImage(mProfileInfo.imgUrl, mImgHead, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				// 头像用于分享
				logoBitmap = loadedImage;
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
		// 认证标识
		ImageView vertifyIcon = (ImageView) userHead.findViewById(R.id._vertify);
		if (mProfileInfo.verify == 1) {
			vertifyIcon.setImageResource(R.drawable.vip);
			vertifyIcon.setVisibility(View.VISIBLE);
		} else if (mProfileInfo.verify == 2) {
			vertifyIcon.setImageResource(R.drawable.img_vc);
			vertifyIcon.setVisibility(View.VISIBLE);
		} else {
			vertifyIcon.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(mProfileInfo.backName)) {
			String str = mProfileInfo.nickName + "  (" + mProfileInfo.backName + ")";
			SpannableString span = new SpannableString(str);
			// Greys everything after the nickname. For example, nickName Li with backName Bo gives
			// "Li  (Bo)", with grey from index 2 to 8 covering the spaces and brackets.
			span.setSpan(new ForegroundColorSpan(mName.getResources().getColor(R.color.text_grey3)), mProfileInfo.nickName.length(), str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			mName.setText(span);
		} else {
			mName.setText(mProfileInfo.nickName.trim());
		}
		mName.getPaint().setFakeBoldText(true);
		if (!TextUtils.isEmpty(mProfileInfo.explainName)) {
			mExpanName.setText(mProfileInfo.explainName.trim());
		} else {
			mExpanName.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(mProfileInfo.phases)) {
			// The unverified suffix is added only when verify is not 2 and the phases text
			// contains 投资人.
			if (mProfileInfo.verify != 2 && mProfileInfo.phases.contains("投资人")) {
				mStatus.setText("目前状态:" + mProfileInfo.phases.trim() + "(未认证)");
			} else {
				mStatus.setText("目前状态:" + mProfileInfo.phases.trim());
			}
		} else {
			mStatus.setVisibility(View.GONE);
		}
		// Non-blank entries are joined with trailing commas, the label is prefixed and the last
		// character is cut. For example, ["AI"," ","Web"] gives "AI,Web,", then "关注领域:AI,Web," and
		// finally "关注领域:AI,Web".
		if (mProfileInfo.domainList != null && !mProfileInfo.domainList.isEmpty()) {
			StringBuffer buffer = new StringBuffer();
			for (String domain : mProfileInfo.domainList) {
				if (!TextUtils.isEmpty(domain.trim())) {
					buffer.append(domain + ",");
				}
			}
			if (buffer.length() <= 0) {
				mDomain.setVisibility(View.GONE);
			}
			buffer.insert(0, "关注领域:");
			// 去掉末尾的逗号
			mDomain.setText(buffer.toString().substring(0, buffer.length() - 1));
		} else {
			mDomain.setVisibility(View.GONE);
		}
		// The line is built as province|city, then age range, then gender, then orientation,
		// joined by commas. Province P, city C, age 20-30, gender 男 and orientation X give
		// "P|C,20-30,男,X". With empty province and age only the gender remains.
		StringBuffer buffer = new StringBuffer();
		if (!TextUtils.isEmpty(mProfileInfo.province)) {
			buffer.append(mProfileInfo.province);
			buffer.append("|");
			buffer.append(mProfileInfo.city);
		}
		if (buffer.length() > 0) {
			buffer.append(",");
		}
		if (!TextUtils.isEmpty(mProfileInfo.ageReange)) {
			buffer.append(mProfileInfo.ageReange);
		}
		if (buffer.length() > 0) {
			buffer.append(",");
		}
		buffer.append(mProfileInfo.gender);
		if (!TextUtils.isEmpty(mProfileInfo.orient)) {
			buffer.append(",");
			buffer.append(mProfileInfo.orient);
		}
		mCity.setText(buffer.toString());
	}

	/**
	 * On success it sets black to 1 and rebuilds the menu, which now offers removal. A poor
	 * network toasts and sends nothing.
	 */
	private void sendRequestAddBlackList(final long blackId) {
		if (!NetUtils.isNetworkWell(getContext())) {
			ToastUtil.show(getContext(), R.string.net_error);
			return;
		}
		new JsonAddBlackList(blackId).sendRequest(new IMJsonHttpHandler() {
			@Override
			public void onSuccess(String successMsg) {
				super.onSuccess(successMsg);
				JsonResponse<Object> resp = JsonUtils.string2Obj(
						successMsg, new TypeToken<JsonResponse<Object>>() {
						});
				if (resp != null) {
					if (resp.isNeedLogin()) {
						showReLoginDialog();
					} else {
						if (resp.isSuccessed() && mButtonItemAdapter != null) {
							mProfileInfo.black = 1;
							List<UserPageActivity.Operation> list = getButtonItemList();
							mButtonItemAdapter.setList(list);
						}
					}
				}
			}
		});
	}

	/**
	 * The mirror of adding: on success black goes back to 0 and the menu offers adding again.
	 */
	private void sendRequestRemoveBlackList(final long userId) {
		if (!NetUtils.isNetworkWell(getContext())) {
			ToastUtil.show(getContext(), R.string.net_error);
			return;
		}
		new JsonRemoveBlackList(userId).sendRequest(new IMJsonHttpHandler() {
			@Override
			public void onSuccess(String successMsg) {
				super.onSuccess(successMsg);
				JsonResponse<Object> resp = JsonUtils.string2Obj(
						successMsg, new TypeToken<JsonResponse<Object>>() {
						});
				if (resp != null) {
					if (resp.isNeedLogin()) {
						showReLoginDialog();
					} else {
						if (resp.isSuccessed() && mButtonItemAdapter != null) {
							mProfileInfo.black = 0;
							List<UserPageActivity.Operation> list = getButtonItemList();
							mButtonItemAdapter.setList(list);
						}
					}
				}
			}
		});
	}

	/**
	 * On success it reloads the profile and wipes local data for this user. The menu is rebuilt
	 * from mProfileInfo as it stands before that reload finishes, and showPopMenu rebuilds it
	 * again on every open.
	 */
	private void sendRequestFriendDelete(final long userId) {
		if (!NetUtils.isNetworkWell(getContext())) {
			ToastUtil.show(getContext(), R.string.net_error);
			return;
		}
		new JsonFriendDelete(userId).sendRequest(new IMJsonHttpHandler() {
			@Override
			public void onSuccess(String successMsg) {
				super.onSuccess(successMsg);
				JsonResponse<Object> resp = JsonUtils.string2Obj(
						successMsg, new TypeToken<JsonResponse<Object>>() {
						});
				if (resp != null) {
					if (resp.isNeedLogin()) {
						showReLoginDialog();
					} else {
						if (resp.isSuccessed() && mButtonItemAdapter != null) {
							loadData();

							List<UserPageActivity.Operation> list = getButtonItemList();
							mButtonItemAdapter.setList(list);
							// 删除本地用户以及聊天记录
							clearUserData(userId);
						}
					}
				}
			}
		});
	}

	View.OnClickListener mSettingListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startActivity(new Intent(v.getContext(), SettingActivity.class));
		}
	};

	View.OnClickListener mEditListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			// Always edits the logged-in user, whose id comes from IMApplication rather than
			// mUserId.
			intent.putExtra("userId", IMApplication.getUserId_2());
			intent.setClass(getContext(), UserInfoEditActivity.class);
			getContext().startActivity(intent);
		}
	};

	/**
	 * Friends (state 2) get delete and remark entries. Others get one blacklist entry chosen by
	 * black. Share and report always follow, so a friend sees 4 items and others see 3.
	 * mOnMenuClickLisenter dispatches on these op codes, so the two must change together.
	 */
	private List<UserPageActivity.Operation> getButtonItemList() {
		List<UserPageActivity.Operation> list = new ArrayList<UserPageActivity.Operation>();

		if (mProfileInfo.state == 2) {
			UserPageActivity.Operation op = new UserPageActivity.Operation();
			op.op = 1021;
			op.name = "删除好友";
			list.add(op);
			
			UserPageActivity.Operation remarkOp = new UserPageActivity.Operation();
			remarkOp.op = 1071;
			remarkOp.name = "备注";
			list.add(remarkOp);
		} else {
			if (mProfileInfo != null && mProfileInfo.black == 1) {
				UserPageActivity.Operation op = new UserPageActivity.Operation();
				op.op = 1041;
				op.name = "移出黑名单";
				list.add(op);
			} else {
				UserPageActivity.Operation op = new UserPageActivity.Operation();
				op.op = 1031;
				op.name = "加入黑名单";
				list.add(op);
			}
		}

		UserPageActivity.Operation op1 = new UserPageActivity.Operation();
		op1.op = 1061;
		op1.name = "分享";
		list.add(op1);

		UserPageActivity.Operation op2 = new UserPageActivity.Operation();
		op2.op = 1051;
		op2.name = "举报";

		list.add(op2);
		return list;
	}

	/**
	 * The popup is built once, at 40% of screen width (for example 432 pixels on a 1080-pixel
	 * screen). Its item list is refreshed on every open, and it appears just below the anchor at
	 * the anchor's left edge.
	 */
	private void showPopMenu(final View v) {
		if (mPopMenu == null) {
			final int mPopMenuWidth = (int) (getContext().getResources()
					.getDisplayMetrics().widthPixels * 0.4);
			View view = View.inflate(getContext(), R.layout.menu_pop, null);
			ListView listView = ((ListView) view.findViewById(R.id.lv_list));
			listView.setBackgroundResource(R.drawable.ic_pop_menu_bg);
			mButtonItemAdapter = new UserPageActivity.ButtonItemAdapter(
					getContext(), getButtonItemList());
			mButtonItemAdapter.setmPopMenuWidth(mPopMenuWidth);
			listView.setAdapter(mButtonItemAdapter);
			listView.setOnItemClickListener(mOnMenuClickLisenter);

			final ImageView imgArrow = ((ImageView) view
					.findViewById(R.id.img_arrow));
			ViewTreeObserver vto = imgArrow.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					imgArrow.getViewTreeObserver()
							.removeGlobalOnLayoutListener(this);
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imgArrow
							.getLayoutParams();
					int screenWidth = getContext().getResources()
							.getDisplayMetrics().widthPixels;
					int[] location = new int[2];
					v.getLocationOnScreen(location);
					// Centres the arrow under the anchor. For example, a 1080 screen, anchor x 980
					// and width 80, and a 20-pixel arrow give 1080-980-40-10 = 50. The listener
					// removes itself, so this uses the anchor of the first call only.
					int marginRight = screenWidth - location[0] - v.getWidth()
							/ 2 - imgArrow.getWidth() / 2;
					lp.setMargins(0, 0, marginRight, 0);
					imgArrow.setLayoutParams(lp);
				}
			});

			mPopMenu = new PopupWindow(view, mPopMenuWidth,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			mPopMenu.setFocusable(true);
			mPopMenu.setOutsideTouchable(true);
			mPopMenu.setBackgroundDrawable(new BitmapDrawable());
			mPopMenu.update();
			mPopMenu.getContentView().measure(View.MeasureSpec.UNSPECIFIED,
					View.MeasureSpec.UNSPECIFIED); // 重新测量
		}

		if (mButtonItemAdapter != null) {
			List<UserPageActivity.Operation> list = getButtonItemList();
			mButtonItemAdapter.setList(list);
		}
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		mPopMenu.showAtLocation(v, Gravity.NO_GRAVITY, location[0],
				location[1] + v.getHeight());
	}

	private void dismissPopMenu() {
		if (mPopMenu != null) {
			mPopMenu.dismiss();
		}
	}

	private void enterTipOffActivity(long userId) {
		Intent intent = new Intent();
		intent.putExtra("userId", userId);
		intent.setClass(getContext(), TipOffActivity.class);
		startActivity(intent);
	}

	/**
	 * Each handled code starts its action and closes the menu. Removing from the blacklist sends
	 * at once, while adding and deleting go through confirm dialogs. Report needs registration,
	 * and when that gate fails the menu stays open.
	 */
	private AdapterView.OnItemClickListener mOnMenuClickLisenter = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			UserPageActivity.Operation op = mButtonItemAdapter
					.getItem(position);
			if (op != null) {
				if (op.op == 1021) {
					showDeleteFriendDialog(mUserId);
					dismissPopMenu();
				} else if (op.op == 1041) {
					sendRequestRemoveBlackList(mUserId);
					dismissPopMenu();
				} else if (op.op == 1031) {
					showAddBlackListDialog(mUserId);
					dismissPopMenu();
				} else if(op.op == 1061){
					showSharePopup(mImgHead);
					dismissPopMenu();
				}else if(op.op == 1071){
					showRemarkUserName();
					dismissPopMenu();
				}else if (op.op == 1051) {
					if(!IMApplication.getUserInfoRegisterState()){
						DialogUtils.showConfirmFillConfig(view.getContext());
					}else{
						updateUserAction(getString(R.string.tip_off));					
						enterTipOffActivity(mUserId);
						dismissPopMenu();
					}
				}
			}

		}
	};

	/**
	 * The request goes out only from the dialog's confirm callback. Cancel does nothing.
	 */
	private void showAddBlackListDialog(final long userId) {
		AlertDialogFragment addBlackListDialog = new AlertDialogFragment(
				R.string.dialog_add_black_list_title,
				R.string.dialog_add_black_list_content);
		addBlackListDialog.show(getChildFragmentManager(),
				"addBlackListDialog");
		addBlackListDialog
				.setOnDialogOperationLisenter(new AlertDialogFragment.IOnDialogOperationLisenter() {
					@Override
					public void confirm() {
						sendRequestAddBlackList(userId);
					}

					@Override
					public void cancel() {
					}
				});
	}

	private void showDeleteFriendDialog(final long userId) {
		ConfirmDialog friendDialog = new ConfirmDialog(
				R.string.alert_dialog_friend_delete_title,
				R.string.alert_dialog_friend_delete_content, R.string.cancel,
				R.string.confirm);

		friendDialog.show(getChildFragmentManager(), "friendDelete");
		friendDialog
				.setIConfirmDialogCliclLisenter(new ConfirmDialog.IConfirmDialogCliclLisenter() {
					@Override
					public void onConfirm() {
						// 发送请求信息
						sendRequestFriendDelete(userId);
					}

					@Override
					public void onCancel() {
					}
				});
	}

	/**
	 * One ORMLite transaction deletes the user row, finds the type-1 chat by the same
	 * smaller-id-first key as enterChatListener, and deletes that chat. Messages are deleted only
	 * if the chat delete succeeded. Either failure is just logged, not thrown. An SQLException is
	 * printed, and the connection source and helper are closed afterwards.
	 */
	private void clearUserData(final long userId) {
		OrmHelper dbHelper = OrmHelper.getInstance();
		ConnectionSource cs = dbHelper.getConnectionSource();
		try {
			TransactionManager.callInTransaction(cs, new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					// 先删除User
					UserDao userDao = new UserDao(getContext());
					userDao.deleteById(userId);
					// 再删除与该用户的聊天信息
					long loginUserId = IMApplication.getUserId_2();
					String userIds;
					if (loginUserId > userId) {
						userIds = userId + "," + loginUserId;
					} else {
						userIds = loginUserId + "," + userId;
					}
					ChatInfo chatInfo = new ChatDao(getContext())
							.getChatInfoByUserIdsAndType(userIds, 1);
					if (chatInfo != null) {
						boolean deleteSuccessed = new ChatDao(getContext())
								.deleteByChatId(chatInfo.chatId);
						if (!deleteSuccessed) {
							Log.w("DEBUG",
									"sendRequestDeleteUser()---> tab_chat_info"
											+ "表chat_id=" + chatInfo.chatId
											+ "的记录删除失败!");
						} else {
							MessageDao msgDao = new MessageDao(getContext());
							boolean msgDeleteSuccessed = msgDao
									.deleteMessageInfoByChatId(chatInfo.chatId);
							if (!msgDeleteSuccessed) {
								Log.w("DEBUG",
										"sendRequestDeleteUser()---> tab_message_info"
												+ "表chat_id=" + chatInfo.chatId
												+ "的记录删除失败!");
							}
						}
					}
					return null;
				}
			});
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cs != null) {
				try {
					cs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			dbHelper.close();
		}

	}
	/**
	 * The remark is validated first: empty is rejected, and lengths outside 2 to 5 are rejected,
	 * so "a" and "abcdef" fail while "ab" passes. onClick returns false on every path, and the
	 * dialog is dismissed only after the server accepts the remark. The current backName is the
	 * starting text.
	 */
	private void showRemarkUserName(){
		final UserInfo info = new UserDao(getContext()).getUserInfoById(mProfileInfo.userId);
		DialogUtils.showEditTextDialog(getContext(), new CustomDialog.OnEditClickListener() {
			
			@Override
			public boolean onClick(View v,final String text,final Dialog dialog) {
				if(TextUtils.isEmpty(text)){
					ToastUtil.show(v.getContext(),"备注名不能为空");
				}else if(text.length() < 2 || text.length() > 5){
					ToastUtil.show(v.getContext(), "备注名长度为2-5个字");
				}else{
						showLoadingDialog(R.string.data_pulling);
						//发送数据保存到服务器
						new JsonNormalPost("user.user_mark", new Pair<String, String>("friendID", info.userId+""),new Pair<String, String>("remark", text)).sendRequest(new IMJsonHttpHandler(){
							@Override
							public void onSuccess(String successMsg) {
								super.onSuccess(successMsg);
								BaseJsonMode data = new Gson().fromJson(successMsg, BaseJsonMode.class);
								// On success the local UserInfo and mProfileInfo both get the new
								// remark, and the name is redrawn with the same grey span as
								// loadUserProfile. The loading dialog closes on success, on an
								// error reply and on failure.
								if(data.isSucessed()){
									// 保存成功
									dialog.dismiss();
									// 更新本地好友的备注名
									info.backName = text;
									new UserDao(getContext()).insertOrUpdate(info);
									mProfileInfo.backName = text;
									String str = mProfileInfo.nickName +"  ("+mProfileInfo.backName+")";
									SpannableString span = new SpannableString(str);
										span.setSpan(new ForegroundColorSpan(mName.getResources().getColor(R.color.text_grey3)), mProfileInfo.nickName.length(), str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									mName.setText(span);
									ToastUtil.show(getContext(), data.msg);
								}else if(data.isNeedLogin() || data.isReLogin()){
									showReLoginDialog();
								}else{
									ToastUtil.show(getContext(), data.msg);
								}
								dismissLoadingDialog();
							}
							@Override
							public void onFailure(int errorCode, String errorMsg) {
								super.onFailure(errorCode, errorMsg);
								ToastUtil.show(getContext(), R.string.save_data_failed);
								dismissLoadingDialog();
							}
						});
				}
				return false;
			}
		}, "请输入备注名", "", "添加", "请输入2-5个字", info.backName, false, true);
	}
	/**
	 * A showing share popup is dismissed and a fresh full-screen one is built on each call.
	 * Tapping its background dismisses it, and the fourth entry's row is hidden. It is shown at
	 * the bottom of the anchor's window.
	 */
	public void showSharePopup(View v) {
		updateUserAction("分享");
		if (mSharePopup != null && mSharePopup.isShowing()) {
			mSharePopup.dismiss();
		}
		View view = LayoutInflater.from(v.getContext()).inflate(R.layout.layout_popup_share,
				null);
		mSharePopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		view.findViewById(R.id.sina_weibo).setOnClickListener(mShareClickListener);
		view.findViewById(R.id.weixin_friend).setOnClickListener(mShareClickListener);
		view.findViewById(R.id.weixin).setOnClickListener(mShareClickListener);
		((View) view.findViewById(R.id.chuangyeshuo).getParent())
				.setVisibility(View.GONE);
		view.findViewById(R.id.btn_cancel).setOnClickListener(mShareClickListener);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSharePopup.dismiss();
			}
		});
		mSharePopup.setContentView(view);
		com.evvilio.common.utils.ViewUtils.measureView(view);
		mSharePopup.setWidth(getResources().getDisplayMetrics().widthPixels);
		mSharePopup.setFocusable(true);
		mSharePopup.setOutsideTouchable(true);
		mSharePopup.setBackgroundDrawable(new BitmapDrawable());
		mSharePopup.update();
		mSharePopup.showAtLocation(v, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Each share builds its text from getShareContent and its image from getShareBitmap. The page
	 * path number is (userId*4+12345)*8, so userId 10 gives 99080. The two Weixin entries differ
	 * only in the boolean flag passed. The popup is dismissed after any click.
	 */
	View.OnClickListener mShareClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.sina_weibo:
				WeiboShare weiboShare = new WeiboShare(v.getContext());
				weiboShare.ShareToSinaWeibo(getShareContent(),
						mProfileInfo.nickName, getShareBitmap());
				break;
			case R.id.weixin_friend:
				String url = "http://www.sample-site.example/user/"
						+ (mProfileInfo.userId * 4 + 12345) * 8;
				WeixinShare.ShareToWeiXin(
						url,
						ProjectPageActivity.compressImage(getShareBitmap()),
						getShareContent(), true, "分享了创业者" + mProfileInfo.nickName,
						v.getContext());
				break;
			case R.id.weixin:
				String url2 = "http://www.sample-site.example/user/"
						+ (mProfileInfo.userId * 4 + 12345) * 8;
				WeixinShare.ShareToWeiXin(url2,
						ProjectPageActivity.compressImage(getShareBitmap()),
						getShareContent(), false, "分享了创业者"
								+ mProfileInfo.nickName, v.getContext());
			case R.id.btn_cancel:
				break;
			}
			if (mSharePopup != null && mSharePopup.isShowing()) {
				mSharePopup.dismiss();
			}
		}
	};

	/**
	 * Until the avatar has loaded, each call decodes the default head image again.
	 */
	public Bitmap getShareBitmap() {
		return logoBitmap == null ? BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_user_head_default) : logoBitmap;
	}

	public String getShareContent() {
		return "我分享了创业者 "
				+ mProfileInfo.nickName + "，感觉他还满靠谱的，有意向的朋友要不要跟他聊聊？点击查看更多信息：";
	}

	/**
	 * BaseResponse supplies the login checks, and the JSON data field maps onto profileInfo.
	 */
	private class Response extends BaseResponse {
		@SerializedName("data")
		public UserProfileInfo profileInfo;
	}
}

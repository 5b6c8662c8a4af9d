/*
 * Shows one "need" post, decoded from JSON into ProjectNeedInfo, as a list row and handles what a
 * viewer can do with it. setTrend is the one binding path. It stores the post, works out
 * owner-only controls from the page user, and builds the headline, comment rows, counters and time
 * label. Each successful comment, reply, comment-delete, like or unlike callback edits the stored
 * trend in place and calls setTrend again to redraw. Deleting the whole post instead calls the
 * optional refresh listener, and sharing goes through a popup that uses the logo bitmap captured
 * while the header image loaded.
 */
package com.calnotia.core.activity.ProjectModule;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.BaseActivity;
import com.calnotia.core.activity.common.SimpleItemView;
import com.calnotia.core.activity.trends.TrendPageActivity;
import com.calnotia.core.activity.trends.TrendsItem;
import com.calnotia.core.db.dao.UserActionLineDao;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonNormalPost;
import com.calnotia.core.model.BaseResponse;
import com.calnotia.core.model.JsonResponse;
import com.calnotia.core.utils.DialogUtils;
import com.calnotia.core.utils.NeedUtils;
import com.calnotia.core.utils.WeiboShare;
import com.calnotia.core.utils.WeixinShare;
import com.calnotia.core.widget.CustomDialog;
import com.calnotia.core.widget.UserProfileClickListener;
import com.calnotia.core.widget.push.PushHeader;
import com.evvilio.common.data.BaseJsonMode;
import com.evvilio.common.utils.DateUtils;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.NetUtils;
import com.evvilio.common.utils.ToastUtil;
import com.evvilio.common.utils.ViewUtils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

public class ProjectNeedItem extends SimpleItemView {

	public ProjectNeedItem(Context context) {
		super(context);
	}

	public ProjectNeedItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Project summary carried inside a need; adds body text and nickname to the inherited fields,
	 * which getShareProjectContent reads together with title and projectId.
	 */
	public static class Project extends ProjectListActivity.ProjectSimpleInfo
	{
		public String content;
		public String nickname;
	}
	
	/**
	 * Gson mapping of one need post. Most values arrive as strings: top is compared against "1",
	 * and addTime must parse as epoch seconds. goods and comments may be null or empty, and
	 * setTrend treats both cases alike.
	 */
	public static class ProjectNeedInfo
	{
		@SerializedName("need_id")
		public String needId;
		@SerializedName("user_id")
		public String userId;
		@SerializedName("content")
		public String content;
		@SerializedName("tags")
		public String tags;
		@SerializedName("add_time")
		public String addTime;
		@SerializedName("_type_have")
		public String typeHave;
		@SerializedName("_type_need")
		public String typeNeed;
		@SerializedName("project_id")
		public String projectId;
		@SerializedName("title")
		public String title;
		@SerializedName("logo")
		public String logo;
		@SerializedName("nickname")
		public String nickname;
		@SerializedName("is_system")
		public String is_system;
		@SerializedName("me")
		public int me;
		/**
		 * Set to 1 by the like callback and 0 by the unlike callback before redrawing.
		 */
		@SerializedName("is_good")
		public int isGood;
		@SerializedName("top")
		public String top;
		@SerializedName("trend_id")
		public String trendId;
		@SerializedName("goods")
		public List<TrendsItem.TrendUserInfo> goods;
		@SerializedName("comments")
		public List<TrendsItem.Comment> comments;
		@SerializedName("project")
		public Project project;
	}

	/**
	 * The bound post; it stays null until setTrend gets a non-null one, and every click handler
	 * and share builder reads it directly.
	 */
	ProjectNeedInfo trend;
	ProjectPageActivity.UserInfo info;
	/**
	 * True when the logged-in user id, as a string, equals the page user's id; it decides whether
	 * the delete button shows.
	 */
	boolean isOwner;

	/**
	 * The ids are compared as strings, so "42" and "042" count as different users, and info must
	 * not be null.
	 */
	public void setUser(ProjectPageActivity.UserInfo info) {
		this.info = info;
		if (String.valueOf(IMApplication.getUserId_2()).equals(info.userId)) {
			isOwner = true;
		} else {
			isOwner = false;
		}
	}

	/**
	 * Parses the raw JSON, then binds it through the two-argument setTrend; any listener set
	 * earlier is kept.
	 */
	public void setJsonData(String jsonData, ProjectPageActivity.UserInfo info) {
		setTrend(JsonUtils.string2Obj(jsonData, ProjectNeedInfo.class), info);
	}

	/**
	 * Set only by the three-argument setTrend; the post-delete callback fires it after the server
	 * confirms, so the host list can reload.
	 */
	PushHeader.OnRefreshListener listener;

	public void setTrend(ProjectNeedInfo trend, ProjectPageActivity.UserInfo info,
			PushHeader.OnRefreshListener listener) {

		this.listener = listener;
		setTrend(trend, info);
	}

	/**
	 * Runs on the first bind and again after every local change, so each control it touches is
	 * reset before being shown again; otherwise a recycled or redrawn row would keep state from
	 * the earlier pass.
	 */
	public void setTrend(final ProjectNeedInfo trend, final ProjectPageActivity.UserInfo info) {

		setUser(info);

		// The pinned badge is decided even for a null trend, so passing null only hides the badge
		// and leaves the rest of the row untouched.
		if (trend != null && "1".equals(trend.top)) {
			isTopView.setVisibility(View.VISIBLE);
		} else {
			isTopView.setVisibility(View.GONE);
		}

		if (trend != null) {
			this.trend = trend;
			mTags.setVisibility(View.GONE);
			if (trend.tags != null) {
				mTags.setText(trend.tags);
				mTags.setVisibility(View.VISIBLE);
			}
			// With an embedded project, the header shows the project's logo and title and has no
			// click action. Otherwise it shows the page user and opens their profile, which needs
			// info.userId to parse as a long. In both cases LogoImageLoadingListener keeps the
			// loaded bitmap for sharing.
			if (trend.project != null) {
				IMApplication.loadImage(trend.project.logo, mHead,LogoImageLoadingListener);
				mHead.setOnClickListener(null);
				mName.setText(trend.project.title);
			} else {
				IMApplication.loadImage(info.imgUrl, mHead,LogoImageLoadingListener);
				mHead.setOnClickListener(new UserProfileClickListener(Long
						.parseLong(info.userId), info.nickName));
				mName.setText(info.nickName);
			}
			if (isOwner) {
				mDeleteBtn.setVisibility(View.VISIBLE);
			} else {
				mDeleteBtn.setVisibility(View.GONE);
			}

			// Headline is the page user's nickname in red, then the converted types and the
			// content. NeedUtils gets both type strings joined by a comma, e.g. have "2" and need
			// "5" become "2,5".
			mContent
					.setText(getRedSpan("", info.nickName, " 发布了需求：["+NeedUtils.convertNeedType(trend.typeHave+","+trend.typeNeed)+"] "
							+ trend.content));
			// The confirm dialog deletes by trendId, not needId; the row only changes once the
			// refresh listener reloads the list.
			mDeleteBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					DialogUtils
							.showDialog(
									null,
									ProjectNeedItem.this
											.getResources().getString(
													R.string.dialog_project_need_delete_tips),
									true,
									ProjectNeedItem.this.getResources()
											.getString(R.string.delete),
									new OnClickListener() {

										@Override
										public void onClick(View v) {
											deleteMicroblogById(trend.trendId);
										}
									}, getContext(), false, false, true);
				}
			});

			findViewById(R.id.share).setVisibility(View.VISIBLE);
			findViewById(R.id.share).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showSharePopup(v);
				}
			});
			// Like and comment sections are hidden first; the comment block below is re-shown only
			// when comments exist.
			mBtnUp.setVisibility(View.GONE);
			findViewById(R.id.cGood).setVisibility(View.GONE);
			findViewById(R.id.GoodContent).setVisibility(View.GONE);
			findViewById(R.id.cComment).setVisibility(View.GONE);
			findViewById(R.id.CommentContent).setVisibility(View.GONE);

			layoutcomment.setVisibility(View.GONE);

			// Only the first DEFAULT_COMMENT_SIZE comments get rows. For example, with a limit of
			// 3 and 5 comments, three rows are drawn and a red link is added that opens
			// TrendPageActivity for the full thread.
			if (trend.comments != null && !trend.comments.isEmpty()) {
				layoutcomment.setVisibility(View.VISIBLE);
				int size = trend.comments.size();
				size = Math.min(size, DEFAULT_COMMENT_SIZE);
				findViewById(R.id.cComment).setVisibility(View.VISIBLE);
				int space_5dp = getContext().getResources()
						.getDimensionPixelSize(R.dimen.space_5_dp);
				findViewById(R.id.cComment).setPadding(0, space_5dp, 0, 0);
				findViewById(R.id.CommentContent).setVisibility(View.VISIBLE);
				final LinearLayout root = (LinearLayout) findViewById(R.id.CommentContent);
				// Needed because setTrend reruns after each comment add or delete; without it the
				// old comment rows would be duplicated.
				root.removeAllViews();
				for (int i = 0; i < size; i++) {
					bindCommentView(trend.comments.get(i),
							LayoutInflater.from(getContext()), root);
				}
				if (size < trend.comments.size()) {
					TextView txt = new TextView(getContext());
					txt.setTextSize(14);
					txt.setTextColor(0xffE74A47);
					txt.setText("查看更多回复");
					txt.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.putExtra("trend_id", trend.trendId);
							intent.setClass(getContext(),
									TrendPageActivity.class);
							getContext().startActivity(intent);
						}
					});
					root.addView(txt);
				}
			}

			// Null id and nickname make this button post a new top-level comment rather than a
			// reply.
			btnComment.setOnClickListener(new SendCommentListener(null, null));

			// today's entries show the time, older ones the date
			long createTime = Long.parseLong(trend.addTime) * 1000;
			// addTime is in seconds, hence the multiplication by 1000; a non-numeric value throws
			// NumberFormatException. Year, month and day are each checked against the current time
			// in the device's default zone.
			Calendar cTime = Calendar.getInstance();
			cTime.setTimeInMillis(createTime);
			if (cTime.get(Calendar.YEAR) == Calendar.getInstance().get(
					Calendar.YEAR)
					&& cTime.get(Calendar.MONTH) == Calendar.getInstance()
							.get(Calendar.MONTH)
					&& cTime.get(Calendar.DAY_OF_MONTH) == Calendar
							.getInstance().get(Calendar.DAY_OF_MONTH)) {
				mTextTime.setText(DateUtils.long2String(
						Long.parseLong(trend.addTime) * 1000, "HH:mm"));
			} else {
				mTextTime.setText(DateUtils.long2String(
						Long.parseLong(trend.addTime) * 1000, "MM-dd"));

			}
			// The label changes to the full comment count, not the displayed count, e.g. 5
			// comments show "(5)" even when fewer rows are drawn.
			btnComment.setText("响应");
			if (trend.comments != null && !trend.comments.isEmpty()) {
				btnComment.setText("(" + trend.comments.size() + ")");
			}

			// Same rule for likes: no likes gives the plain label, and three likes gives "(3)".
			if (trend.goods == null || trend.goods.isEmpty()) {
				mBtnUp.setText("赞");
			} else {
				mBtnUp.setText("(" + trend.goods.size() + ")");
			}
		}
	}

	/**
	 * Checks connectivity before posting trend.del. A response that fails to parse is ignored. A
	 * need-login response opens the re-login dialog, which needs the host Context to be a
	 * BaseActivity. Otherwise any server message is toasted, and only a successful result triggers
	 * the refresh listener.
	 */
	private void deleteMicroblogById(String trend_id) {
		if (!NetUtils.isNetworkWell(getContext())) {
			ToastUtil.show(getContext(), R.string.net_error);
		} else {
			JsonNormalPost jNormalPost = new JsonNormalPost("trend.del",
					new Pair<String, Object>("trend_id", trend_id));
			jNormalPost.sendRequest(new IMJsonHttpHandler() {

				@Override
				public void onFailure(int statusCode, String content) {
					super.onFailure(statusCode, content);
					ToastUtil.show(IMApplication.getContext(), "网络连接超时，请稍后再试");
				}

				@Override
				public void onSuccess(String content) {
					super.onSuccess(content);
					BaseResponse info = JsonUtils.string2Obj(content,
							BaseResponse.class);
					if (null == info) {
						return;
					} else if (info.isNeedLogin()) {
						((BaseActivity) getContext()).showReLoginDialog();

					} else {
						if (!TextUtils.isEmpty(info.msg)) {
							ToastUtil.show(IMApplication.getContext(), info.msg);
						}
						if (info.isSucessed()) {
							if (listener != null) {
								listener.onRefresh();
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Nulls become empty strings so the span indices stay in range. Only redText is colored: with
	 * prefix "" and redText "Ann", characters 0 to 3 turn red.
	 */
	SpannableString getRedSpan(String prefix, String redText, String suffix) {
		if (prefix == null)
			prefix = "";
		if (suffix == null)
			suffix = "";
		if (redText == null)
			redText = "";
		SpannableString span = new SpannableString(prefix + redText + suffix);
		span.setSpan(new ForegroundColorSpan(0xffE74A47), prefix.length(),
				redText.length() + prefix.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return span;
	}

	/**
	 * Handles both new comments (null id) and replies to a comment (its id and author nickname).
	 * Users who haven't finished registration get the profile prompt instead of the input dialog.
	 */
	class SendCommentListener implements OnClickListener {

		public String trend_comment_id;
		public String comment_nickname;

		SendCommentListener(String trend_comment_id, String comment_nickname) {
			this.trend_comment_id = trend_comment_id;
			this.comment_nickname = comment_nickname;
		}

		@Override
		public void onClick(View v) {
			if (!IMApplication.getUserInfoRegisterState()) {
				DialogUtils.showConfirmFillConfig(v.getContext());
			} else {

				// A reply pre-fills the input with the reply prefix; a new comment starts empty.
				String preHint = "回复" + comment_nickname+ ":";
				if (TextUtils.isEmpty(trend_comment_id)) {
					preHint = "";
				}
				final CustomDialog dialog = new CustomDialog(v.getContext());
				dialog.setsendInput(
						new CustomDialog.OnClickListener() {

							@Override
							public void onClick(View v, String content) {
								String sendCont = content;
								// Strips the pre-filled prefix once before sending. Pattern.quote
								// makes nickname characters such as "." or "*" match literally, so
								// the prefix plus "hi" is sent as "hi".
								if (!TextUtils.isEmpty(comment_nickname)
										&& !TextUtils.isEmpty(content)) {
									sendCont=content.replaceFirst(Pattern.quote("回复"+comment_nickname+":"), "");
								}

								JsonNormalPost jNormalPost = new JsonNormalPost(
										"trend.comment_add",
										new Pair<String, Object>("trend_id",
												trend.trendId),
										new Pair<String, Object>("content",
												sendCont));
								// Only replies carry trend_comment_id; without it the server
								// receives a plain comment.
								if (!TextUtils.isEmpty(trend_comment_id)) {
									jNormalPost.getParams().add(
											"trend_comment_id", trend_comment_id);
								}
								// Each of the two callbacks dismisses this loading dialog.
								showLoadingDialog(R.string.committing);
								jNormalPost
										.sendRequest(new IMJsonHttpHandler() {

											@Override
											public void onSuccess(String content) {
												super.onSuccess(content);
												dismissLoadingDialog();
												JsonResponse<TrendsItem.Comment> info = JsonUtils
														.string2Obj(
																content,
																new TypeToken<JsonResponse<TrendsItem.Comment>>() {
																});
												// On code 200 the returned comment goes in at index
												// 0 so it renders first, the row redraws, and the
												// input closes. On any other code the input stays
												// open with its text.
												if (info.code == 200) {
													ToastUtil.show(
															IMApplication
																	.getContext(),
															info.msg);
													if (trend.comments == null) {
														trend.comments = new ArrayList<TrendsItem.Comment>();
													}
													trend.comments
															.add(0, info.data);
													setTrend(trend, ProjectNeedItem.this.info);

													dialog.dismiss();
												} else {
													ToastUtil
															.show(IMApplication
																	.getContext(),
																	info.msg);
												}

											}

											@Override
											public void onFailure(
													int statusCode,
													String content) {
												super.onFailure(statusCode,
														content);
												dismissLoadingDialog();
												ToastUtil.show(
														IMApplication
																.getContext(),
														"网络连接超时，请稍后再试");
											}
										});

							}

						}, preHint);
				dialog.show();
			}
		}
	}

	/**
	 * Attached to the viewer's own comments; a confirmation dialog comes before del.
	 */
	class SendDelCommentListenr implements OnClickListener {

		public String trend_comment_id;

		SendDelCommentListenr(String trend_comment_id) {
			this.trend_comment_id = trend_comment_id;
		}

		@Override
		public void onClick(View v) {
			DialogUtils
					.showDialog(
							"",
							ProjectNeedItem.this.getResources().getString(
									R.string.dialog_comment_delete_tips), true,
							"删除", new OnClickListener() {

								@Override
								public void onClick(View v) {
									del();
								}
							}, v.getContext(), false, false, true);
		}

		/**
		 * Sends trend.comment_del with the bound trend's id and this comment's id. No loading
		 * dialog is opened here, and dismissLoadingDialog does nothing when none is showing.
		 */
		void del() {
			JsonNormalPost jNormalPost = new JsonNormalPost(
					"trend.comment_del", new Pair<String, Object>("trend_id",
							trend.trendId), new Pair<String, Object>(
							"trend_comment_id", trend_comment_id));
			jNormalPost.sendRequest(new IMJsonHttpHandler() {

				@Override
				public void onSuccess(String content) {
					super.onSuccess(content);
					dismissLoadingDialog();
					JsonResponse<TrendsItem.Comment> info = JsonUtils
							.string2Obj(
									content,
									new TypeToken<JsonResponse<TrendsItem.Comment>>() {
									});
					if (info.code == 200) {
						ToastUtil.show(IMApplication.getContext(), info.msg);
						// Removes the first comment with a matching id. The break right after
						// remove is needed because continuing the for-each after changing the list
						// would throw ConcurrentModificationException.
						for (TrendsItem.Comment comment : trend.comments) {
							if (comment.trend_comment_id
									.equals(trend_comment_id)) {
								trend.comments.remove(comment);
								break;
							}
						}
						setTrend(trend, ProjectNeedItem.this.info);

					} else {
						ToastUtil.show(IMApplication.getContext(), info.msg);
					}

				}

				@Override
				public void onFailure(int statusCode, String content) {
					super.onFailure(statusCode, content);
					dismissLoadingDialog();
					ToastUtil.show(IMApplication.getContext(), "网络连接超时，请稍后再试");
				}
			});
		}

	}

	/**
	 * Fills R.string.blog_comment with the nickname and message and renders it as HTML. A non-zero
	 * reply_user_id, which must parse as a long, prefixes the message with "@" and the replied-to
	 * nickname.
	 */
	private void bindCommentView(final TrendsItem.Comment comment,
			LayoutInflater inflater, LinearLayout root) {
		if (comment == null || inflater == null || root == null) {
			return;
		}

		long reply_user_id = Long.parseLong(comment.reply_user_id);
		String reply_nickname = comment.reply_nickname;

		String nickname = comment.nickname;
		String msg = comment.content;

		String text = getContext().getResources().getString(
				R.string.blog_comment);
		if (reply_user_id != 0) {
			msg = "回复@" + reply_nickname + ":" + "   " + msg;
		}

		text = String.format(text, nickname, msg);

		View child = inflater.inflate(R.layout.item_blog_comment, null);
		TextView tv = (TextView) (child.findViewById(R.id.text_view));
		tv.setText(Html.fromHtml(text));
		ImageView imgHead = (ImageView) (child.findViewById(R.id.imgHead));
		IMApplication.loadImage(comment.img_url, imgHead);
		root.addView(child);
		// Tapping someone else's comment opens the reply dialog; tapping your own offers deletion.
		// The ids are compared as strings.
		if (!comment.userId.equals(IMApplication.getUserId_2() + "")) {
			child.setOnClickListener(new SendCommentListener(
					comment.trend_comment_id, comment.nickname));
		} else {
			child.setOnClickListener(new SendDelCommentListenr(
					comment.trend_comment_id));
		}
	}

	/**
	 * Builds a single-line, end-ellipsized grey label with the like icon on its left. It is padded
	 * on the left, top and right but not the bottom, and carries the blog_up_users id so it can be
	 * found by id.
	 */
	private TextView createUpDownView() {
		TextView up = new TextView(getContext());
		up.setId(R.id.blog_up_users);
		up.setSingleLine(true);
		up.setEllipsize(TextUtils.TruncateAt.END);
		up.setTextColor(Color.parseColor("#6E7884"));
		up.setTextSize(14);
		int pad = (int) (getContext().getResources()
				.getDimension(R.dimen.space_2_dp));
		up.setCompoundDrawablePadding(pad);
		up.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_good_default,
				0, 0, 0);
		pad = (int) (getContext().getResources()
				.getDimension(R.dimen.space_10_dp));
		up.setPadding(pad, pad, pad, 0);
		return up;
	}

	/**
	 * Opens the detail page for the bound post's trendId.
	 */
	public void enterSingleTrendId(final String trendId, final String userId) {
		Intent intent = new Intent();
		intent.putExtra("trend_id", trend.trendId);
		intent.setClass(getContext(), TrendPageActivity.class);
		getContext().startActivity(intent);
	}
	
	protected UserActionLineDao mUserActionLineDao;
	
	/**
	 * Creates the DAO on first use and reuses it after that.
	 */
	protected void updateUserAction(String action) {
		mUserActionLineDao = mUserActionLineDao == null ? new UserActionLineDao(
				getContext()) : mUserActionLineDao;
		mUserActionLineDao.update(action);
	}
	
	/**
	 * Closes any earlier dialog first, so only one is tracked. A msgId of 0 shows no message, and
	 * the user can cancel the dialog.
	 */
	protected void showLoadingDialog(int msgId) {
		dismissLoadingDialog();
		mProgressDialog = new ProgressDialog(getContext());
		String msg = null;
		if (0 != msgId) {
			msg = getContext().getString(msgId);
		}
		if (0 != msgId && !TextUtils.isEmpty(msg)) {
			mProgressDialog.setMessage(msg);
		}
		mProgressDialog.setCancelable(true);
		mProgressDialog.show();
	}

	/**
	 * The reference is cleared only when the dialog was showing.
	 */
	protected void dismissLoadingDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	/**
	 * Needs completed registration, then posts trend.good with type "up". On code 200 the current
	 * user is appended to goods, isGood becomes 1, and the row redraws.
	 */
	View.OnClickListener mBtnUpListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			if (!IMApplication.getUserInfoRegisterState()) {
				DialogUtils.showConfirmFillConfig(v.getContext());
			} else {
				showLoadingDialog(R.string.data_loading);
				JsonNormalPost post = new JsonNormalPost("trend.good",
						new Pair<String, Object>("trend_id", trend.trendId),
						new Pair<String, Object>("type", "up"));
				post.sendRequest(new IMJsonHttpHandler() {
					@Override
					public void onSuccess(String content) {
						super.onSuccess(content);

						dismissLoadingDialog();
						BaseJsonMode info = JsonUtils.string2Obj(content,
								BaseJsonMode.class);
						if (info.code == 200) {
							ToastUtil.show(IMApplication.getContext(), info.msg);
							TrendsItem.TrendUserInfo goodInfo = new TrendsItem.TrendUserInfo();
							goodInfo.nickName = IMApplication.getUserNickName();
							goodInfo.imgUrl = IMApplication.getUserImgUrl();
							goodInfo.userId = IMApplication.getUserId_2() + "";
							if (trend.goods == null) {
								trend.goods = new ArrayList<TrendsItem.TrendUserInfo>();
							}
							trend.goods.add(goodInfo);
							trend.isGood = 1;

							setTrend(trend, ProjectNeedItem.this.info);
						} else {
							ToastUtil
									.show(IMApplication.getContext(), info.msg);
						}
					}

					public void onFailure(int statusCode, String content) {
						super.onFailure(statusCode, content);
						dismissLoadingDialog();
						ToastUtil.show(IMApplication.getContext(), "网络连接超时，请稍后再试");
					}
				});
			}

		}
	};

	/**
	 * Posts trend.good with type "down" without a registration check. On code 200 it removes the
	 * current user's first entry from goods, with the break protecting the for-each as in del, and
	 * sets isGood to 0.
	 */
	View.OnClickListener mBtnDownListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			showLoadingDialog(R.string.data_loading);
			JsonNormalPost post = new JsonNormalPost("trend.good",
					new Pair<String, Object>("trend_id", trend.trendId),
					new Pair<String, Object>("type", "down"));
			post.sendRequest(new IMJsonHttpHandler() {
				@Override
				public void onSuccess(String content) {
					super.onSuccess(content);

					dismissLoadingDialog();
					BaseJsonMode info = JsonUtils.string2Obj(content,
							BaseJsonMode.class);
					if (info.code == 200) {
						ToastUtil.show(IMApplication.getContext(), info.msg);
						for (TrendsItem.TrendUserInfo userInfo : trend.goods) {
							if (userInfo.userId.equals(IMApplication
									.getUserId_2() + "")) {
								trend.goods.remove(userInfo);
								break;
							}
						}
						trend.isGood = 0;

						setTrend(trend, ProjectNeedItem.this.info);
					} else {
						ToastUtil.show(IMApplication.getContext(), info.msg);
					}
				}

				public void onFailure(int statusCode, String content) {
					super.onFailure(statusCode, content);
					dismissLoadingDialog();
					ToastUtil.show(IMApplication.getContext(), "网络连接超时，请稍后再试");
				}
			});

		}
	};
	
	
	/**
	 * Rebuilt by every showSharePopup call; mShareClickListener closes whichever one is current.
	 */
	PopupWindow mSharePopup;

	/**
	 * Weibo gets the share text, the project logo URL when a project is present (else the need's
	 * logo) and the captured bitmap. The two WeChat buttons differ only in the boolean flag. The
	 * last share button posts need.needshare and toasts the server message.
	 */
	OnClickListener mShareClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.sina_weibo:
				new WeiboShare(getContext()).ShareToSinaWeibo(
						getShareContent(),
						trend.project != null ? trend.project.logo
								: trend.logo, getShareBitmap());
				break;
			case R.id.weixin_friend:

				WeixinShare.ShareToWeiXin("http://www.sample-share.example/need/"
						+ trend.needId, ProjectPageActivity
						.compressImage(getShareBitmap()), getShareContent(),
						true, "需求分享", getContext());

				break;
			case R.id.weixin:
				WeixinShare.ShareToWeiXin("http://www.sample-share.example/need/"
						+ trend.needId, ProjectPageActivity
						.compressImage(getShareBitmap()), getShareContent(),
						false, "需求分享", getContext());

				break;
			case R.id.chuangyeshuo:
				JsonNormalPost jNormalPost = new JsonNormalPost(
						"need.needshare", new Pair<String, Object>("need_id",
								trend.needId));
				jNormalPost.sendRequest(new IMJsonHttpHandler() {
					@Override
					public void onSuccess(String content) {
						super.onSuccess(content);
						BaseJsonMode info = new Gson().fromJson(content,
								BaseJsonMode.class);
						if (info.code == 200) {
							ToastUtil.show(
									IMApplication.getContext(),
									info.msg);
						} else {
							if (info.isNeedLogin()
									|| info.isReLogin()) {
								ToastUtil.show(
										getContext(),
										info.msg);
								return;
							}
							ToastUtil.show(IMApplication.getContext(),
									info.msg);
						}
					}

					public void onFailure(int statusCode, String content) {
						super.onFailure(statusCode, content);
						ToastUtil.show(IMApplication.getContext(), content);
					}
				});
				break;
			case R.id.btn_cancel:
				if (mSharePopup != null && mSharePopup.isShowing()) {
					mSharePopup.dismiss();
				}
				break;
			}
			// Runs after every branch, cancel included, so each share action closes the popup.
			if (mSharePopup != null && mSharePopup.isShowing()) {
				mSharePopup.dismiss();
			}
		}
	};

	/**
	 * Inflates a fresh full-screen popup and sends all buttons to the shared listener, while a tap
	 * on the backdrop closes it. Being focusable and outside-touchable with a background drawable
	 * lets back presses and outside touches dismiss it. It is anchored at the bottom of v's
	 * window.
	 */
	public void showSharePopup(View v) {
		if (mSharePopup != null && mSharePopup.isShowing()) {
			mSharePopup.dismiss();
		}
		View contentView = LayoutInflater.from(getContext()).inflate(
				R.layout.layout_popup_share, null);
		mSharePopup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		contentView.findViewById(R.id.sina_weibo)
				.setOnClickListener(mShareClickListener);
		contentView.findViewById(R.id.weixin_friend).setOnClickListener(
				mShareClickListener);
		contentView.findViewById(R.id.weixin).setOnClickListener(
				mShareClickListener);
		contentView.findViewById(R.id.chuangyeshuo).setOnClickListener(
				mShareClickListener);
		contentView.findViewById(R.id.btn_cancel).setOnClickListener(
				mShareClickListener);

		mSharePopup.setContentView(contentView);
		ViewUtils.measureView(contentView);
		contentView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mSharePopup.dismiss();

			}
		});
		mSharePopup.setWidth(this.getResources().getDisplayMetrics().widthPixels);
		mSharePopup.setFocusable(true);
		mSharePopup.setOutsideTouchable(true);
		mSharePopup.setBackgroundDrawable(new BitmapDrawable());
		mSharePopup.update();
		mSharePopup.showAtLocation(v, Gravity.BOTTOM, 0, 0);

	}

	/**
	 * Set only when a header image finishes loading; before that, or after a failed load,
	 * getShareBitmap falls back to the launcher icon.
	 */
	Bitmap logoBitmap;

	ImageLoadingListener LogoImageLoadingListener = new ImageLoadingListener() {
		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedBitmap) {
			logoBitmap = loadedBitmap;
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}
	};

	public Bitmap getShareBitmap() {
		if (logoBitmap == null) {
			return BitmapFactory.decodeResource(
					ProjectNeedItem.this.getResources(), R.drawable.ic_launcher);
		} else {
			return logoBitmap;
		}
	}

	/**
	 * Reads trend.project, so it needs a bound post that has an embedded project.
	 */
	public String getShareProjectContent() {
		return "我在合伙人APP，发现了一个项目【" + trend.project.title + "】："
				+ trend.project.content + "，http://www.sample-share.example/project/"
				+ trend.project.projectId;
	}

	/**
	 * Uses the raw typeHave,typeNeed strings, unlike the headline, which converts them with
	 * NeedUtils, and ends with a link built from needId.
	 */
	public String getShareContent() {
		return " 我在合伙人APP，分享了" + trend.nickname + " 的需求【" + trend.typeHave
				+ "," + trend.typeNeed + "】：" + trend.content
				+ "，http://www.sample-share.example/need/" + trend.needId;
	}
}

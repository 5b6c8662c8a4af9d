/*
 * Shows the logged-in user's QR business card, with a toolbar icon that opens the scanner. The
 * profile comes from the USER_INFO extra as JSON, or else from the app's cached user info. If
 * there is no profile, or it belongs to another user, a locally generated QR with the default
 * avatar is shown and loadData fetches the profile. loadUserInfo then caches the profile, fills in
 * the name and detail lines, and calls LoadQRCode, which shows the remote QR image from imgBigUrl
 * or the locally encoded fallback.
 */
package com.calnotia.core.activity.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.zxing.client.android.MipcaActivityCapture;
import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.BaseActivity;
import com.calnotia.core.http.ILocalHandler;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonUserProfile2;
import com.calnotia.core.model.UserProfileInfo;
import com.calnotia.core.utils.InternetQRCode;
import com.calnotia.core.utils.QRCodeUtil;
import com.calnotia.core.utils.QRIDUtil;
import com.evvilio.common.utils.NetUtils;
import com.evvilio.common.utils.ToastUtil;

public class QRCodeActivity extends BaseActivity {
    public static final String PARAM_USER_INFO = "USER_INFO";
	private ImageView mImageView;
	UserProfileInfo mProfileInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qr);
		setPageTitle("我的二维码名片");
		setRightImage(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				startActivity(new Intent(QRCodeActivity.this, MipcaActivityCapture.class));
			}
		}, R.drawable.ic_scan);
		mImageView = (ImageView) findViewById(R.id.QRCode);
        if(getIntent().hasExtra(PARAM_USER_INFO)){
            mProfileInfo = new Gson().fromJson(getIntent().getStringExtra(PARAM_USER_INFO),UserProfileInfo.class);
        }
		//加载二维码图片，首次加载显示默认图片，等待网络返回 
		if(mProfileInfo == null && !TextUtils.isEmpty(IMApplication.getUserInfo())){
			mProfileInfo = new Gson().fromJson(IMApplication.getUserInfo(),UserProfileInfo.class);
		}
		if(mProfileInfo == null || mProfileInfo.userId != IMApplication.getUserId_2()){
			DisplayMetrics dm = getResources().getDisplayMetrics();
			// The QR side is 60% of the shorter screen edge, so 1080x1920 gives 648px.
			int size = Math.min(dm.heightPixels, dm.widthPixels) ;
			size = (int) (size * 0.6);
			Bitmap bmp = QRCodeUtil.getQRbitmap("http://www.qrcard.example/?"+QRIDUtil.encode(IMApplication.getUserId_2()), BitmapFactory.decodeResource(getResources(), R.drawable.ic_user_head_default), size, size, false);
			mImageView.setImageBitmap(bmp);
			//更新个人信息
			loadData();
		}else{
			loadUserInfo(mProfileInfo);
		}
	}
	/**
	 * The loading dialog is dismissed by the network callbacks, or by the local callback when the
	 * network is poor.
	 */
	void loadData(){
		showLoadingDialog(R.string.data_loading);
		JsonUserProfile2 profile2 = new JsonUserProfile2(IMApplication.getUserId_2(),"");
		profile2.sendRequest(new ILocalHandler() {		
			@Override
			public void onSuccessed(String json) {
				// When the network is poor, cached JSON is still shown, and an empty cache gives a
				// network-error toast instead.
				if(!NetUtils.isNetworkWell(QRCodeActivity.this)){
					dismissLoadingDialog();
					if(TextUtils.isEmpty(json)){
						ToastUtil.show(QRCodeActivity.this, R.string.net_error);
						return ;
					}
				}
				mProfileInfo = new Gson().fromJson(json,UserProfileInfo.class); 
				loadUserInfo(mProfileInfo);
			}
		}, new IMJsonHttpHandler(){
			@Override
			public void onSuccess(String json) {
				super.onSuccess(json);
				dismissLoadingDialog();
				compareJson(json);
				mProfileInfo = new Gson().fromJson(json,UserProfileInfo.class); 
				loadUserInfo(mProfileInfo);
			};
			@Override
			public void onFailure(int status, String respString) {
				super.onFailure(status, respString);
				dismissLoadingDialog();
				ToastUtil.show(QRCodeActivity.this, respString);
			};
		});
	}
	/**
	 * Stores the user even when it is null, then stops. A non-null profile is cached app-wide as
	 * JSON before the fields are filled in.
	 */
	void loadUserInfo(UserProfileInfo user){
		mProfileInfo = user;
		if(user == null){
			return ;
		}
		LoadQRCode();
		IMApplication.saveUserInfo(new Gson().toJson(user));
		TextView tv = (TextView) findViewById(R.id.name);
		tv.setText(user.nickName);
		tv = (TextView) findViewById(R.id.expanName);
		if(!TextUtils.isEmpty(user.explainName)){
			tv.setText(user.explainName);
		}else{
			tv.setVisibility(View.GONE);
		}
		tv = (TextView) findViewById(R.id.city);
		// Joins "province|city", age range, gender and orientation with commas. For example, A, B,
		// 30, M and X give "A|B,30,M,X".
		StringBuffer sb = new StringBuffer();
		if(!TextUtils.isEmpty(user.province)){
			sb.append(user.province);
			sb.append("|");
			sb.append(user.city);
		}
		if(sb.length() > 0){
			sb.append(",");
		}
		if(!TextUtils.isEmpty(user.ageReange)){
			sb.append(user.ageReange);
		}
		if(sb.length() > 0){
			sb.append(",");
		}
		sb.append(user.gender);
		if(!TextUtils.isEmpty(user.orient)){
			sb.append(",");
			sb.append(user.orient);
		}
		if(sb.length() > 0){
			tv.setText(sb.toString());
		}else{
			tv.setVisibility(View.GONE);
		}
	}
	/**
	 * Needs mProfileInfo to be non-null, which loadUserInfo guarantees. The same encoded user link
	 * and default avatar serve as the fallback that getDefaultBitmap receives.
	 */
	void LoadQRCode(){
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int size = Math.min(dm.heightPixels, dm.widthPixels) ;
		size = (int) (size * 0.6);
		InternetQRCode.getQRCode(mProfileInfo.imgBigUrl, new InternetQRCode.IQRCodeBitmap() {
			
			@Override
			public void getQRBitmap(Bitmap bitmap) {
				mImageView.setImageBitmap(bitmap);
			}
			
			@Override
			public void getDefaultBitmap(Bitmap defaultBitmap) {
				mImageView.setImageBitmap(defaultBitmap);
			}
		}, "http://www.qrcard.example/?"+QRIDUtil.encode(IMApplication.getUserId_2()), BitmapFactory.decodeResource(getResources(), R.drawable.ic_user_head_default), size, size);
	}
}

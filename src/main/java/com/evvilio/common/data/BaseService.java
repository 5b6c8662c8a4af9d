/*
 * Base for request services. A subclass supplies an interface and a method, which are joined into
 * the relative path and sent with the constructor's params through BaseHttpClient. loadLocal
 * rebuilds the full URL, hashes it with MD5 and reads the file of that name in the cache
 * directory, so a cache file is found only when both path and params match.
 */
package com.evvilio.common.data;

import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.evvilio.common.FilesCommon;
import com.evvilio.common.utils.FileUtils;
import com.evvilio.common.utils.StringUtils;

import java.io.File;

public abstract class BaseService implements IDataService {

	private RequestParams mParams;

	public BaseService(RequestParams params) {
		super();
		this.mParams = params;
	}
	
	@Override
	public void loadLocal(final ILoaclHandler handler) {
		if(handler != null){
			String url = getUrl();
			Log.i("BaseService", "loadLocal()---> url=" + url);
			if (!TextUtils.isEmpty(url)) {
				String fileName = FilesCommon.getCacheDir() + File.separator
						+ StringUtils.stringToMD5(url);
				if (!TextUtils.isEmpty(fileName)) {
					StringBuilder builder = FileUtils.readFile(fileName);
					// A null builder is passed on as an empty string, so whenever the URL is
					// non-empty the handler is called, whether or not data was read.
					handler.onSuccessed(builder == null ? "" : builder.toString());
				}
			}
		}
		
	}

	protected void sendGetRequest(BaseJsonHttpHandler handler) {
		BaseHttpClient.get(getAction(), mParams, handler);
	}

	protected void sendPostRequest(BaseJsonHttpHandler handler) {
		BaseHttpClient.post(getAction(), mParams, handler);
	}

	private String getAction() {
		// With "/" as the separator, interface "user" and method "login" give "user/login"; if
		// only one part is empty the separator is still added, so "user" alone gives "user/".
		return TextUtils.isEmpty(getInterface()) && TextUtils.isEmpty(getMethod()) ? "": getInterface() + File.separator + getMethod();
	}

	private String getUrl() {
		return TextUtils.isEmpty(getAction()) ? BaseHttpClient.BASE_URL_APT + getAction()+ "?"+ (mParams == null ? "" : mParams.toString()) : BaseHttpClient.BASE_URL_API + getAction()+ "?"+ (mParams == null ? "" : mParams.toString());
	}

	protected abstract String getInterface();

	protected abstract String getMethod();
}

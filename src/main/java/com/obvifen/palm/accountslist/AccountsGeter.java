/*
 * Loads the accounts bound to the app named by the launching Intent's "appId" extra and reports
 * them to an AccountsObserver. The constructor first parses a cached JSON file from private
 * storage on the calling thread. It then starts a background thread that gets fresh JSON from
 * nativeCall.GetAccountList. Both paths turn the "data.app" object and the "data.list" array into
 * YXBindedAccount objects. The local path reads logos from saved files, while the network path
 * downloads them over HTTP and then rewrites the cache and the logo files. mLoadSuccess, set only
 * by a successful local load, stops a later network error or code-400 answer from replacing a list
 * that is already shown.
 */
package com.obvifen.palm.accountslist;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.obvifen.palm.beans.YXBindedAccount;
import com.obvifen.palm.threads.nativeCall;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountsGeter{
	/**
	 * Activity whose Intent supplies the "appId" and "showRemoteAccounts" extras and whose private
	 * file storage holds the cached JSON and logo files.
	 */
	private Activity mCtx = null;
	/**
	 * Becomes true only when the cached JSON yielded at least one account; after that, network
	 * errors and code 400 leave the shown list in place.
	 */
	private boolean mLoadSuccess = false;
	/**
	 * Downloaded logo bytes keyed by URL, so accounts sharing a URL are downloaded once per
	 * instance; a failed download stores null, so that URL is fetched again on the next pass.
	 */
	private Map<String, byte[]> mLogo2Image = new HashMap<String, byte[]>(); //
	private String mAccountsFileName = "listAccounts.json";
	private AccountsObserver mObserver = null;
	private Runnable mUpdateAccountsRunnable = null;
	/**
	 * Read once from the Intent and passed to the native call as 1 for true, 0 for false.
	 */
	private boolean mShowRemoteAccounts = false;
	
	/**
	 * Callbacks run on the constructing thread for the cached load and on the background fetch
	 * thread for the network load, so implementations that touch views have to post to the UI
	 * thread.
	 */
	public interface AccountsObserver{
		public void showLayoutEmptyAccounts(); //没有保存密码的账号
		public void showLayoutErrorAccounts(String msg); //错误
		public void showLayoutHasAccounts(List<YXBindedAccount> accounts,YXBindedAccount curAppInfo); //有保存密码的账号
	}
	
	/**
	 * Order matters: the runnable must exist before updateFromNet runs it. loadAccountsList runs
	 * synchronously so that a cached list is shown and mLoadSuccess is set before the network
	 * result is checked against that flag.
	 */
	AccountsGeter(Activity ctx, AccountsObserver observer){
		mCtx = ctx;
		mObserver = observer;		
		mShowRemoteAccounts = mCtx.getIntent().getBooleanExtra("showRemoteAccounts", false);
		
		mUpdateAccountsRunnable =  new Runnable() {
			@Override
			public void run() {
				String appID = mCtx.getIntent().getStringExtra("appId");
				String jsonAccounts = nativeCall.GetAccountList(mShowRemoteAccounts ? 1 : 0, appID);
				parseAccountsFromNet(jsonAccounts);				
			}
		};
		
		loadAccountsList();
		updateFromNet();
	}
	
	/**
	 * 从网络获取账号列表
	 */
    public void updateFromNet(){
    	// Each call starts a new thread running the same runnable; nothing prevents two fetches
    	// from overlapping.
    	new Thread(mUpdateAccountsRunnable).start();
    }
    
    /**
     * Runs on the fetch thread. Null or empty input, code 401 and unknown codes are all raised as
     * JSONException so that one catch handles them. Code 200 reports the list or an empty layout,
     * and code 400 reports empty only when no cached list is showing.
     */
    private void parseAccountsFromNet(String json){
    	try{
			if(json == null || json.isEmpty()){
				throw new JSONException("(网络更新出错)");
			}
		
			JSONObject root = new JSONObject(json);
			
			int code = root.getInt("code");
			switch(code){
			case 400: //没有相关账号
				if(!mLoadSuccess){
					mObserver.showLayoutEmptyAccounts();
				}
				
				//本机没有存储账号的情况下，网路获取账号，返回空，确实没有账号。
				//本机已有账号，网络找不到，需要提示哪个账号登陆失败。待定！
				
				break;
			case 200: {//正常                
                JSONObject dataObj = root.getJSONObject("data");
                JSONObject appObj = dataObj.getJSONObject("app");
                // With true, getCurAppInfo downloads the current app's logo synchronously on this
                // thread; it is then saved under the app ID and the URL's last path segment.
                YXBindedAccount curAppInfo = getCurAppInfo(appObj, true);
                if(curAppInfo.getLogoImg()!=null){
                	saveLogoImg(curAppInfo.getAppLogoUrl(), curAppInfo.getLogoImg(), curAppInfo.getAppID());
                }
                                
				JSONArray accountsListObj = dataObj.optJSONArray("list");
				List<YXBindedAccount> accounts = addAccounts(accountsListObj);
				if(!(accounts.isEmpty())){
					// Logos are fetched before the observer is called, so the adapter receives
					// finished byte arrays; the callback waits for every uncached download.
					downloadLogo(accounts);
					
					mObserver.showLayoutHasAccounts(accounts, curAppInfo);
					
					// Only a non-empty response is cached, so an empty network list never
					// overwrites an earlier cache file.
					saveAccountsList(json, accounts);
				}else{
					mObserver.showLayoutEmptyAccounts();
				}
				
				break;
			}
			case 401:
				throw new JSONException("(code=401.参数错误)");
			default:
				throw new JSONException("(Unknow Response code)");
			}
		}catch(JSONException e){
			if(!mLoadSuccess){ //本地保存的账号没有成功加载，提示网络错误
				mObserver.showLayoutErrorAccounts(e.getMessage());				
			}
		}
    	Log.d("accountlist", "update finish from network");
    }
    
    /**
     * Runs on the constructing thread. Every failure, including codes 400 and 401, is only logged.
     * The observer hears nothing unless the cache yields at least one account, which leaves the
     * network fetch to decide what to show.
     */
    private void parseAccountsFromLocal(String json){
    	try{			
			JSONObject root = new JSONObject(json);
			
			int code = root.getInt("code");
			switch(code){
			case 400: //没有相关账号
				throw new JSONException("code==400");
			case 200: {//正常。
				JSONObject dataObj = root.getJSONObject("data");
                JSONObject appObj = dataObj.getJSONObject("app");
                YXBindedAccount curAppInfo = getCurAppInfo(appObj, false);
                
				JSONArray accountsListObj = dataObj.optJSONArray("list");
				List<YXBindedAccount> accounts = addAccounts(accountsListObj);
				if(!(accounts.isEmpty())){
					loadLogo(accounts);											
					mObserver.showLayoutHasAccounts(accounts,curAppInfo);					
					mLoadSuccess = true;
					Log.d("accountlist", "load success from local");
				}
				//如果都没有，则跳过。等待网络获取，再界面更新。
				
				break;
			}
			case 401:
				throw new JSONException("(code==401.参数错误)");
			default:
				throw new JSONException("(Unknow Response code)");
			}
			
		}catch(JSONException e){			
			e.printStackTrace();
			//从本地获取失败，再从网络获取。不一定有网络。
		}
    }
    
    /**
     * Builds one account per array element, in order; a null or empty array gives an empty list,
     * never null, and missing keys come back from optString as empty strings.
     */
    private List<YXBindedAccount> addAccounts(JSONArray array){
    	List<YXBindedAccount> listAccounts = new ArrayList<YXBindedAccount>();	
		JSONObject item;
		if(array!=null){
			JSONArray jsonAccounts = array;				
			int length = jsonAccounts.length();				
			if (length > 0){
				for (int i = 0; i < length; i++){						
					item = jsonAccounts.optJSONObject(i);						
					YXBindedAccount account = new YXBindedAccount();
					account.setAppID(item.optString("app_id"));
					account.setAppName(item.optString("app_name"));
					account.setUid(item.optString("app_user_id"));
					account.setUserName(item.optString("app_user_name"));
					account.setAppDesc(item.optString("description"));
					
					//完整类名，包名取最后一个点之前的部分
					String cls = item.optString("android_exec");
					// For "a.b.Main" the package becomes "a.b" and the class keeps the full name;
					// a value without a dot sets neither.
					if(!cls.isEmpty()){
						int index = cls.lastIndexOf(".");
						if(index!=-1){
							String pkg = cls.substring(0, index);
							account.setExePkg(pkg);
							account.setExeCls(cls);
						}
					}
					
					String logoUrl = item.optString("logo");
					account.setAppLogoUrl(logoUrl);
					listAccounts.add(account);						
				}
			}
		}
		return listAccounts;
    }
    
    /**
     * Builds the current app's header entry from data.app, with no user fields. When fromNet is
     * true, the logo is downloaded unless the URL is empty. Otherwise it is read from the saved
     * file and stays null if that file is missing.
     */
    private YXBindedAccount getCurAppInfo(JSONObject appObj,boolean fromNet){
    	YXBindedAccount appInfo = new YXBindedAccount();
		appInfo.setAppID(appObj.optString("app_id"));
		appInfo.setAppName(appObj.optString("app_name"));
		appInfo.setAppDesc(appObj.optString("description"));
		String logoUrl = appObj.optString("logo");
		appInfo.setAppLogoUrl(logoUrl);	
		if(fromNet){
			appInfo.setLogoImg(logoUrl.isEmpty() ? null : downloadLogo(logoUrl));
		}else{
			appInfo.setLogoImg(loadLogo(appInfo));
		}
    	return appInfo;
    }
    
    //获取下载了的Logo
	private byte[] getLogo(String url){
		return this.mLogo2Image.get(url);
	}
	
	//保存下载了的logo,不管有无新下载，都保存
	private void setLogo(String url,byte[] logo){
		this.mLogo2Image.put(url, logo);
	}	
	
	/**
	 * Consults mLogo2Image before downloading; accounts whose URL is null or empty are left
	 * unchanged.
	 */
	private void downloadLogo(List<YXBindedAccount> accounts){
		Iterator<YXBindedAccount> it = accounts.iterator();
    	while(it.hasNext()){
    		YXBindedAccount account = it.next();
    		String logoUrl = account.getAppLogoUrl();					
    		if((logoUrl!=null) && !(logoUrl.isEmpty())){
    			byte[] logoImg = getLogo(logoUrl);
    			if(logoImg!=null){
    				account.setLogoImg(logoImg);
    			}else{
    				logoImg = downloadLogo(logoUrl);
    				account.setLogoImg(logoImg);
    				setLogo(logoUrl, logoImg);
    			}
    		}	    			
    	}
	}
	
	//下载图标。
	private byte[] downloadLogo(String url){
		// Blocking GET that buffers the whole body in memory, 2048 bytes per read; a non-200
		// status or an I/O failure is logged and yields null instead of an exception.
		byte[] imgBuffer = null;
		try{ 
    		HttpGet httpRequest = new HttpGet(url); 
    		HttpClient httpClient = new DefaultHttpClient();
    		HttpResponse httpResponse = httpClient.execute(httpRequest); 

    		int statusCode = httpResponse.getStatusLine().getStatusCode();
    		if (statusCode != 200)
    		{
    			throw new IOException("网络错误!"+statusCode);
    		}

    		HttpEntity httpEntity = httpResponse.getEntity();
    		InputStream is = httpEntity.getContent();
    		ByteArrayOutputStream byteArrayImg = new ByteArrayOutputStream();
    		byte buf[] = new byte[2048];
    		while(true)
    		{
    			int readBytes = is.read(buf);
				if(readBytes==-1)
				{
					break;
				}
				byteArrayImg.write(buf, 0, readBytes);
    		}
    		imgBuffer = byteArrayImg.toByteArray();

    		is.close();

    		}catch (ClientProtocolException e){
    			e.printStackTrace();
    		}catch (IOException e){          
    			e.printStackTrace();      
    		}
		
		return imgBuffer;
	}
	
	/**
	 * Overwrites the cache file with the raw network JSON, then writes the bytes for each distinct
	 * logo URL once, using filter to skip later accounts that share a URL.
	 */
	private void saveAccountsList(String json,List<YXBindedAccount> accounts){
    	if(json!=null)
    	{
    		try {
    			//保存json。
				FileOutputStream fos =mCtx.openFileOutput(mAccountsFileName, Context.MODE_PRIVATE);
				
				byte buffer[] = json.getBytes();				
				fos.write(buffer,0,buffer.length);
				fos.flush();
				fos.close();
				
				//保存图标
				Map<String,Boolean> filter = new HashMap<String,Boolean>();
				ListIterator<YXBindedAccount> it = accounts.listIterator();
				while(it.hasNext()){
					YXBindedAccount account = it.next();	
					String logoUrl = account.getAppLogoUrl();
					if(logoUrl!=null && !logoUrl.isEmpty() && account.getLogoImg()!=null){
						
						Boolean saveFlag = filter.get(logoUrl);
						if((saveFlag!=null) && (saveFlag)){
							//已保存了，不处理
						}else{
							saveLogoImg(logoUrl, account.getLogoImg(), account.getAppID());
							filter.put(logoUrl, true);
						}
					}
				}
				
				
			} catch (FileNotFoundException e){
				e.printStackTrace();
			} catch (IOException e){
				e.printStackTrace();
			}			
    	}  	
    }
	
	/**
	 * The file name is filePrefix, an underscore and the URL's last path segment: a URL ending in
	 * /img/logo.png with prefix 42 gives 42_logo.png. getFile keeps any query string, so the query
	 * becomes part of the name. A URL ending in a slash writes nothing. Returns whether a file was
	 * written.
	 */
	private boolean saveLogoImg(String logoUrl,byte[] logoImg,String filePrefix){
		boolean saved = false;
		if(logoUrl!=null && !logoUrl.isEmpty() && logoImg!=null){
			try {
				URL url = new URL(logoUrl);
				String logoFile = url.getFile();
				String logoFileName = null;
				int index = logoFile.lastIndexOf("/");
				if(index!=-1){
					logoFileName = logoFile.substring(index+1);
				}
				if(logoFileName!=null && !logoFileName.isEmpty()){										
					FileOutputStream fos =mCtx.openFileOutput(filePrefix+"_"+logoFileName, Context.MODE_PRIVATE);
					fos.write(logoImg);
					fos.flush();
					fos.close();
					saved = true;
				}
				
			} catch (MalformedURLException e){
				e.printStackTrace();
			} catch (FileNotFoundException e){
				e.printStackTrace();
			} catch (IOException e){
				e.printStackTrace();
			}
		}
		return saved;
	}
	
	/**
	 * A missing cache file, as before any successful save, is caught and logged and leaves
	 * mLoadSuccess false.
	 */
	private void loadAccountsList(){
    	//加载本地已保存的账号
		try {
			FileInputStream fis = mCtx.openFileInput(mAccountsFileName);
				ByteArrayOutputStream byteArrayJSON = new ByteArrayOutputStream();
				byte tempBuf[] = new byte[2048];
				while(true){
					int readBytes = fis.read(tempBuf);
					if(readBytes==-1){
						break;
					}
					byteArrayJSON.write(tempBuf, 0, readBytes);						
				}
				String json = byteArrayJSON.toString();
				
				//加载本地账号
				parseAccountsFromLocal(json);//不重新保存账号
				byteArrayJSON.close();
				fis.close();															
			
		} catch (FileNotFoundException e){
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
	
	private void loadLogo(List<YXBindedAccount> accounts){
		ListIterator<YXBindedAccount> it = accounts.listIterator();
		while(it.hasNext()){
			YXBindedAccount account = it.next();	
			account.setLogoImg(loadLogo(account));
		}
	}
	
	/**
	 * Uses the same naming as saveLogoImg, so a logo is found only if it was saved under this
	 * account's own app ID and the same URL; otherwise the result is null.
	 */
	private byte[] loadLogo(YXBindedAccount account){
		String logoUrl = account.getAppLogoUrl();
		byte[] img = null;
		if(logoUrl!=null && !logoUrl.isEmpty()){
			String logoFileName = null;
			try {
				URL url = new URL(logoUrl);
				String logoFile = url.getFile();				
				int index = logoFile.lastIndexOf("/");
				if(index!=-1){
					logoFileName = logoFile.substring(index+1);
				}
				if(logoFileName!=null && !logoFileName.isEmpty()){
					FileInputStream logoIS = mCtx.openFileInput(account.getAppID()+"_"+logoFileName);
					ByteArrayOutputStream byteArrayLogo = new ByteArrayOutputStream();
					byte buf[] = new byte[2048];
					while(true){
						int readBytes = logoIS.read(buf);
						if(readBytes==-1){
							break;						
						}
						byteArrayLogo.write(buf, 0, readBytes);
					}
					img = byteArrayLogo.toByteArray();
				}
			} catch (MalformedURLException e){
				e.printStackTrace();
			} catch (FileNotFoundException e){
				e.printStackTrace();
			} catch (IOException e){
				e.printStackTrace();
			}
		}		
		return img;
	}
}

/*
 * Uploads a map of text fields as a multipart POST to a fixed Weibo status endpoint on a new
 * background thread, then logs the raw response text and shows it in a toast. sendRequest only
 * starts the thread; rRun builds the client, request and entity, writes one string part per map
 * entry, executes the request and reads the reply. The map is the caller's own instance, so
 * changes made to it before the thread reads it appear in the upload.
 */
package com.calnotia.core.http.json;

import android.util.Log;

import com.calnotia.core.IMApplication;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.evvilio.common.utils.ToastUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class WeiboUploadUrlText extends BasePostJson
{

	HashMap<String, Object> params;

	public WeiboUploadUrlText(HashMap<String, Object> params)
	{
		this.params = params;
	}

	@Override
	public String getRequestUrl()
	{
		return "https://upload.api.weibo.com/2/statuses/upload.json";
	}

	@Override
	public void sendRequest(final IMJsonHttpHandler mJsonHandler)
	{
		Log.d("SyncThread", "sendRequest--------");
		// Returns at once; the upload runs off the calling thread.
		new Thread()
		{

			@Override
			public void run()
			{
				super.run();
				rRun();
			}
		}.start();
	}

	private void rRun()
	{
		Log.d("SyncThread", "IMJsonHttpHandler--------");
		ToastUtil.show(IMApplication.getContext(), "IMJsonHttpHandler--------");
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost postRequest = new HttpPost(getRequestUrl());
		MultipartEntity reqEntity = new MultipartEntity();
		// The header is taken from the entity so that the multipart boundary it declares matches
		// the body.
		postRequest.addHeader(reqEntity.getContentType());
		StringBuilder s = new StringBuilder();
		try
		{
			for (Iterator<String> iterator = params.keySet().iterator(); iterator.hasNext();)
			{
				String key = iterator.next();
				// Each value passes through toString, so non-string values are sent as text; a
				// null value throws and ends the loop in the catch.
				String value = params.get(key).toString();
				reqEntity.addPart(key, new StringBody(value));
			}
			postRequest.setEntity(reqEntity);
			HttpResponse httpResponse = httpClient.execute(postRequest);
			BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"));
			String sResponse;
			// Lines are joined without separators, so a multi-line reply ends up as one string.
			while ((sResponse = reader.readLine()) != null)
			{
				s = s.append(sResponse);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.d("SyncThread", e.getMessage());
		}
		finally
		{
			// Runs even after a failure, so an empty string is logged and shown when nothing was
			// read.
			Log.d("SyncThread", "postRequest--" + s);
			Log.d("SyncThread", s.toString());
			ToastUtil.show(IMApplication.getContext(), s.toString());
		}
	
	}
}

/*
 * Funnels loopj's typed callbacks into two: every success overload becomes onSuccess(String), and
 * every failure overload becomes onFailure(int, String). Because parseResponse returns the body as
 * a String rather than as JSON, a normal reply reaches the String success overload. The JSON
 * overloads pass on their object's text.
 */
package com.evvilio.common.data;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A loopj JSON handler that hands the raw reply body to onSuccess(String) and every failure to
 * onFailure(int, String), and keeps the url the request went to.
 */
public abstract class BaseJsonHttpHandler extends JsonHttpResponseHandler {

	private String mUrl;

	public BaseJsonHttpHandler() {
		// Not RFC 5179 mode, so a body that parseResponse leaves as text arrives as success.
		super(false);
	}

	public abstract void onSuccess(String json);

	/**
	 * msg is the reply body when there is one, else the error's message.
	 */
	public abstract void onFailure(int statusCode, String msg);

	public void setUrl(String url) {
		mUrl = url;
	}

	public String getUrl() {
		return mUrl;
	}

	/**
	 * Keeps the body as text: the subclass parses it itself.
	 */
	@Override
	protected Object parseResponse(byte[] responseBody) {
		// getResponseString decodes the bytes with the handler's charset; a missing body gives
		// null.
		return responseBody == null ? null : getResponseString(responseBody, getCharset());
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, String responseString) {
		onSuccess(responseString);
	}

	/**
	 * Reached only for a reply without content (204).
	 */
	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		// toString() gives the object's JSON text, which is "{}" for an empty object.
		onSuccess(response.toString());
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
		onSuccess(response.toString());
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString,
			Throwable throwable) {
		onFailure(statusCode, responseString != null ? responseString : message(throwable));
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable,
			JSONObject errorResponse) {
		onFailure(statusCode, errorResponse != null ? errorResponse.toString() : message(throwable));
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable,
			JSONArray errorResponse) {
		onFailure(statusCode, errorResponse != null ? errorResponse.toString() : message(throwable));
	}

	private static String message(Throwable throwable) {
		// No throwable gives "". A throwable without a message gives "null", because
		// String.valueOf turns a null reference into that word.
		return throwable == null ? "" : String.valueOf(throwable.getMessage());
	}
}

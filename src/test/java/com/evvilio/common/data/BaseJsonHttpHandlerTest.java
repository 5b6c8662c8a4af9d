/*
 * Checks that BaseJsonHttpHandler passes the response body to the subclass as a string without
 * parsing it. A failure reaches the subclass as the status code and the body, or as the exception
 * message when there is no body. Calls are recorded in order and compared afterwards.
 */
package com.evvilio.common.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseJsonHttpHandlerTest {

	@Test
	public void handsTheRawBodyAndFailuresToTheSubclass() throws Exception {
		final List<String> calls = new ArrayList<String>();
		BaseJsonHttpHandler handler = new BaseJsonHttpHandler() {
			@Override
			public void onSuccess(String json) {
				calls.add("ok " + json);
			}

			@Override
			public void onFailure(int statusCode, String msg) {
				calls.add(statusCode + " " + msg);
			}
		};
		// Synchronous mode lets each callback run on the calling thread before the next call.
		handler.setUseSynchronousMode(true);
		handler.onSuccess(200, null, "{\"code\":200, \"msg\":\"成功\"}".getBytes("UTF-8"));
		// A body that is not JSON still arrives unchanged.
		handler.onSuccess(200, null, "not json".getBytes("UTF-8"));
		handler.onFailure(500, null, "{\"code\":500}".getBytes("UTF-8"), new Exception("server"));
		// With no body and status 0, the message comes from the exception.
		handler.onFailure(0, null, (byte[]) null, new Exception("timeout"));
		assertEquals("ok {\"code\":200, \"msg\":\"成功\"}", calls.get(0));
		assertEquals("ok not json", calls.get(1));
		assertEquals("500 {\"code\":500}", calls.get(2));
		assertEquals("0 timeout", calls.get(3));
	}
}

// Stand-in for the IM app's own HTTP JSON server (which can't be had here): one `method` of it.
package com.calnotia.server;

/** Answers one `method`: returns the whole reply object (Gson writes it), or throws a Reply error. */
public interface Method {
	Object handle(Call call) throws Exception;
}

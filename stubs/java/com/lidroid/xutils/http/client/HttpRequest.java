// Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: only the members this app calls.
package com.lidroid.xutils.http.client;

/** Holds the request methods HttpUtils.send takes. */
public final class HttpRequest {
	private HttpRequest() {
	}

	/**
	 * Only GET and POST exist in this stub; the xUtils enum also has other verbs such as PUT and
	 * DELETE.
	 */
	public enum HttpMethod {
		GET, POST
	}
}

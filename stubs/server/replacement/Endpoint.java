// Replacement server standing in for the app's real back end (EPH, EGC and log services), for
// tests and runs on this machine. Not the real server: an in-memory stand-in written from the
// app's own requests and reply handling.
package replacement;

/**
 * The three services the app talks to, each on its own path of port 8056. EPH and EGC reuse cmd
 * numbers for different operations, so handlers are keyed by (endpoint, cmd).
 */
public enum Endpoint {
	/** Main service: Global.API_URL, R.array.eph_urls(_test). */
	EPH("/mobile/server/mobileService"),
	/** Management service: Global.API_URL_EGC, R.array.egc_urls(_test). */
	EGC("/egc/manage/service"),
	/** Error log and feedback service: Global.API_URL_LOG. */
	LOG("/log/errorLog/service");

	public final String path;

	Endpoint(String path) {
		this.path = path;
	}
}

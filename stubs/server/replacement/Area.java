// Replacement server standing in for the app's real back end (EPH, EGC and log services), for
// tests and runs on this machine.
package replacement;

/**
 * One area of the back end (accounts, base data, postings, messages, ...). An area keeps its own
 * in-memory state in its fields and registers its commands in {@link #install}. A fresh instance
 * of every area is made when the server is created and on every {@link FreightServer#reset()},
 * so clearing state needs no code. Add an area with one line in {@link Areas}.
 */
public interface Area {
	/** Registers the area's handlers: server.on(Endpoint.EPH, "124", this::search). */
	void install(FreightServer server);

	/**
	 * Starts listeners of its own (the push socket on {@link FreightServer#PUSH_PORT}) when the
	 * server starts, and again after a reset while it runs.
	 */
	default void open(FreightServer server) throws java.io.IOException {
	}

	/** Stops what {@link #open} started (server stop, reset). */
	default void close() {
	}
}

// Replacement server standing in for the app's real back end (EPH, EGC and log services), for
// tests and runs on this machine.
package replacement;

/**
 * Whether a command needs a live session key. A command that needs one and gets an empty,
 * unknown or replaced key is answered {"status":"-2"} without running its handler (the app then
 * runs LoadKeyTask, cmd 199).
 */
public enum KeyRule {
	/** The key must be live. */
	REQUIRED,
	/** The key is not looked at (ping, login, register, getkey, logout, GPS, logs). */
	NONE,
	/** Checked only when one is sent: the cold-start update check (160) goes out with key "". */
	IF_SENT
}

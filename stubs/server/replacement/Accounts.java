// Replacement server standing in for the app's real back end (EPH, EGC and log services), for
// tests and runs on this machine.
package replacement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The accounts and their session keys. Each account has at most one live key; issuing a new one
 * (login 104, getkey 199) makes the old one stale. Use under the server's lock.
 */
public final class Accounts {
	private final Map<String, Account> byName = new LinkedHashMap<String, Account>();
	private final Map<String, Account> byId = new LinkedHashMap<String, Account>();
	private final Map<String, Account> byKey = new LinkedHashMap<String, Account>();
	private int nextId = 10001;

	/** A new account with defaults; the caller has checked the name is free. */
	public Account create(String loginName, String pwd) {
		Account account = new Account(String.valueOf(nextId++), loginName, pwd);
		byName.put(loginName, account);
		byId.put(account.intUserID, account);
		return account;
	}

	public Account find(String loginName) {
		return loginName == null ? null : byName.get(loginName);
	}

	public Account byId(String intUserID) {
		return intUserID == null ? null : byId.get(intUserID);
	}

	/** The account whose live key this is, or null for an empty, unknown or replaced key. */
	public Account byKey(String key) {
		return key == null || key.isEmpty() ? null : byKey.get(key);
	}

	/** Issues a fresh key for the account; its previous key stops working. */
	public String newKey(Account account) {
		dropKey(account);
		account.key = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		byKey.put(account.key, account);
		return account.key;
	}

	public void dropKey(Account account) {
		if (account.key != null) {
			byKey.remove(account.key);
			account.key = null;
		}
	}

	public List<Account> all() {
		return new ArrayList<Account>(byName.values());
	}
}

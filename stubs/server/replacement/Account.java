// Replacement server standing in for the app's real back end (EPH, EGC and log services), for
// tests and runs on this machine.
package replacement;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

/**
 * One user account. Field names are the wire names the app sends and reads. Handlers change the
 * live object under the server's lock; {@link FreightServer#account(String)} hands tests a copy.
 */
public final class Account implements Cloneable {
	public String intUserID;
	public String charLoginName;
	public String charPwd;
	public String charProv = "";
	public String charCity = "";
	public String charOtherCity = "";
	public String charName = "";
	public String charMobile = "";
	public String charPhone1 = "";
	public String charPhone2 = "";
	public String charPhone3 = "";
	public String charUnitName = "";
	/** ID card number sent with registration. */
	public String charQuestion = "";
	public String recommendUser = "";
	public String userTypeName = "普通用户";
	public String IMSI = "";
	public String IMEI = "";

	/**
	 * The day the paid service ends (the first day not paid for). A new account ends on the day
	 * it registers, so it is unpaid: diffDay 0. Only the back-office call setPaidThrough moves it.
	 */
	public LocalDate paidThrough = LocalDate.now();
	/** Entitlements sent with login; only back-office calls change them. */
	public boolean bitChangeUserInfo = true;
	public boolean bitIfLookPhone = false;
	public boolean bitIfTemp = false;

	/** Timing values sent with login (seconds / minutes as the app reads them). */
	public int intPublishTimeDept = 5;
	public int intRePubTimeDept = 10;
	public int intGpsTimeDept = 300;
	public String netTime = "1";

	/** The live session key, null when logged out or replaced by a back-office expireKey. */
	public String key;

	Account(String intUserID, String charLoginName, String charPwd) {
		this.intUserID = intUserID;
		this.charLoginName = charLoginName;
		this.charPwd = charPwd;
	}

	/** Days of paid service left, counted from today: 0 or less means expired. */
	public int diffDay() {
		return (int) ChronoUnit.DAYS.between(LocalDate.now(), paidThrough);
	}

	/** The end of the paid service as epoch milliseconds (dtThruDate in cmd 110). */
	public long dtThruDate() {
		return paidThrough.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	public Account copy() {
		try {
			return (Account) clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}

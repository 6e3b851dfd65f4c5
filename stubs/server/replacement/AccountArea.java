// Replacement server standing in for the app's real back end (EPH, EGC and log services), for
// tests and runs on this machine.
package replacement;

import com.alibaba.fastjson.JSONObject;

/**
 * Accounts and sessions, from what LoginActivity, WelcomeActivity, RegisterActivity, LoadKeyTask,
 * UserPwdActivity, SettingActivity, UserInfoActivity and UserEditActivity send and read:
 * 104 login, 106 register, 199 getkey, 102 change password, 105 logout, 110 profile, 111 edit.
 */
final class AccountArea implements Area {
	private Accounts accounts;

	public void install(FreightServer server) {
		accounts = server.accounts();
		server.on(Endpoint.EPH, "104", KeyRule.NONE, this::login);
		server.on(Endpoint.EPH, "106", KeyRule.NONE, this::register);
		server.on(Endpoint.EPH, "199", KeyRule.NONE, this::getKey);
		// SettingActivity sends logout without key or userId, only data.intUserID.
		server.on(Endpoint.EPH, "105", KeyRule.NONE, this::logout);
		server.on(Endpoint.EPH, "102", this::changePassword);
		server.on(Endpoint.EPH, "110", this::profile);
		server.on(Endpoint.EPH, "111", this::editUser);
	}

	/**
	 * data {IMSI, IMEI, charLoginName, charPwd, charVersion, sysType}. Replies tel and diffDay at
	 * the top level (both read in the failure branch too) and data with the session values.
	 */
	private JSONObject login(Request req) {
		Account account = accounts.find(req.str("charLoginName"));
		if (account == null) {
			return loginFailure("该用户不存在");
		}
		if (!account.charPwd.equals(req.str("charPwd"))) {
			return loginFailure("用户名或密码错误");
		}
		account.IMSI = req.str("IMSI");
		account.IMEI = req.str("IMEI");
		String key = accounts.newKey(account);

		JSONObject reply = Reply.ok("登录成功");
		reply.put("tel", FreightServer.SERVICE_TEL);
		reply.put("diffDay", String.valueOf(account.diffDay()));
		JSONObject data = Reply.object();
		data.put("intUserID", account.intUserID);
		data.put("key", key);
		data.put("intPublishTimeDept", String.valueOf(account.intPublishTimeDept));
		data.put("intRePubTimeDept", String.valueOf(account.intRePubTimeDept));
		data.put("intGpsTimeDept", String.valueOf(account.intGpsTimeDept));
		data.put("bitChangeUserInfo", flag(account.bitChangeUserInfo));
		data.put("bitIfLookPhone", flag(account.bitIfLookPhone));
		data.put("bitIfTemp", flag(account.bitIfTemp));
		data.put("netTime", account.netTime);
		reply.put("data", data);
		return reply;
	}

	private static JSONObject loginFailure(String msg) {
		JSONObject reply = Reply.fail(msg);
		reply.put("tel", FreightServer.SERVICE_TEL);
		return reply;
	}

	/**
	 * data {IMSI, IMEI, charLoginName, charPwd, charProv, charCity, charOtherCity, charName,
	 * charMobile, charQuestion, recommendUser, dataFrom}. Status "2" is shown as a tip.
	 */
	private JSONObject register(Request req) {
		String loginName = req.str("charLoginName");
		String pwd = req.str("charPwd");
		if (loginName.isEmpty() || pwd.isEmpty()) {
			return Reply.status("2", "请输入手机号和密码");
		}
		if (accounts.find(loginName) != null) {
			return Reply.status("2", "该手机号已注册");
		}
		Account account = accounts.create(loginName, pwd);
		account.IMSI = req.str("IMSI");
		account.IMEI = req.str("IMEI");
		account.charProv = req.str("charProv");
		account.charCity = req.str("charCity");
		account.charOtherCity = req.str("charOtherCity");
		account.charName = req.str("charName");
		account.charMobile = req.str("charMobile");
		account.charQuestion = req.str("charQuestion");
		account.recommendUser = req.str("recommendUser");
		return Reply.ok("注册成功，请登录");
	}

	/**
	 * LoadKeyTask: top-level userId, data {IMSI, IMEI, charLoginName, charPwd}. Replies data.key;
	 * the app exits on anything else.
	 */
	private JSONObject getKey(Request req) {
		Account account = accounts.find(req.str("charLoginName"));
		if (account == null || !account.charPwd.equals(req.str("charPwd"))
				|| (!req.userId.isEmpty() && !req.userId.equals(account.intUserID))) {
			return Reply.fail("获取key失败，请重新登录");
		}
		JSONObject reply = Reply.ok("");
		JSONObject data = Reply.object();
		data.put("key", accounts.newKey(account));
		reply.put("data", data);
		return reply;
	}

	/** data {charLoginName, charPwd (old), newPwd}. */
	private JSONObject changePassword(Request req) {
		Account account = req.account();
		if (!account.charLoginName.equals(req.str("charLoginName"))
				|| !account.charPwd.equals(req.str("charPwd"))) {
			return Reply.fail("原密码错误");
		}
		if (req.str("newPwd").isEmpty()) {
			return Reply.fail("请输入新密码");
		}
		account.charPwd = req.str("newPwd");
		return Reply.ok("密码修改成功");
	}

	/** data {intUserID}: ends that account's session. */
	private JSONObject logout(Request req) {
		Account account = accounts.byId(req.str("intUserID"));
		if (account != null) {
			accounts.dropKey(account);
		}
		return Reply.ok("已退出");
	}

	/** data {ID}: the fields UserInfoActivity and UserEditActivity read, of the key's account. */
	private JSONObject profile(Request req) {
		Account account = req.account();
		JSONObject reply = Reply.ok("");
		JSONObject data = Reply.object();
		data.put("charLoginName", account.charLoginName);
		data.put("charProv", account.charProv);
		data.put("charCity", account.charCity);
		data.put("charOtherCity", account.charOtherCity);
		data.put("charName", account.charName);
		data.put("dtThruDate", String.valueOf(account.dtThruDate()));
		data.put("userTypeName", account.userTypeName);
		data.put("charMobile", account.charMobile);
		data.put("charPhone1", account.charPhone1);
		data.put("charPhone2", account.charPhone2);
		data.put("charPhone3", account.charPhone3);
		data.put("charUnitName", account.charUnitName);
		reply.put("data", data);
		return reply;
	}

	/** data {ID, charName, charMobile, charPhone1, charPhone2, charPhone3, charUnitName}. */
	private JSONObject editUser(Request req) {
		Account account = req.account();
		if (!account.bitChangeUserInfo) {
			return Reply.fail("您没有修改用户信息的权限");
		}
		account.charName = req.str("charName");
		account.charMobile = req.str("charMobile");
		account.charPhone1 = req.str("charPhone1");
		account.charPhone2 = req.str("charPhone2");
		account.charPhone3 = req.str("charPhone3");
		account.charUnitName = req.str("charUnitName");
		return Reply.ok("修改成功");
	}

	private static String flag(boolean value) {
		return value ? "1" : "0";
	}
}

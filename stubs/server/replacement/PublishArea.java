// Replacement server standing in for the app's real back end (EPH, EGC and log services), for
// tests and runs on this machine.
package replacement;

import com.alibaba.fastjson.JSONObject;

/**
 * Publishing (121, PublishActivity): the posting is stored through PostingsArea, so search (124)
 * finds it. The account's entitlements hold here as in the app: the paid service must not have
 * ended, the publish permission (bitIfTemp) must be on, and a truck posting needs an approved
 * certification (TruckArea).
 */
final class PublishArea implements Area {
	public void install(FreightServer server) {
		server.on(Endpoint.EPH, "121", this::publish);
	}

	/**
	 * data {intCol, charPostCity, charProvFrom, ..., charTel, charName, TruckType, TruckLength,
	 * GoodsWeight, GoodsUnit, GoodsType, GoodsPrice, Longidute, Latidute, intUserID}.
	 */
	private JSONObject publish(Request req) {
		Account account = req.account();
		if (account.diffDay() <= 0) {
			return Reply.fail("服务已到期，请联系客服续费");
		}
		if (!account.bitIfTemp) {
			return Reply.fail("您尚无发布货运信息权限，请联系客服开通权限");
		}
		if (req.str("intCol").equals("2") && !TruckArea.APPROVED.equals(
				req.server().area(TruckArea.class).certification(account.charLoginName))) {
			return Reply.fail("您尚未通过认证，不能发布车源");
		}
		req.server().area(PostingsArea.class).addPosting(account.charLoginName, req.data);
		return Reply.ok("发布成功");
	}
}

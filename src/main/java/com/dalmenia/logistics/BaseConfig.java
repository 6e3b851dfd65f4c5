/*
 * Integer codes for selection kinds, input restrictions and common-info or goods requests used
 * elsewhere in the app. No two constants share a value: TRUCK_MODEL to ADVANCED run 1 to 10, the
 * INPUT_ codes run 111 to 777, and the remaining codes are 100 and 200 to 203.
 */
package com.dalmenia.logistics;

public class BaseConfig {

	public final static int TRUCK_MODEL = 1; //车型
	public final static int TRUCK_LENTH = 2; //车长
	public final static int TASK_STATE = 3; //任务状态
	public final static int OFFER_STATE = 4; //报价状态
	public final static int OPPERATION_STATE = 5; //操作
	public final static int CONTACT_TYPE = 6; //联系人类型（货）
	public final static int TRUCK_NUM = 7; //车辆数
	public final static int SINGLE_CITY = 8; //单城市输入
	public final static int SOME_CITY = 9; //单城市输入(多个)
	public final static int ADVANCED = 10; //单城市输入(带提示选择)
	
	public final static int INPUT_PHONE = 111; //只能输入数字和“、”
	public final static int INPUT_CARDID = 222; //只能输入数字和“、”
	public final static int INPUT_NUM_DOT = 333; //只能输入数字和“.”
	public final static int INPUT_CAP = 444; //只能输入英文字母
	public final static int INPUT_NUM_CAP = 555; //只能输入英文和数字
	public final static int INPUT_NUM_CAP_DOT = 666; //只能输入英文数字符号
	public final static int INPUT_TEL = 777; //只能输入数字和“、”
	
	public final static int OFENINFO_FROM_SEARCH = 200; //货物查询中选择常用信息（from查询）
	public final static int OFENINFO_FROM_PUBLISH = 100; //发布中选择常用信息
	public final static int GOODS_TYPE = 201; //货物类型
	
	public final static int GOODS_UNIT = 202; //货物单位（吨，公斤）
	public final static int REMARK = 203; //备注文本
	
}

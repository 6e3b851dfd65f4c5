/*
 * Mutable request envelope with four string fields and a no-argument constructor, so a bean-style
 * serializer can create it and read every field through its getters.
 */
package com.dalmenia.logistics.entity;

/**
 * 请求报文：cmd 命令号，key 会话密钥，userId 用户ID，data 业务数据(JSON字符串)。
 * 由 JsonUtil.object2Json / fastjson 按 getter 序列化，空字段不输出。
 */
public class JsonData {

	private String cmd;
	private String key;
	private String userId;
	private String data;

	/**
	 * Callers fill the fields with setters in any order after this empty constructor.
	 */
	public JsonData() {
	}

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}

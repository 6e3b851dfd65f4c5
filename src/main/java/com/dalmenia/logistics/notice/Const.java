/*
 * Socket timing constants in milliseconds and seconds, plus a broadcast type tag.
 */
package com.dalmenia.logistics.notice;

public class Const {

	
	public final static int SOCKET_TIMOUT = 120000;//120秒，通信异常
	
	public final static int SOCKET_READ_TIMOUT = 15000;//15秒，可读
	
	public final static int SOCKET_HEART_SECOND=60;//60秒
	
	public final static int SOCKET_SLEEP_SECOND=3;//3秒
	
	public final static String  BC = "BC";//广播类型
}

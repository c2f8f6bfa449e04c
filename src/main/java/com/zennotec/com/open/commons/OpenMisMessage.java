/*
 * Holds one notification pushed to users: title, text, sender, link, an icon key, send time and a
 * type from TYPE_INFO, TYPE_OPER or TYPE_SMS. Receivers map each cocall account to its platform
 * account.
 */
package com.zennotec.com.open.commons;

import java.util.HashMap;
import java.util.Map;

/**
 * 通讯开放平台的mis通知
 */
public class OpenMisMessage {
	
	public static final int TYPE_INFO = 0;
	public static final int TYPE_OPER = 1;
	public static final int TYPE_SMS = 2;

	private String title;								//mis标题
	private String text;								//mis内容
	private String senderName; 						//发送人
	/**
	 * Keyed by cocall account, so adding the same account twice keeps only the last platform
	 * account.
	 */
	private Map<String, String> receivers = new HashMap<String, String>();			//接收人, <cocall账号, 平台账号>
	private String url;								//mis链接地址
	private String subsystem;							//客户端显示图标
	private long sendtime;							//mis发送时间（缺省为当前时间）
	/**
	 * Stays TYPE_INFO (0) when setType is never called.
	 */
	private int type = TYPE_INFO;
	
	
	/**
	 * Send time defaults to the moment of construction, in epoch milliseconds.
	 */
	public OpenMisMessage() {
		sendtime = System.currentTimeMillis();
	}
	
	public void addReceiver(String ccName, String misName) {
		this.receivers.put(ccName, misName);
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	public String getTitle() {
		return this.title;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getText() {
		return this.text;
	}
	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}
	public String getSenderName() {
		return this.senderName;
	}
	/**
	 * Stores the given map itself, so later addReceiver calls write into the caller's map.
	 */
	public void setReceivers(Map<String, String> receivers) {
		this.receivers = receivers;
	}
	public Map<String, String> getReceivers() {
		return receivers;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	public String getUrl() {
		return this.url;
	}
	
	public void setSubsystem(String subsystem) {
		this.subsystem = subsystem;
	}
	public String getSubsystem() {
		return this.subsystem;
	}
	
	public void setSendtime(long sendtime) {
		this.sendtime = sendtime;
	}
	public long getSendtime() {
		return this.sendtime;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	public int getType() {
		return this.type;
	}
	
}

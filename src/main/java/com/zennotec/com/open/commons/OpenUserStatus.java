/*
 * Bean pairing a user's uid with a status code and a notice text. The tests expect status 0 before
 * an OAuth2 sign-in and 1 after one.
 */
package com.zennotec.com.open.commons;

/**
 * 开放平台用户状态和公告
 */
public class OpenUserStatus {

	private Integer uid;							//通讯域内id
	private Integer status;							//用户状态
	private String notice;							//公告

	public void setUid(Integer uid) {
		this.uid = uid;
	}
	public Integer getUid() {
		return uid;
	}
	public void setStatus(Integer status) {
		this.status = status;
	}
	public Integer getStatus() {
		return status;
	}
	public void setNotice(String notice) {
		this.notice = notice;
	}
	public String getNotice() {
		return notice;
	}

}

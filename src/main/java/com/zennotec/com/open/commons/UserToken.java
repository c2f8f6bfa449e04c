/*
 * Bean holding one token string, which is null until set.
 */
package com.zennotec.com.open.commons;

/**
 * 开放平台用户Token
 */
public class UserToken {

	private String token;							//Token值

	public void setToken(String token) {
		this.token = token;
	}
	public String getToken() {
		return token;
	}

}

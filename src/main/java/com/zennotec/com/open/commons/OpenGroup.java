/*
 * Mutable bean for one group: its string id, display name and mailbox. The only constructor takes
 * all three, and any of them may be null. toString reads them back through the getters, for
 * example OpenGroup(gid=dev, nick=Development, email=null).
 */
package com.zennotec.com.open.commons;

/**
 * 通讯开放平台的组
 */
public class OpenGroup {

	private String gid;								//组织机构id
	private String nick;							//组名称
	private String email;							//组邮箱

	public OpenGroup(String gid, String nick, String email) {
		this.gid = gid;
		this.nick = nick;
		this.email = email;
	}

	@Override
	public String toString() {
		return "OpenGroup(gid=" + getGid() + ", nick=" + getNick() + ", email=" + getEmail() + ")";
	}
	public void setGid(String gid) {
		this.gid = gid;
	}
	public String getGid() {
		return gid;
	}
	public void setNick(String nick) {
		this.nick = nick;
	}
	public String getNick() {
		return nick;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getEmail() {
		return email;
	}

}

/*
 * Mutable bean for one user: the uid within the domain, login name, display name, its spelling,
 * and the ids of the user's primary domain and primary group. The group id is a String, while the
 * user and domain ids are Integers. Every field starts null, and there is only the default
 * constructor.
 */
package com.zennotec.com.open.commons;

/**
 * 通讯开放平台的用户
 */
public class OpenUser {

	private Integer uid;							//通讯域内id
	private String name;							//登录账号
	private String nick;							//姓名
	private String spell;							//姓名拼音
	private Integer primaryDid;						//主域id
	private String primaryGid;						//主部门id

	public void setUid(Integer uid) {
		this.uid = uid;
	}
	public Integer getUid() {
		return uid;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
	public void setNick(String nick) {
		this.nick = nick;
	}
	public String getNick() {
		return nick;
	}
	public void setSpell(String spell) {
		this.spell = spell;
	}
	public String getSpell() {
		return spell;
	}
	public void setPrimaryDid(Integer primaryDid) {
		this.primaryDid = primaryDid;
	}
	public Integer getPrimaryDid() {
		return primaryDid;
	}
	public void setPrimaryGid(String primaryGid) {
		this.primaryGid = primaryGid;
	}
	public String getPrimaryGid() {
		return primaryGid;
	}

}

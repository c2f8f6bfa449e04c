/*
 * Extends OpenGroup with child groups and member users, so a tree of these mirrors the department
 * hierarchy.
 */
package com.zennotec.com.open.commons;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯开放平台的部门
 */
public class OpenTreeGroup extends OpenGroup {
	List<OpenTreeGroup> g = new ArrayList<OpenTreeGroup>();		//子部门组列表
	List<OpenUser> u = new ArrayList<OpenUser>();				//人员列表
	
	
	public OpenTreeGroup(String gid, String nick, String email) {
		super(gid, nick, email);
	}
	
	/**
	 * Prints only the inherited fields, not g or u, so logging a group does not walk its subtree.
	 */
	@Override
	public String toString() {
		return "OpenTreeGroup(super=" + super.toString() + ")";
	}

	public List<OpenTreeGroup> getG() {
		return g;
	}
	public void setG(List<OpenTreeGroup> g) {
		this.g = g;
	}
	public List<OpenUser> getU() {
		return u;
	}
	public void setU(List<OpenUser> u) {
		this.u = u;
	}

}

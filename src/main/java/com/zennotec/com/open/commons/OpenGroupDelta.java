/*
 * Names one organization by gid and, once the setters run, lists the group ids and user ids
 * removed from it; toString prints all three for logging.
 */
package com.zennotec.com.open.commons;

import java.util.List;

/**
 * 响应开放平台的组更新
 */
public class OpenGroupDelta {
	String gid;								//组织机构id
	List<String> g;         //删除的组列表
	List<Integer> u;              //删除的人员列表
	
	/**
	 * Only gid is set here; g and u stay null until their setters are called.
	 */
	public OpenGroupDelta(String gid){
		this.gid = gid;
	}
	
	@Override
	public String toString() {
		return "OpenGroupDelta(gid=" + getGid() + ", g=" + getG() + ", u=" + getU() + ")";
	}
	public void setGid(String gid) {
		this.gid = gid;
	}
	public String getGid() {
		return gid;
	}
	public void setG(List<String> g) {
		this.g = g;
	}
	public List<String> getG() {
		return g;
	}
	public void setU(List<Integer> u) {
		this.u = u;
	}
	public List<Integer> getU() {
		return u;
	}
	
}

/*
 * Carries one batch of updated groups and users for OpenTreeDelta; both lists start empty, so
 * addOpenGroup and addOpenUser there can append without null checks.
 */
package com.zennotec.com.open.commons;

import java.util.ArrayList;
import java.util.List;

/**
 * 更新信息
 */
public class DeltaInfo {
	List<OpenGroup> g = new ArrayList<OpenGroup>();				//更新组列表
	List<OpenUser> u = new ArrayList<OpenUser>();				//更新用户列表
	public void setG(List<OpenGroup> g) {
		this.g = g;
	}
	public List<OpenGroup> getG() {
		return g;
	}
	public void setU(List<OpenUser> u) {
		this.u = u;
	}
	public List<OpenUser> getU() {
		return u;
	}
	
}

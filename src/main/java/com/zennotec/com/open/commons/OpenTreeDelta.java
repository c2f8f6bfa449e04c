/*
 * Collects one tree change set: group-level deltas in group, and new or changed groups and users
 * in info. The add methods write into whatever DeltaInfo info holds at that moment, so calling
 * setInfo first redirects them.
 */
package com.zennotec.com.open.commons;

import java.util.ArrayList;
import java.util.List;

/**
 * 响应开放平台的组更新
 */
public class OpenTreeDelta {
	List<OpenGroupDelta> group = new ArrayList<OpenGroupDelta>();		//删除组列表
	DeltaInfo info = new DeltaInfo();			//更新组和人员列表
	
	public void addOpenGroup(OpenGroup g) {
		info.getG().add(g);
	}
	public void addOpenUser(OpenUser u) {
		info.getU().add(u);
	}
	public void setGroup(List<OpenGroupDelta> group) {
		this.group = group;
	}
	public List<OpenGroupDelta> getGroup() {
		return group;
	}
	public void setInfo(DeltaInfo info) {
		this.info = info;
	}
	public DeltaInfo getInfo() {
		return info;
	}
	
}

/*
 * Holds one domain's organization tree as read from JSON: a domain id, a timestamp and the
 * top-level groups, each of which nests its own subgroups and users.
 */
package com.zennotec.com.open.commons;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯开放平台的组织机构代理,本模块仅用来读取json生成的对象
 */
public class OpenTreeDomain {

	Integer did;									//域内id
	Long ts;									//时间戳
	List<OpenTreeGroup> groups = new ArrayList<OpenTreeGroup>();				//用户所在组织机构树
	
	public void setDid(Integer did) {
		this.did = did;
	}
	public Integer getDid() {
		return did;
	}
	public void setTs(Long ts) {
		this.ts = ts;
	}
	public Long getTs() {
		return ts;
	}
	public void setGroups(List<OpenTreeGroup> groups) {
		this.groups = groups;
	}
	public List<OpenTreeGroup> getGroups() {
		return groups;
	}
	
}

/*
 * Plain bean for one domain of the open platform: a numeric id and a name, both null until set.
 */
package com.zennotec.com.open.commons;

/**
 * 通讯开放平台的域
 */
public class OpenDomain {

	private Integer did;							//域id
	private String name;							//域名称

	public void setDid(Integer did) {
		this.did = did;
	}
	public Integer getDid() {
		return did;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}

}

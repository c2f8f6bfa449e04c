/*
 * Holds a user's profile details under an in-domain uid: job title, entry, office, birth year,
 * ethnicity, degree, school, major, graduation, hometown and home address. Every field except uid
 * is a free-form String with no parsing or checks, and toString joins all twelve for logging.
 */
package com.zennotec.com.open.commons;

/**
 * 开放平台用户信息
 */
public class OpenUserInfo {

	/**
	 * Boxed Integer, so an absent uid stays null instead of 0.
	 */
	private Integer uid;							//通讯域内id
	private String duty;							//职务
	private String entry;							//入职
	private String office;							//办公室
	/**
	 * Date-like values such as birth, entry and graduate are kept as raw Strings; no format is
	 * enforced here.
	 */
	private String birth;							//出生年
	private String nation;							//民族
	private String degree;							//学位
	private String school;							//毕业院校
	private String major;							//专业
	private String graduate;						//毕业时间
	private String hometown;						//故乡
	private String address;							//家庭连接地址
	
	/**
	 * Builds its text through the getters, so a subclass overriding one changes what is printed;
	 * null fields appear as null.
	 */
	@Override
	public String toString() {
		return "OpenUserInfo(uid=" + getUid() +
				", duty=" + getDuty() + ", entry=" + getEntry() + ", office=" + getOffice() + ", birth=" + getBirth() +
				", nation=" + getNation() +
				", degree=" + getDegree() + ", school=" + getSchool() +
				", major=" + getMajor() + ", graduate=" + getGraduate() + ", hometown=" + getHometown() +
				", address=" + getAddress() + ")";
	}
	public void setUid(Integer uid) {
		this.uid = uid;
	}
	public Integer getUid() {
		return uid;
	}
	public void setDuty(String duty) {
		this.duty = duty;
	}
	public String getDuty() {
		return duty;
	}
	public void setEntry(String entry) {
		this.entry = entry;
	}
	public String getEntry() {
		return entry;
	}
	public void setOffice(String office) {
		this.office = office;
	}
	public String getOffice() {
		return office;
	}
	public void setBirth(String birth) {
		this.birth = birth;
	}
	public String getBirth() {
		return birth;
	}
	public void setNation(String nation) {
		this.nation = nation;
	}
	public String getNation() {
		return nation;
	}
	public void setDegree(String degree) {
		this.degree = degree;
	}
	public String getDegree() {
		return degree;
	}
	public void setSchool(String school) {
		this.school = school;
	}
	public String getSchool() {
		return school;
	}
	public void setMajor(String major) {
		this.major = major;
	}
	public String getMajor() {
		return major;
	}
	public void setGraduate(String graduate) {
		this.graduate = graduate;
	}
	public String getGraduate() {
		return graduate;
	}
	public void setHometown(String hometown) {
		this.hometown = hometown;
	}
	public String getHometown() {
		return hometown;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getAddress() {
		return address;
	}

}

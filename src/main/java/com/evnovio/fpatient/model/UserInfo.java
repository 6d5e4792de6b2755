/*
 * Current user record. userid, userName, RealName, hospital and similar fields are inherited from
 * InfoRet and exposed here under getter names, plus two public fields of its own.
 * FPatientApplication keeps one shared instance, so setters applied to it are seen by every later
 * getUserInfo caller.
 */
package com.evnovio.fpatient.model;

/**
 * 用户信息：登录及 get.member.information、get.doctor.information 的结果，字段同 InfoRet。
 */
public class UserInfo extends InfoRet {
	private static final long serialVersionUID = 1L;

	/**
	 * Public, so callers may read or write it without the getter; getUsertype returns this field.
	 */
	public int usertype;
	public String jobtitle;

	/**
	 * Returns the inherited lowercase userid under a camel-case name.
	 */
	public int getUserId() {
		return userid;
	}

	public int getUsertype() {
		return usertype;
	}

	public String getUserName() {
		return userName;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getRealName() {
		return RealName;
	}

	public void setRealName(String realName) {
		RealName = realName;
	}

	public int getGender() {
		return Gender;
	}

	public void setGender(int gender) {
		Gender = gender;
	}

	public String getEmail() {
		return Email;
	}

	public void setEmail(String email) {
		Email = email;
	}

	public String getMobile() {
		return Mobile;
	}

	public void setMobile(String mobile) {
		Mobile = mobile;
	}

	public String getOtherContact() {
		return OtherContact;
	}

	public String getHospital() {
		return hospital;
	}

	public String getDepartment() {
		return department;
	}

	public String getJobtitle() {
		return jobtitle;
	}

	public int getIsopenmobile() {
		return isopenmobile;
	}

	public int getVisible() {
		return visible;
	}

	public void setVisible(int visible) {
		this.visible = visible;
	}
}

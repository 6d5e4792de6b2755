/*
 * A phone contact offered for invitation. The constructor leaves invited at 0, so every new
 * contact starts as not invited until setInvited changes it.
 */
package com.evnovio.fpatient.model;

/**
 * 可邀请的手机联系人：pic 为头像资源，mobile 为手机号，invited 为 1 时已邀请。
 */
public class InviteContact {
	private int pic;
	private String name;
	private String mobile;
	private int invited;

	public InviteContact(int pic, String name, String mobile) {
		this.pic = pic;
		this.name = name;
		this.mobile = mobile;
	}

	public int getPic() {
		return pic;
	}

	public String getName() {
		return name;
	}

	public String getMobile() {
		return mobile;
	}

	public int getInvited() {
		return invited;
	}

	public void setInvited(int invited) {
		this.invited = invited;
	}
}

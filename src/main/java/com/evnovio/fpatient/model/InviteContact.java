package com.evnovio.fpatient.model;

/**
 * 可邀请的手机联系人：pic 为头像资源，invited 为 1 时已邀请。
 */
public class InviteContact {
	private int pic;
	private String name;
	private int invited;

	public int getPic() {
		return pic;
	}

	public String getName() {
		return name;
	}

	public int getInvited() {
		return invited;
	}

	public void setInvited(int invited) {
		this.invited = invited;
	}
}

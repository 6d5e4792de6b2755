/*
 * Response record holding a user id, hospital, department and a qrscene string, read from the data
 * array through Resp.getDataList(QRSceneRet.class); toString appends all four fields to the base
 * text.
 */
package com.evnovio.fpatient.model;

public class QRSceneRet extends RespRet {
	private static final long serialVersionUID = 1595606160183448875L;
	
	public int userId;
	public String hospital;
	public String department;
	public String qrscene;
	
	@Override
	public String toString() {
		return "QRSceneRet: " + super.toString() + ", userId=" + userId 
				+ ", hospital=" + hospital + ", department=" + department + ", qrscene=" + qrscene;
	}
	

}

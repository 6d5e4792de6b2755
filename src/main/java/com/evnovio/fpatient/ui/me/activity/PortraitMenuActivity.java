package com.evnovio.fpatient.ui.me.activity;

import android.app.Activity;
import android.content.Intent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.application.FPatientApplication;
import com.evnovio.fpatient.model.MyResponse;
import com.evnovio.fpatient.model.RespRet;
import com.evnovio.fpatient.network.http.HttpManager;
import com.evnovio.fpatient.utils.GsonUtils;
import com.evnovio.fpatient.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Bottom menu for choosing a portrait: the photo is taken or picked, cropped and uploaded as in
 * AddImgMenuActivity, then saved as the member's icon; the menu returns its URL as "mImageUri".
 */
public class PortraitMenuActivity extends AddImgMenuActivity {

	/** 上传成功后保存为头像（update.member.information 的 icon），再把地址以 "mImageUri" 返回 */
	@Override
	protected void sendUri(final String imageUrl) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("memberid", FPatientApplication.getUserInfo().getUserId());
		params.put("icon", imageUrl);
		HttpManager.getInstance(this).request("update.member.information", params, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				MyResponse<RespRet> resp = GsonUtils.toResponse(response, RespRet.class);
				RespRet ret = resp.getTopData();
				if (ret != null && ret.getState() == 1) {
					Intent intent = new Intent();
					intent.putExtra("mImageUri", imageUrl);
					setResult(Activity.RESULT_OK, intent);
					finish();
				} else {
					ToastUtils.showToast(R.string.save_failed);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				ToastUtils.showToast(R.string.save_failed);
			}
		});
	}

}

package com.evnovio.fpatient.ui.me.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.application.FPatientApplication;
import com.evnovio.fpatient.model.MyResponse;
import com.evnovio.fpatient.model.RespRet;
import com.evnovio.fpatient.network.http.HttpManager;
import com.evnovio.fpatient.utils.GsonUtils;
import com.evnovio.fpatient.utils.ToastUtils;
import com.evnovio.fpatient.utils.image.ImageUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Bottom menu for choosing a portrait source. The photo is taken or picked, cropped, uploaded and
 * saved as the member's icon; the menu then returns its URL as "mImageUri".
 */
public class PortraitMenuActivity extends Activity implements OnClickListener{
	
	private View mCaptureImage;
	private View mPickImage;
	private View mCancel;
	private int position = -1;
	private Uri mImageUri;
	private String mImagePath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.portrait_menu);
		
		initViews();
	}
	
	private void initViews(){
		mCaptureImage = findViewById(R.id.capture_image);
		mPickImage = findViewById(R.id.pick_image);
		mCancel = findViewById(R.id.cancel_menu);
		
		mCaptureImage.setOnClickListener(this);
		mPickImage.setOnClickListener(this);
		mCancel.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(R.id.capture_image == id){
			mImageUri = ImageUtil.startCaptureImage(this);
		} else if(R.id.pick_image == id){
			ImageUtil.startPickImage(this);
		} else if(R.id.cancel_menu == id){
			// No result is set here, so the caller receives RESULT_CANCELED with no data.
			finish();
		} 
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 201:
				mImagePath = ImageUtil.startCropImage(this, mImageUri);
				break;
			case 202:
				mImagePath = ImageUtil.startCropImage(this, data.getData());
				break;
			case 203:
				ImageUtil.uploadImage(this, mImagePath, new ImageUtil.UploadImageListener() {
					@Override
					public void onImageUploaded(String imageUrl) {
						saveIcon(imageUrl);
					}
				});
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** 上传成功后保存为头像（update.member.information 的 icon），再把地址以 "mImageUri" 返回 */
	private void saveIcon(final String imageUrl) {
		if (imageUrl.equals("")) {
			ToastUtils.showToast(R.string.upload_image_failed);
			return;
		}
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

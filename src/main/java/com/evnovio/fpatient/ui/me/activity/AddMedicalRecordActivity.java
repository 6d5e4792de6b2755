/*
 * Screen for writing a new medical history entry with free text plus any number of images. Each
 * image comes from AddImgMenuActivity and appears as a removable thumbnail. imageUrls mirrors the
 * thumbnails in medical_img: ShowImage adds to both, and a thumbnail's delete icon removes from
 * both. saveRecord sends the text, the joined URL list and today's date as "set.member.history"
 * with the logged-in user's id. On state 1 it returns the same values to the caller with
 * RESULT_OK, and a save with no text and no images asks to discard instead.
 */
package com.evnovio.fpatient.ui.me.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.application.FPatientApplication;
import com.evnovio.fpatient.constants.Constants;
import com.evnovio.fpatient.model.MyResponse;
import com.evnovio.fpatient.model.RespRet;
import com.evnovio.fpatient.model.UserInfo;
import com.evnovio.fpatient.network.http.HttpManager;
import com.evnovio.fpatient.utils.GsonUtils;
import com.evnovio.fpatient.utils.ListUtils;
import com.evnovio.fpatient.utils.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AddMedicalRecordActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "AddMedicalRecordActivity";

	private ImageView goback;
	private TextView saveRecord;
	
	/**
	 * Logged-in user taken from the application once in onCreate; its id is sent as suid.
	 */
	private UserInfo user;
	private EditText editContent;
	
	private ImageView add_picture_btn;
	private LinearLayout medical_img;
	private HorizontalScrollView scrollView_img;
	
	private String date;
	private LayoutInflater inflater;
	/**
	 * URLs of the thumbnails currently shown, in the order they were added. A delete removes one
	 * matching occurrence, so a URL added twice needs two deletes.
	 */
	private ArrayList<String> imageUrls = new ArrayList<String>();
	/**
	 * Text captured on the save tap; saveRecord reads this copy rather than the EditText.
	 */
	private String content;

	/**
	 * Holds the two views of one inflated thumbnail while ShowImage wires them up.
	 */
	class ViewHolder {
		NetworkImageView picture;
		ImageView del_img;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_me_addrecord);

		inflater = LayoutInflater.from(this);
		user = FPatientApplication.getUserInfo();
		
		initViews();
	}

	private void initViews() {
		
		goback = (ImageView) findViewById(R.id.goback);
		saveRecord = (TextView) findViewById(R.id.saveRecord);
		editContent = (EditText) findViewById(R.id.editContent);
		
		add_picture_btn = (ImageView) findViewById(R.id.add_picture_btn);
		scrollView_img = (HorizontalScrollView) findViewById(R.id.scrollView_img);
		medical_img = (LinearLayout) findViewById(R.id.medical_img);
		
		goback.setOnClickListener(this);
		saveRecord.setOnClickListener(this);
		add_picture_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.goback:
			finish();
			break;

		case R.id.saveRecord:
			content = editContent.getText().toString();
			
			// Only exactly empty text counts as nothing to save, so spaces alone are saved as
			// notes. In the dialog, Confirm closes the screen and Cancel just dismisses it,
			// keeping the edit.
			if(content.equals("") && (imageUrls == null || imageUrls.isEmpty())){
				AlertDialog.Builder cancel_edit = new AlertDialog.Builder(this)
				       .setMessage(R.string.cancel_edit)
				       .setPositiveButton(R.string.confirm,
				    		   new DialogInterface.OnClickListener() {
				    	   @Override
				    	   public void onClick(DialogInterface dialog, int which) {
				    		   finish();
				    		   }}
					)
				       .setNegativeButton(R.string.cancel, 
				    		   new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							}}
							);
				cancel_edit.show();
				
			}else{
				saveRecord();
			}
			break;

		case R.id.add_picture_btn:
			Intent add_img_Intent = new Intent(this, AddImgMenuActivity.class);
			// The menu returns the uploaded URL, which onActivityResult handles under
			// CODE_IMAGE_MENU.
			startActivityForResult(add_img_Intent, Constants.CODE_IMAGE_MENU);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			break;
			
		default:
			break;
		}
	}

	/**
	 * 保存病历信息
	 */
	public void saveRecord() {
		// 获取当前时间
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Year-month-day with two-digit month and day, taken from the device's default time zone.
		date = sdf.format(new Date());

		int uid = user.getUserId();
		String method = "set.member.history";

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("suid", uid);
		
		final Bundle bundle = new Bundle();
		// Empty text leaves out both notes and the "content" key, so the caller has to handle that
		// key being absent.
		if(!content.equals("")){
			params.put("notes", content);
			bundle.putString("content", content);
		}
		
		if (imageUrls != null) {
			// ListUtils joins the URLs into the single string sent as imgs. The list itself goes
			// back to the caller under "picture", even when it is empty.
			String imageData = ListUtils.listToString(imageUrls);
			Log.d(TAG, "imageUrls====>imageData");
			params.put("imgs", imageData);
			bundle.putStringArrayList("picture", imageUrls);
		}
		
		params.put("addtime", date);
		bundle.putString("date", date);
		
        HttpManager.getInstance(this).request(method, params,
                new Response.Listener<String>() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void onResponse(String response) {
                        MyResponse<RespRet> resp = GsonUtils.toResponse(response, RespRet.class);
                        RespRet ret = resp.getTopData();

                        if(ret != null && ret.getState() == 1) {
                        	Log.d(TAG, "=====> Edit history OK");
                        	ToastUtils.showToast(ret.getMsg());
                        	
                            // The caller receives content (when present), picture and date on the
                            // launching intent along with RESULT_OK.
                            Intent intent = getIntent();
                            intent.putExtras(bundle);
        					setResult(RESULT_OK, intent);
        					finish();
                        } else {
                            ToastUtils.showToast(R.string.save_failed);
                        }
                    }
                }, 
                new Response.ErrorListener() {
			        @Override
			        public void onErrorResponse(VolleyError error) {
			        	Log.d(TAG, "=====> error: " + error.getMessage());
			        	ToastUtils.showToast(R.string.save_failed);
			        }
			    });
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// resultCode is not checked here. A menu closed without a result delivers no intent, so
		// only the "data is null" log runs and no thumbnail is added.
		switch (requestCode) {
		case Constants.CODE_IMAGE_MENU:
			if (data != null) {
				Bundle bundle = data.getExtras();
				if (bundle != null){
					ShowImage(bundle.getString("myImageUri"));
				}else{
					Log.e(TAG, "====>bundle is null");
				}
			}else{
				Log.e(TAG, "====>data is null");
			}
			break; 
		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * Inflates one thumbnail and loads the URL through HttpManager.imageLoader, then appends the
	 * view to medical_img and records the URL. The delete listener captures both the view and the
	 * URL, so one tap removes the pair from the layout and from imageUrls.
	 */
	private void ShowImage(final String uri){
		Log.d(TAG, "ShowImage====>"+uri);
		
		// Passing medical_img with attachToRoot false gives the view that parent's layout params,
		// while the addView call below does the actual attaching.
		final View view = inflater.inflate(R.layout.gallery_item_edit, medical_img, false);
		
		final ViewHolder viewHolder = new ViewHolder();
		viewHolder.picture = (NetworkImageView) view
				.findViewById(R.id.myImage);
		viewHolder.del_img = (ImageView) view.findViewById(R.id.del_img);
		
		viewHolder.picture.setImageUrl(uri, HttpManager.imageLoader);
		medical_img.addView(view);
		
		// 添加删除图片代码
		viewHolder.del_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 删除视图
				medical_img.removeView(view);
				imageUrls.remove(uri);
			}
		});
		
		if (medical_img.getChildCount() == 0) {
			scrollView_img.setVisibility(View.GONE);
		}
		
		imageUrls.add(uri);
		String imageData = ListUtils.listToString(imageUrls);
		Log.d(TAG, "imageUrls====>"+imageData);
	}
}

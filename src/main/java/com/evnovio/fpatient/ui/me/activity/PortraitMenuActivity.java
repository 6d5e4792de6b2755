package com.evnovio.fpatient.ui.me.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.evnovio.fpatient.R;

/**
 * Bottom menu for choosing a portrait source. It returns "selection" 201 to capture or 202 to
 * pick.
 */
public class PortraitMenuActivity extends Activity implements OnClickListener{
	
	private View mCaptureImage;
	private View mPickImage;
	private View mCancel;
	private int position = -1;
	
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
			Intent intent = new Intent();
			intent.putExtra("selection", 201);
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else if(R.id.pick_image == id){
			Intent intent = new Intent();
			intent.putExtra("selection", 202);
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else if(R.id.cancel_menu == id){
			// No result is set here, so the caller receives RESULT_CANCELED with no data.
			finish();
		} 
	}

}

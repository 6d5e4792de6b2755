/*
 * Shows a small menu offering camera or gallery and returns the choice to the calling activity.
 * The choice goes in the "selection" extra of a RESULT_OK intent: 201 for camera and 202 for
 * gallery. Cancel, or any other way out, finishes without setting a result, so the caller receives
 * RESULT_CANCELED.
 */
package com.evnovio.fpatient.ui.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.evnovio.fpatient.R;

/**
 * 系统菜单窗口，显示的是相机和图库选择界面
 */
public class ChatPortraitMenuActivity extends Activity implements View.OnClickListener {

	/* 相机 */
	private View mCaptureImage;
	/* 图库 */
	private View mPickImage;
	/* 取消菜单 */
	private View mCancel;

	private int position = -1;

	// 定义整形常量，传递相机资源
	private static final int SELECTION_CAMERA = 201;
	// 定义整形常量，传递图库资源
	private static final int SELECTION_PICK_PHOTO = 202;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.portrait_menu);
		initViews();
	}

	// 初始化控件，具体实现
	private void initViews() {

		mCaptureImage = findViewById(R.id.capture_image);
		mPickImage = findViewById(R.id.pick_image);
		mCancel = findViewById(R.id.cancel_menu);

		// The activity itself handles all three clicks and dispatches on the view id.
		mCaptureImage.setOnClickListener(this);
		mPickImage.setOnClickListener(this);
		mCancel.setOnClickListener(this);
	}

	// 传递不同资源的具体事件实现
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (R.id.capture_image == id) {
			// 传递相机资源
			Intent intent = new Intent();
			intent.putExtra("selection", SELECTION_CAMERA);
			// The result must be set before finish so that it reaches the caller.
			setResult(RESULT_OK, intent);
			finish();
		} else if (R.id.pick_image == id) {
			// 传递图库资源
			Intent intent = new Intent();
			intent.putExtra("selection", SELECTION_PICK_PHOTO);
			setResult(RESULT_OK, intent);
			finish();
		} else if (R.id.cancel_menu == id) {
			// 返回界面
			finish();
		}
	}
}

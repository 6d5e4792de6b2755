/*
 * Menu screen that gets one image for its caller: the user takes a photo or picks one, the image
 * is cropped and uploaded through ImageUtil, and the resulting URL goes back in the result extra
 * "myImageUri". onActivityResult chains the steps, with the capture or pick result starting the
 * crop and the crop result starting the upload. mImageUri and mImagePath carry state between these
 * separate callbacks. Cancel finishes with no result set, and a step that does not return
 * RESULT_OK leaves the menu open.
 */
package com.evnovio.fpatient.ui.me.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.evnovio.fpatient.R;
import com.evnovio.fpatient.constants.Constants;
import com.evnovio.fpatient.utils.ToastUtils;
import com.evnovio.fpatient.utils.image.ImageUtil;

public class AddImgMenuActivity extends Activity implements View.OnClickListener {

    private View mCaptureImage;
    private View mPickImage;
    private View mCancel;
    /**
     * Set when the capture starts and read when the capture result arrives, because that result is
     * handled in a later callback.
     */
    private Uri mImageUri;

    /**
     * Value returned by startCropImage, kept until the crop result arrives and then handed to
     * uploadImage.
     */
    private String mImagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.portrait_menu);
        initViews();
    }

    private void initViews() {
        mCaptureImage = findViewById(R.id.capture_image);
        mPickImage = findViewById(R.id.pick_image);
        mCancel = findViewById(R.id.cancel_menu);

        mCaptureImage.setOnClickListener(this);
        mPickImage.setOnClickListener(this);
        mCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.capture_image:
                mImageUri = ImageUtil.startCaptureImage(this);
                break;

            case R.id.pick_image:
                ImageUtil.startPickImage(this);
                break;

            case R.id.cancel_menu:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // a cancelled capture, pick or crop ends the chain
        if (resultCode == RESULT_OK)
        switch (requestCode) {
            // captured image
            case Constants.CODE_CAPTURE_IMAGE:
                mImagePath = ImageUtil.startCropImage(this, mImageUri);
                break;

            // picked image
            case Constants.CODE_PICK_IMAGE:
                // A pick result without an intent starts no crop, and the menu stays open.
                if (data != null) {
                    mImagePath = ImageUtil.startCropImage(this, data.getData());
                }
                break;

            // cropped image
            case Constants.CODE_CROP_IMAGE:
                ImageUtil.uploadImage(this, mImagePath, new ImageUtil.UploadImageListener() {
                    @Override
                    public void onImageUploaded(String imageUrl) {
                        // a failed upload gives "" and returns nothing
                        if (imageUrl.equals("")) {
                            ToastUtils.showToast(R.string.upload_image_failed);
                            return;
                        }
                        // A non-empty URL ends the chain by returning it to the caller.
                        sendUri(imageUrl);
                    }
                });
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the uploaded URL under "myImageUri" with RESULT_OK and closes the menu.
     * AddMedicalRecordActivity reads that key in its onActivityResult.
     */
    protected void sendUri(String imageUrl) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("myImageUri", imageUrl);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

}

/*
 * Builds timestamped local file paths, starts camera, gallery and crop screens for a result, and
 * posts a file's bytes to the server. Capture and crop each take a fresh path and return it, or
 * its Uri, so the caller can find the file when onActivityResult brings the matching Constants
 * code. upload reads the whole file into memory and sends it as a raw body through HttpManager's
 * Volley queue. It then reports to UploadImageListener the URL from the reply, or "" when loading,
 * the request or the reply fails.
 */
package com.evnovio.fpatient.utils.image;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.evnovio.fpatient.constants.Constants;
import com.evnovio.fpatient.network.http.HttpManager;
import com.evnovio.fpatient.network.http.HttpParamTools;
import com.evnovio.fpatient.sound.MediaUtils;
import com.evnovio.fpatient.utils.CommonUtils;
import com.evnovio.fpatient.utils.GsonUtils;
import com.evnovio.fpatient.utils.LogUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 图片、语音文件：本地路径，拍照、相册、裁剪，上传到服务器。
 */
public class ImageUtil {

	/** 上传结果：成功时为文件地址，失败时为"" */
	public interface UploadImageListener {
		void onImageUploaded(String imageUrl);
	}

	/** 上传接口返回的数据 */
	static class UploadRet {
		/**
		 * deliverResponse accepts the url only when state is 1.
		 */
		int state;
		String url;
	}

	/** 新图片的本地路径（CommonUtils.imagePath 下，按时间命名） */
	public static String getImagePath(Context context) {
		return newPath(".jpg");
	}

	/** 新录音的本地路径（AMR） */
	public static String getAudioPath(Context context) {
		return newPath(".amr");
	}

	/**
	 * Files are named by the millisecond clock, so two calls in the same millisecond with the same
	 * extension give the same path.
	 */
	private static String newPath(String ext) {
		File dir = new File(CommonUtils.imagePath);
		dir.mkdirs();
		return new File(dir, System.currentTimeMillis() + ext).getAbsolutePath();
	}

	/** 拍照，照片存到新路径，返回其 Uri；结果码 CODE_CAPTURE_IMAGE */
	public static Uri startCaptureImage(Activity activity) {
		Uri uri = Uri.fromFile(new File(getImagePath(activity)));
		startCaptureImage(activity, uri);
		return uri;
	}

	/** 拍照，照片存到 uri */
	public static void startCaptureImage(Activity activity, Uri uri) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With EXTRA_OUTPUT the camera writes the image to uri, so the caller keeps the returned
		// Uri to find the photo.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		activity.startActivityForResult(intent, Constants.CODE_CAPTURE_IMAGE);
	}

	/** 从相册选图，结果的 data 为所选图片；结果码 CODE_PICK_IMAGE */
	public static void startPickImage(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		activity.startActivityForResult(intent, Constants.CODE_PICK_IMAGE);
	}

	/** 裁剪 uri 的图片，返回裁剪结果的保存路径；结果码 CODE_CROP_IMAGE */
	public static String startCropImage(Activity activity, Uri uri) {
		String path = getImagePath(activity);
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// With return-data false and EXTRA_OUTPUT, the cropped image goes to path instead of into
		// the result Intent.
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
		activity.startActivityForResult(intent, Constants.CODE_CROP_IMAGE);
		return path;
	}

	public static void uploadImage(Context context, String path, UploadImageListener listener) {
		upload(context, path, listener);
	}

	public static void uploadAudio(Context context, String path, UploadImageListener listener) {
		upload(context, path, listener);
	}

	/** 上传文件：POST {server_url}upload?name=文件名，文件内容为请求体 */
	public static void upload(Context context, String path, final UploadImageListener listener) {
		final byte[] data;
		String url;
		try {
			// Loads the whole file as bytes; a null result is handled below.
			data = MediaUtils.loadSDCardRecordFile(path);
			// Only the file name goes in the query, URL-encoded, e.g. a path ending in 123.jpg
			// gives upload?name=123.jpg.
			url = CommonUtils.getStringMetaValue("server_url") + "upload?name="
					+ URLEncoder.encode(new File(path).getName(), "UTF-8");
		} catch (Exception e) {
			LogUtils.error(e.toString());
			// Failures before sending call the listener at once on the caller's thread, while
			// replies arrive later through the request queue.
			listener.onImageUploaded("");
			return;
		}
		if (data == null) {
			listener.onImageUploaded("");
			return;
		}
		HttpManager.getInstance(context).add(new Request<String>(Request.Method.POST, url, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				LogUtils.error("upload: " + error);
				listener.onImageUploaded("");
			}
		}) {
			@Override
			public String getBodyContentType() {
				// Raw bytes, not form fields, so the file is the entire request body.
				return "application/octet-stream";
			}

			@Override
			public byte[] getBody() {
				return data;
			}

			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				try {
					// Only decodes the reply as UTF-8 text; the JSON is parsed in deliverResponse.
					return Response.success(new String(response.data, "UTF-8"),
							HttpHeaderParser.parseCacheHeaders(response));
				} catch (UnsupportedEncodingException e) {
					return Response.error(new VolleyError(e));
				}
			}

			@Override
			protected void deliverResponse(String response) {
				// An empty string from getJson skips parsing and reports "".
				String json = HttpParamTools.getJson(response);
				UploadRet ret = json.isEmpty() ? null : GsonUtils.toResponse(json, UploadRet.class).getTopData();
				// e.g. state 1 with url "u" reports "u"; state 0 or a missing url reports "".
				listener.onImageUploaded(ret != null && ret.state == 1 && ret.url != null ? ret.url : "");
			}
		});
	}
}

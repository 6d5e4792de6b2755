/*
 * Wraps one Volley request queue for the app, built lazily on the first getInstance call, with an
 * image loader that fetches through the same queue. request and post serialize a parameter map to
 * JSON with Gson and pass it with an action name to HttpParamTools.getUrl, then queue a GET or
 * POST. GET replies are unwrapped by HttpParamTools.getJson before the caller's listener sees
 * them. destroy cancels the requests tagged with the stored context and drops the queue reference.
 */
package com.evnovio.fpatient.network.http;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.evnovio.fpatient.utils.LogUtils;
import com.evnovio.fpatient.utils.image.BitmapCache;
import com.google.gson.Gson;

import java.util.Map;

public class HttpManager {

	protected static final String TAG = HttpManager.class.getSimpleName();

	/**
	 * Set in the constructor; it loads images through the same request queue and keeps bitmaps in
	 * a BitmapCache.
	 */
	public static ImageLoader imageLoader;
	/**
	 * Volley框架异步请求所有任务全部加入RequestQueue队列中管理
	 */

	protected RequestQueue mRequestQueue;
	protected Context mContext;

	private static HttpManager s_Manager = null;

	/**
	 * The first call creates the manager with its context; later calls ignore their argument and
	 * return the same instance, so the first context is the one kept.
	 */
	public static HttpManager getInstance(Context context) {
		if (s_Manager == null) {
			s_Manager = new HttpManager(context);
		}
		return s_Manager;
	}

	/**
	 * 初始化Http管理器
	 */
	private HttpManager(Context ctx) {
		mContext = ctx;
		mRequestQueue = Volley.newRequestQueue(mContext);
		imageLoader = new ImageLoader(mRequestQueue, new BitmapCache());

	}

	public void add(Request<?> request) {
		mRequestQueue.add(request);
	}

	public void destroy() {

		// cancelAll with an object cancels only the requests whose tag equals it, here the stored
		// context.
		mRequestQueue.cancelAll(mContext);

		mRequestQueue = null;
	}



	public RequestQueue getQueue() {
		return mRequestQueue;
	}


	/**
	 * Sends a GET, StringRequest's default method, to the URL built from actionName and the JSON
	 * of paramsMap. An exception while building the request is logged and swallowed, so neither
	 * listener is called.
	 */
	public void request(String actionName, Map<String, Object> paramsMap,final Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		try {
			LogUtils.debug("method: "+actionName);
			String params = new Gson().toJson(paramsMap);
			LogUtils.debug("params: "+params);
			String url = HttpParamTools.getUrl(actionName, params);
			LogUtils.debug("url: "+url);
			StringRequest request = new StringRequest(url,  new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					if (listener != null) {
						// An empty unwrapped body is dropped: neither the listener nor the error
						// listener is told.
						String json = HttpParamTools.getJson(response);
						LogUtils.info(json);
						if (TextUtils.isEmpty(json)) {
							return;
						}
						listener.onResponse(json);
					}
				}
			}, errorListener);
			mRequestQueue.add(request);
		} catch (Exception e) {
			LogUtils.error(e.toString());
		}

	}
	
	
	/**
	 * Builds the URL the same way as request but sends data as the POST body. The reply reaches
	 * the listener unchanged, without the getJson step.
	 */
	public void post(String actionName, Map<String, Object> paramsMap,String data,Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		try {
			LogUtils.debug("method: "+actionName);
			String params = new Gson().toJson(paramsMap);
			LogUtils.debug("params: "+params);
			String url = HttpParamTools.getUrl(actionName, params);
			LogUtils.debug("data: "+data);
			LogUtils.debug("POST url: "+url);
			StringPostRequest request = new StringPostRequest(url,data,listener, errorListener);
			mRequestQueue.add(request);
		} catch (Exception e) {
			LogUtils.error(e.toString());
		}

	}

	/**
	 * Volley request whose body is the given string's bytes in the platform default charset.
	 */
	public class StringPostRequest extends StringRequest {
		private String mData;
		public StringPostRequest(int method, String url, String data,
				Response.Listener<String> listener,
				Response.ErrorListener errorListener) {
			super(method, url, listener, errorListener);
			mData = data;
		}

		@Override
		public byte[] getBody() throws AuthFailureError {
			return mData.getBytes();
		}

		public StringPostRequest(String url,String data,Response.Listener<String> listener, Response.ErrorListener errorListener) {
			super(Method.POST, url, listener, errorListener);
			mData = data;
		}

	}
}

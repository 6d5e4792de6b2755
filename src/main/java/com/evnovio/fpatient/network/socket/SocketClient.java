/*
 * Keeps one long-lived TCP connection for pushed messages, all through static state shared by its
 * threads. init connects on a background thread, then starts a heartbeat every 30 seconds on the
 * Timer, sends one request signal on a SendThread, and reads replies on a ReceiveThread. Parsed
 * messages replace the shared socketMessages list and send a broadcast; HomeActivity.isHome then
 * decides whether notification 1 is posted or cancelled. When a step fails while the network is
 * up, destroy followed by init rebuilds the connection. isDestroy and the reader each
 * ReceiveThread captures keep a thread from an old connection from tearing down a newer one.
 */
package com.evnovio.fpatient.network.socket;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evnovio.fpatient.R;
import com.evnovio.fpatient.model.MyResponse;
import com.evnovio.fpatient.model.SocketMessage;
import com.evnovio.fpatient.model.SocketSignal;
import com.evnovio.fpatient.network.http.NetworkUtils;
import com.evnovio.fpatient.ui.home.activity.HomeActivity;
import com.evnovio.fpatient.utils.CommonUtils;
import com.evnovio.fpatient.utils.DeviceInfo;
import com.evnovio.fpatient.utils.GsonUtils;
import com.evnovio.fpatient.utils.LogUtils;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.nio.CharBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public abstract class SocketClient {
	protected static final String TAG = SocketClient.class.getSimpleName();
	/**
	 * Host is read from the manifest meta-data key socket_host; the port is fixed.
	 */
	private static final String host = CommonUtils.getStringMetaValue("socket_host");
	private static final int port = 20013;
	/**
	 * Latest batch from the server, replaced as a whole on each parsed reply. Other threads may
	 * briefly see it empty between the clear and the addAll.
	 */
	public static final Vector<SocketMessage> socketMessages = new Vector<SocketMessage>();
	private static Socket socket;
	private static Writer writer;
	private static Reader reader;
	private static Context context;
	private static final DateFormat formater = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
	/**
	 * Heartbeat payload, built once at class load from the device IMEI and signal type "10".
	 */
	private static String json = new Gson().toJson(new SocketSignal(DeviceInfo.getIMEI(), "10"));
	private static boolean isDestroy = false;

	public static Timer timer;
	
	private SocketClient() {

	};

	/**
	 * Resets isDestroy and the Timer on the calling thread, then connects on a new thread because
	 * the Socket constructor blocks. If connecting or starting fails, it tears everything down and
	 * calls init again at once, which starts another connecting thread.
	 */
	public static synchronized void init(final Context c) {
		isDestroy = false;
		timer = new Timer();
		context = c;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					socket = new Socket(host, port);
					writer = new OutputStreamWriter(socket.getOutputStream());
					reader = new InputStreamReader(socket.getInputStream());
					// The streams must exist before the heartbeat and request use writer.
					// ReceiveThread is built after reader is set, so it captures this connection's
					// reader.
					keepAplive();
					requestMessage();
					new Thread(new ReceiveThread()).start();
					Log.d(TAG, "socket init successful");
				} catch (Exception e) {
					LogUtils.error(TAG, e.toString());
					destroy(true);
					init(c);
				}
			}
		}).start();

	}

	/**
	 * Runs at once and then every 30 000 ms. A write failure rebuilds the connection only while
	 * NetworkUtils reports a network; otherwise the timer keeps running and tries again on its
	 * next tick.
	 */
	private static synchronized void keepAplive() {
		TimerTask task = new TimerTask() {
			public void run() {
				try {
					LogUtils.debug(TAG, "keepAplive json = " + json + " " + formater.format(System.currentTimeMillis()));
					writer.write(json);
					writer.flush();
				} catch (Exception e) {
					LogUtils.error(TAG, e.toString());
					NetworkUtils network = NetworkUtils.instance();
					if (network.isNetworkConnected()) {
						destroy(true);
						init(context);
					}
				}
			}
		};
		timer.schedule(task, 0, 30 * 1000);
	}

	private static void requestMessage() {
		new Thread(new SendThread()).start();
	}

	/**
	 * Closes socket, reader and writer, nulling each only if its close succeeds, and marks the
	 * client destroyed. With cannelTimer false the heartbeat timer survives, so a later heartbeat
	 * failure can reconnect once the network is back.
	 */
	public static synchronized void destroy(boolean cannelTimer) {
		isDestroy = true;
		if (socket != null) {
			try {
				socket.close();
				socket = null;
			} catch (IOException e) {
				LogUtils.error(TAG, e.toString());
			}
		}
		if (reader != null) {
			try {
				reader.close();
				reader = null;
			} catch (IOException e) {
				LogUtils.error(TAG, e.toString());
			}
		}
		if (writer != null) {
			try {
				writer.close();
				writer = null;
			} catch (IOException e) {
				LogUtils.error(TAG, e.toString());
			}
		}
		
		if (timer != null&&cannelTimer) {
			timer.cancel();
			timer = null;
		}

	}

	/**
	 * Sends the signal "1" with the IMEI once per connection; an IOException is only logged.
	 */
	private static class SendThread implements Runnable {

		@Override
		public void run() {
			try {
				String json = new Gson().toJson(new SocketSignal(DeviceInfo.getIMEI(), "1"));
				LogUtils.debug(TAG, "send request json = " + json);
				writer.write(json);
				writer.flush();
			} catch (IOException e) {
				LogUtils.error(TAG, e.toString());
			}

		}
	};

	private static class ReceiveThread implements Runnable {
		// The reader of the connection this thread reads; a later init replaces the static one.
		private final Reader in = reader;

		public ReceiveThread() {
		}

		@Override
		public void run() {
			try {
				// Reads up to 64 chars at a time and adds them to sb until a reply is recognised.
				// The loop also ends once destroy nulls the static reader.
				CharBuffer cb = CharBuffer.allocate(16 * 4);
				StringBuffer sb = new StringBuffer();
				int index = -1;
				while (reader != null && reader.read(cb) != -1) {
					cb.flip();
					sb.append(cb);
					cb.clear();
					// Text that starts with "1" is logged and discarded without parsing.
					if(sb.indexOf("1")==0){
						LogUtils.info(TAG, "receive json = " + sb);
						sb = new StringBuffer();
					}
					index = sb.indexOf("error");
					// A reply counts as complete once sb holds "error" and a later "}". If a chunk
					// has "error" but no "}" after it, sb keeps growing over later reads until one
					// arrives.
					if(index!=-1&&sb.indexOf("}", index)!=-1){
						
						LogUtils.info(TAG, "receive json = " + sb);
						MyResponse<SocketMessage> data = GsonUtils.toResponse(sb.toString(), SocketMessage.class);
						List<SocketMessage> messages = data.getData();
						// A reply with null data leaves the list empty.
						socketMessages.clear();
						if (messages != null) {
							socketMessages.addAll(messages);
						}
						LogUtils.info(TAG, "messages = " + messages+" size = "+(messages == null ? 0 : messages.size()));
						
						if (messages != null && messages.size() > 0) {
							Intent intent = new Intent();
							// The broadcast carries no extras; receivers are expected to read
							// socketMessages.
							intent.setAction("com.evnovio.fpatient.ACTION_RECEIVE_NEW_MESSAGE");
							context.sendBroadcast(intent);
							
							// Outside the home screen, any notification 1 that getNotification
							// posted earlier is removed.
							if(HomeActivity.isHome){
								getNotification();
							}else{
								if(mNotificationManager!=null){
									mNotificationManager.cancel(1);
								}
							}
							
						}
						sb = new StringBuffer();
						
					}
					
				}

			} catch (Exception e) {
				LogUtils.error(TAG, e.toString());
				// With a network, the connection is rebuilt. Without one, only the streams are
				// closed and the timer is kept.
				NetworkUtils network = NetworkUtils.instance();
				if (network.isNetworkConnected()) {
					synchronized (SocketClient.class) {
						// Only this thread's own connection is replaced, not one a later init made.
						if (!isDestroy && in == reader) {
							destroy(true);
							init(context);
						}
					}
				} else {
					destroy(false);
				}
			}

		}

	};

	static NotificationManager mNotificationManager = null;
	/**
	 * Posts or replaces notification id 1 with the app icon and a fixed text; tapping it opens
	 * HomeActivity, and FLAG_AUTO_CANCEL removes it. The manager is kept so ReceiveThread can
	 * cancel the same id.
	 */
	public static void getNotification() {
		String ns = Context.NOTIFICATION_SERVICE;
		mNotificationManager = (NotificationManager) context.getSystemService(ns);
		int icon = R.drawable.icon;
		CharSequence tickerText = "费医生";
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		CharSequence contentTitle = "费医生";
		CharSequence contentText = "你有一条新的消息";
		Intent notificationIntent = new Intent(context, HomeActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

		// 点击自动清除.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(1, notification);
	}
	

	

}

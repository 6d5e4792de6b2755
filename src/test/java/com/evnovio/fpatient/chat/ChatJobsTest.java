/*
 * Exercises one-to-one chat against a test server under Robolectric: the recent-message list on
 * HomeActivity, text with faces, voice and picture messages, live pushes, a friend's profile and
 * notes, and the WeChat callback. Most tests first call signInWithFriend, which sets the fields
 * me, other, mobile and home, and then reach ChatActivity through openChatFromContacts. Each
 * result is checked in up to three places: the rows the chat's ListView builds, what the local
 * ChatLogProvider stores, and the friend's side of the log, fetched with call(...) and read with
 * regular expressions. idle advances the main looper's clock, while pause and idleUntil wait in
 * real time for server replies.
 */
package com.evnovio.fpatient.chat;

import static com.evnovio.fpatient.TestSupport.call;
import static com.evnovio.fpatient.TestSupport.idleUntil;
import static com.evnovio.fpatient.TestSupport.newMember;
import static com.evnovio.fpatient.TestSupport.newMobile;
import static com.evnovio.fpatient.TestSupport.next;
import static com.evnovio.fpatient.TestSupport.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fpatient.R;
import com.evnovio.fpatient.TestSupport;
import com.evnovio.fpatient.data.database.AudioHelper;
import com.evnovio.fpatient.data.provider.ChatLogProvider;
import com.evnovio.fpatient.model.SocketMessage;
import com.evnovio.fpatient.network.socket.SocketClient;
import com.evnovio.fpatient.sound.RecorderDialog;
import com.evnovio.fpatient.ui.chat.ChatActivity;
import com.evnovio.fpatient.ui.chat.ChatPortraitMenuActivity;
import com.evnovio.fpatient.ui.chat.FriendInfoActitity;
import com.evnovio.fpatient.ui.chat.RemarkEditActivity;
import com.evnovio.fpatient.ui.chat.ViewImageActivity;
import com.evnovio.fpatient.ui.home.activity.HomeActivity;
import com.evnovio.fpatient.utils.CommonUtils;
import com.evnovio.fpatient.wxapi.WXEntryActivity;
import com.google.gson.Gson;
import com.tencent.mm.sdk.modelbase.BaseResp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One-to-one chat, a friend's profile and the WeChat callback. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
	/**
	 * The same bytes are written as the recording, uploaded and compared after download, so both
	 * ends of a voice message can be matched exactly.
	 */
	private static final byte[] CLIP = "#!AMR\nvoice".getBytes();
	/**
	 * Mobile of the member most recently made by member(); after signInWithFriend this is the
	 * friend's mobile, not the signed-in user's.
	 */
	private String mobile;
	/**
	 * User id of the signed-in member.
	 */
	private int me;
	/**
	 * User id of the friend.
	 */
	private int other;
	/**
	 * The HomeActivity reached by signing in; tests start navigating from it.
	 */
	private HomeActivity home;

	@Before
	public void setUp() {
		TestSupport.startServer();
		SocketClient.destroy(true);
	}

	/** A new member "张三" with a new friend (a doctor, or a patient with a public mobile), signed in. */
	private void signInWithFriend(int usertype) {
		me = member("张三", 0);
		// Saved before the friend is made, because member() overwrites mobile.
		String myMobile = mobile;
		other = member("李四", usertype);
		call("set.member.friend", params("userid", me, "friendid", other, "usertype", 0));
		// For any friend type except 2, takes the first "id" in the friend's invitation list and
		// answers it with type 1. It also makes the friend's mobile public and sets sex to 1,
		// which the profile test later reads as the gender.
		if (usertype != 2) {
			call("set.friend.invitation", params("userid", other, "id", find("\"id\":(\\d+)",
					call("get.friend.invitation", params("userid", other))), "type", 1));
			call("update.member.information", params("memberid", other, "isopenmobile", 1, "usersex", 1));
		}
		home = TestSupport.signIn(myMobile, "pw1234");
	}

	private int member(String name, int usertype) {
		mobile = newMobile();
		return newMember(mobile, "pw1234", name, usertype);
	}

	private static void send(int from, int to, String type, String content) {
		// Posts a message directly to the server as if sent by from, with no UI involved.
		call("set.member.send", params("memberid", from, "userid", to, "msgtype", type, "usertype", 0, "content", content));
	}

	/** What the friend's side of the chat holds on the server. */
	private String serverLog() {
		// Fetched from the friend's side with lastmsgid 0, so the whole log comes back.
		return call("get.member.chatlog", params("memberid", other, "userid", me, "lastmsgid", 0));
	}

	private static String find(String regex, String in) {
		// Answers the first capture group of the first match; when nothing matches, the test fails
		// with the pattern and the text in the message.
		Matcher m = Pattern.compile(regex).matcher(in);
		assertTrue(regex + " in " + in, m.find());
		return m.group(1);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	private static View row(ListView list, int position) {
		// Builds a new row view from the adapter instead of reading a shown child, so rows that
		// are not laid out can still be read.
		return list.getAdapter().getView(position, null, list);
	}

	/** Each chat row as its text and shown time. */
	private static List<String> rows(ChatActivity chat) {
		ListView list = (ListView) chat.findViewById(R.id.listview);
		List<String> out = new ArrayList<String>();
		Adapter a = list.getAdapter();
		// A null adapter, before the chat has loaded, gives an empty list rather than an error.
		for (int i = 0; a != null && i < a.getCount(); i++) {
			out.add(text(row(list, i), R.id.tv_chatcontent) + "@" + text(row(list, i), R.id.tv_sendtime));
		}
		return out;
	}

	/** The chat as the server holds it, oldest first, in the form of rows(chat). */
	private List<String> serverRows() {
		List<String> out = new ArrayList<String>();
		// Takes each content and createtime pair from the log; createtime is in seconds, hence the
		// multiplication by 1000 below.
		Matcher m = Pattern.compile("\"content\":\"([^\"]*)\",\"createtime\":(\\d+)").matcher(serverLog());
		while (m.find()) {
			// Each pair is added at the front, which reverses the server's order into oldest
			// first. The time is formatted the way the chat shows a message from today, e.g. 今天
			// 09:30, so this only matches messages sent today.
			out.add(0, m.group(1) + "@今天 " + new SimpleDateFormat("HH:mm").format(new Date(Long.parseLong(m.group(2)) * 1000)));
		}
		return out;
	}

	private ChatActivity openChatFromContacts() {
		home.findViewById(R.id.contacts_rb).performClick();
		// Gives the tab's fragment 100 ms of looper time to appear before the list is looked up.
		idle(100);
		ListView list = (ListView) home.findViewById(R.id.myContactsList);
		// Waits until the list holds more than 5 rows, taken as the sign that the contacts have
		// loaded.
		assertTrue(idleUntil(() -> list.getAdapter().getCount() > 5, 10000));
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = row(list, i);
			// Clicks the row whose name matches the friend made in signInWithFriend.
			if ("李四".equals(text(row, R.id.contact_name))) {
				row.performClick();
			}
		}
		return next(ChatActivity.class);
	}

	private static int stored(String text) {
		// Counts local chat-log rows whose text equals the given text exactly; a count of 1 shows
		// a message was stored once and not twice.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ChatLogProvider.CONTENT_URI,
				null, "text = ?", new String[] { text }, null)) {
			return c.getCount();
		}
	}

	/** Runs the looper's clock ahead (timers, delayed messages). */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Waits in real time while replies arrive, to see that nothing more happens. */
	private static void pause(long millis) {
		idleUntil(() -> false, millis);
	}

	@Test
	public void homeListOpensTheChatWithItsStoredHistoryInOrder() {
		signInWithFriend(2);
		send(other, me, "text", "早上好");
		send(other, me, "text", "请按时吃药");
		ListView near = (ListView) home.findViewById(R.id.messageList);
		// Both messages must fold into one row for the friend, with an unread count of 2 and the
		// newer text on top.
		assertTrue(idleUntil(() -> near.getAdapter().getCount() == 1 && text(row(near, 0), R.id.home_patient_msg_count).equals("2"), 10000));
		assertEquals("李四", text(row(near, 0), R.id.home_patient_name));
		assertEquals("请按时吃药", text(row(near, 0), R.id.home_top_messgae));
		assertEquals("2", text(row(near, 0), R.id.home_patient_msg_count));

		near.performItemClick(row(near, 0), 0, 0);
		ChatActivity chat = next(ChatActivity.class);
		assertEquals("李四", text(chat, R.id.chat_title));
		assertTrue(idleUntil(() -> rows(chat).size() == 2, 10000));
		// Waits a little longer so that a late duplicate row would appear before the rows are
		// compared with the server's.
		pause(500);
		assertEquals(serverRows(), rows(chat));
		assertTrue(rows(chat).get(0).startsWith("早上好@今天 "));
	}

	@Test
	public void textWithFacesShowsAsImagesIsStoredAndReachesTheFriend() {
		signInWithFriend(2);
		ChatActivity chat = openChatFromContacts();
		EditText input = (EditText) chat.findViewById(R.id.et_Content);
		input.setText("你好");
		// Opens the face panel; 600 ms of looper time lets it finish showing.
		chat.findViewById(R.id.img_SendExpress).performClick();
		idle(600);
		ViewPager pages = (ViewPager) chat.findViewById(R.id.vp_Expression);
		assertEquals(View.VISIBLE, pages.getVisibility());
		// Face views carry their name as a tag, so a face is found by name.
		pages.findViewWithTag("呲牙").performClick();
		// Moves to page index 2 and lets it settle, since the second face is on that page.
		pages.setCurrentItem(2);
		idle(500);
		pages.findViewWithTag("微笑").performClick();
		// Each chosen face is added to the input as its name in brackets.
		assertEquals("你好[呲牙][微笑]", input.getText().toString());
		chat.findViewById(R.id.btn_ExpressionSend).performClick();

		ListView list = (ListView) chat.findViewById(R.id.listview);
		Spanned shown = (Spanned) ((TextView) row(list, 0).findViewById(R.id.tv_chatcontent)).getText();
		// The shown text replaces each bracketed name with an ImageSpan. "你好" covers positions 0
		// to 1 and "[呲牙]" covers 2 to 5, so the second face starts at 6.
		ImageSpan[] faces = shown.getSpans(0, shown.length(), ImageSpan.class);
		assertEquals(2, faces.length);
		assertEquals(6, shown.getSpanStart(faces[1]));
		// Sending clears the input, then the raw bracketed text must be stored locally once and
		// reach the server from me.
		assertEquals("", input.getText().toString());
		assertTrue(idleUntil(() -> stored("你好[呲牙][微笑]") == 1, 10000));
		assertTrue(serverLog().contains("\"fromid\":" + me + ",\"msgtype\":\"text\",\"content\":\"你好[呲牙][微笑]\""));
	}

	private static void touch(View button, int action, float y) {
		// Sends one touch event at x 10 and the given y; a large negative y is far above the
		// button and is used to slide off and cancel.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
	}

	/** The clip the recorder writes to: the newest .amr file under the app's folder. */
	private static File recording() {
		File newest = null;
		for (File f : new File(CommonUtils.imagePath).listFiles()) {
			// File names are compared as strings and the greatest .amr name is taken as the
			// newest; answers null when no .amr file exists.
			if (f.getName().endsWith(".amr") && (newest == null || f.getName().compareTo(newest.getName()) > 0)) {
				newest = f;
			}
		}
		return newest;
	}

	private int audioCount() {
		// Splitting with limit -1 keeps empty trailing pieces, so n matches always give n + 1
		// pieces; e.g. two audio entries give 3 pieces and a count of 2.
		return serverLog().split("\"msgtype\":\"audio\"", -1).length - 1;
	}

	@Test
	public void voiceIsSentOnReleaseCanceledBySlidingUpAndSentOnceAtTheCap() throws Exception {
		signInWithFriend(2);
		ChatActivity chat = openChatFromContacts();
		chat.findViewById(R.id.img_ToAudio).performClick();
		View button = chat.findViewById(R.id.img_Audio);
		assertTrue(button.isShown());
		// Pressing the button shows the recording layout.
		touch(button, MotionEvent.ACTION_DOWN, 0);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.layout_record).getVisibility());
		// Writes the known bytes into the newest recording so the uploaded clip can be compared
		// with them.
		Files.write(recording().toPath(), CLIP);
		// Releasing hides the layout and must send exactly one audio entry, whose URL serves the
		// same bytes.
		touch(button, MotionEvent.ACTION_UP, 0);
		assertEquals(View.GONE, chat.findViewById(R.id.layout_record).getVisibility());
		assertTrue(idleUntil(() -> audioCount() == 1, 10000));
		String url = find("\"content\":\"([^\"]+)\"", serverLog());
		try (InputStream in = new URL(url).openStream()) {
			assertEquals(new String(CLIP), new String(in.readAllBytes()));
		}
		ListView list = (ListView) chat.findViewById(R.id.listview);
		assertTrue(idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 10000));
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.layout_sound).getVisibility());

		// Releasing 1000 pixels above the button cancels the clip, so the count stays 1.
		touch(button, MotionEvent.ACTION_DOWN, 0);
		touch(button, MotionEvent.ACTION_UP, -1000);
		pause(1000);
		assertEquals(1, audioCount());

		touch(button, MotionEvent.ACTION_DOWN, 0);
		((RecorderDialog) ShadowDialog.getLatestDialog()).setDuration(60);
		assertTrue(idleUntil(() -> audioCount() == 2, 10000));
		// The release that follows must send nothing more: the server holds 2 clips and the list
		// shows 2 rows.
		touch(button, MotionEvent.ACTION_UP, 0);
		pause(1000);
		assertEquals(2, audioCount());
		assertEquals(2, list.getAdapter().getCount());
	}

	private static String upload(byte[] data) throws Exception {
		// Posts raw bytes to the test server's upload endpoint and answers the url field of its
		// JSON reply.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:20080/upload?name=v.amr").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(data);
		try (InputStream in = c.getInputStream()) {
			return find("\"url\":\"([^\"]+)\"", new String(in.readAllBytes(), "UTF-8"));
		}
	}

	@Test
	public void receivedVoiceIsDownloadedAndPlaysBack() throws Exception {
		signInWithFriend(2);
		ChatActivity chat = openChatFromContacts();
		String url = upload(CLIP);
		send(other, me, "audio", url);
		AudioHelper audio = AudioHelper.newInstance(chat);
		// Waits until AudioHelper maps the url to a local file, which shows the received clip was
		// downloaded; the file must hold the uploaded bytes.
		assertTrue(idleUntil(() -> audio.getAudioByUrl(url) != null, 10000));
		File local = new File(audio.getAudioByUrl(url));
		assertEquals(new String(CLIP), new String(Files.readAllBytes(local.toPath())));
		// Gives the shadow media player a 2000 ms length for that file, so playback has ended by
		// the 2500 ms idle below.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local.getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(2000, 0));

		ListView list = (ListView) chat.findViewById(R.id.listview);
		assertTrue(idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 10000));
		row(list, 0).findViewById(R.id.layout_sound).performClick();
		idle(100);
		// The playing icon is animated during playback and no longer animated after it ends.
		assertTrue(((ImageView) row(list, 0).findViewById(R.id.img_Playing)).getDrawable() instanceof AnimationDrawable);
		idle(2500);
		assertFalse(((ImageView) row(list, 0).findViewById(R.id.img_Playing)).getDrawable() instanceof AnimationDrawable);
	}

	/** 图片 -> the menu's choice: answers what the chat then starts (the gallery or the camera). */
	private static Intent pictureMenu(ChatActivity chat, int choice) {
		chat.findViewById(R.id.img_SendPhoto).performClick();
		ChatPortraitMenuActivity menu = next(ChatPortraitMenuActivity.class);
		menu.findViewById(choice).performClick();
		assertTrue(menu.isFinishing());
		// Delivers the menu's result to the chat directly. The chat then starts the chosen picker,
		// which this method returns.
		shadowOf(chat).receiveResult(menu.getIntent(), Activity.RESULT_OK, shadowOf(menu).getResultIntent());
		return shadowOf(chat).getNextStartedActivityForResult().intent;
	}

	@Test
	public void pictureFromTheGalleryIsUploadedSentAndOpens() throws Exception {
		signInWithFriend(2);
		ChatActivity chat = openChatFromContacts();
		Intent pick = pictureMenu(chat, R.id.pick_image);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Inserts a gallery entry to get a content URI, reads the file path the provider gives it,
		// and writes bytes there, so the picked image exists on disk.
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.jpg");
		Uri picked = chat.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		File photo;
		try (Cursor gallery = chat.getContentResolver().query(picked, new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
			gallery.moveToFirst();
			photo = new File(gallery.getString(0));
		}
		photo.getParentFile().mkdirs();
		Files.write(photo.toPath(), "JPEG".getBytes());
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

		assertTrue(idleUntil(() -> serverLog().contains("\"msgtype\":\"image\""), 10000));
		String url = find("\"content\":\"([^\"]+)\"", serverLog());
		// The uploaded URL must end with the picked file's name.
		assertTrue(url.endsWith(photo.getName()));
		ListView list = (ListView) chat.findViewById(R.id.listview);
		assertTrue(idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 10000));
		View image = row(list, 0).findViewById(R.id.iv_chatimg);
		assertEquals(View.VISIBLE, image.getVisibility());
		// Tapping the image must open ViewImageActivity loading the same URL.
		image.performClick();
		ViewImageActivity view = next(ViewImageActivity.class);
		assertEquals(url, ((NetworkImageView) view.findViewById(R.id.iv_Content)).getImageURL());
	}

	@Test
	public void photoFromTheCameraIsUploadedAndSent() throws Exception {
		signInWithFriend(2);
		ChatActivity chat = openChatFromContacts();
		Intent capture = pictureMenu(chat, R.id.capture_image);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// the camera app writes the photo where the app asked it to
		try (OutputStream out = chat.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			out.write("CAMERA JPEG".getBytes());
		}
		// The camera result carries no data; the chat reads the photo from the output URI it
		// passed in.
		shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, null);

		assertTrue(idleUntil(() -> serverLog().contains("\"msgtype\":\"image\""), 10000));
		String url = find("\"content\":\"([^\"]+)\"", serverLog());
		// The server must serve the same bytes the camera wrote.
		try (InputStream in = new URL(url).openStream()) {
			assertEquals("CAMERA JPEG", new String(in.readAllBytes()));
		}
		ListView list = (ListView) chat.findViewById(R.id.listview);
		assertTrue(idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 10000));
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.iv_chatimg).getVisibility());
	}

	@Test
	public void messageSentWhileTheChatIsOpenShowsAtOnceWithItsTime() {
		signInWithFriend(2);
		ChatActivity chat = openChatFromContacts();
		// Lets the newly opened chat settle before the friend sends.
		idle(500);
		send(other, me, "text", "检查结果出来了");
		// The pushed message must appear as one row that matches the server, and be stored locally
		// once.
		assertTrue(idleUntil(() -> rows(chat).size() == 1, 10000));
		assertEquals(serverRows(), rows(chat));
		assertTrue(idleUntil(() -> stored("检查结果出来了") == 1, 10000));
		// The same pending entry handed over again, as when a later push comes before the first fetch.
		String log = serverLog();
		SocketClient.socketMessages.clear();
		// Builds the pending entry from the server log: the message id as minmsgid, a total of 1,
		// and the content with its createtime.
		SocketClient.socketMessages.add(new Gson().fromJson("{\"userId\":\"" + other + "\",\"minmsgid\":\"" + find("\"id\":(\\d+)", log)
				+ "\",\"total\":\"1\",\"data\":{\"content\":\"检查结果出来了\",\"createtime\":\"" + find("\"createtime\":(\\d+)", log) + "\"}}",
				SocketMessage.class));
		// Tells the app a new message arrived, so the chat handles the same entry a second time.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.evnovio.fpatient.ACTION_RECEIVE_NEW_MESSAGE"));
		pause(1500);
		// Handling the same entry again must neither add a row nor store a second copy.
		assertEquals(serverRows(), rows(chat));
		assertEquals(1, stored("检查结果出来了"));
	}

	/** Opens the friend's profile from the chat title, as the chat screen does for a patient friend. */
	private FriendInfoActitity openProfile() {
		ChatActivity chat = openChatFromContacts();
		// The extend button is hidden in this chat, and the profile is opened from the title
		// instead.
		assertEquals(View.GONE, chat.findViewById(R.id.extend_btn).getVisibility());
		chat.findViewById(R.id.chat_title).performClick();
		FriendInfoActitity profile = next(FriendInfoActitity.class);
		assertTrue(idleUntil(() -> text(profile, R.id.friend_name).equals("李四"), 10000));
		return profile;
	}

	@Test
	public void friendProfileShowsTheFriendCallsAndDeletes() {
		signInWithFriend(0);
		// After signInWithFriend, mobile holds the friend's number.
		String friendMobile = mobile;
		send(other, me, "text", "在吗");
		ListView near = (ListView) home.findViewById(R.id.messageList);
		// Waits for the message to reach the home list, so the chat below has a row with the
		// friend's avatar.
		assertTrue(idleUntil(() -> near.getAdapter().getCount() == 1, 10000));

		ChatActivity chat = openChatFromContacts();
		ListView list = (ListView) chat.findViewById(R.id.listview);
		assertTrue(idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 10000));
		// Tapping the friend's avatar in a row also opens the profile.
		row(list, 0).findViewById(R.id.iv_userhead).performClick();
		FriendInfoActitity fromAvatar = next(FriendInfoActitity.class);
		assertTrue(idleUntil(() -> text(fromAvatar, R.id.friend_name).equals("李四"), 10000));

		chat.findViewById(R.id.chat_title).performClick();
		FriendInfoActitity profile = next(FriendInfoActitity.class);
		assertTrue(idleUntil(() -> text(profile, R.id.friend_name).equals("李四"), 10000));
		// The sex value 1 set in signInWithFriend is shown as 男.
		assertEquals("男", text(profile, R.id.friend_gender));
		assertEquals(friendMobile, text(profile, R.id.friend_mobile));
		// Tapping the mobile starts ACTION_CALL with a tel: URI for that number.
		profile.findViewById(R.id.friend_mobile).performClick();
		Intent dial = shadowOf(profile).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:" + friendMobile, dial.getDataString());

		// Deleting closes the profile with a toast and returns to a new HomeActivity.
		profile.findViewById(R.id.friend_delete).performClick();
		assertTrue(idleUntil(profile::isFinishing, 10000));
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		HomeActivity again = next(HomeActivity.class);
		ListView nearAgain = (ListView) again.findViewById(R.id.messageList);
		pause(1000);
		// Once the friend is deleted, the recent list is empty, the contacts list shows 4 rows,
		// and the server's friend list is empty.
		assertEquals(0, nearAgain.getAdapter().getCount());
		again.findViewById(R.id.contacts_rb).performClick();
		idle(100);
		ListView contacts = (ListView) again.findViewById(R.id.myContactsList);
		pause(1000);
		assertEquals(4, contacts.getAdapter().getCount());
		assertEquals("[]", find("\"data\":(\\[.*\\])", call("get.member.friend", params("userid", me))));
	}

	@Test
	public void noteNameAndDescriptionAreSavedAndShownAgain() {
		signInWithFriend(0);
		// Sets a note on the server for me about the friend, so the remark screen first shows it.
		call("set.doctor.usernote", params("doctorid", me, "userid", other, "notename", "小李"));
		FriendInfoActitity profile = openProfile();
		profile.findViewById(R.id.friend_remark_open).performClick();
		RemarkEditActivity remark = next(RemarkEditActivity.class);
		assertTrue(idleUntil(() -> text(remark, R.id.textRemark).equals("小李"), 10000));
		// Switches the remark screen to edit mode before typing.
		remark.findViewById(R.id.action_alter).performClick();
		((EditText) remark.findViewById(R.id.editRemark)).setText("老李");
		((EditText) remark.findViewById(R.id.editDescribe)).setText("偏头痛");
		// Saving shows the new note at once; the server must then hold both the note and the
		// description.
		remark.findViewById(R.id.action_save).performClick();
		assertEquals("老李", text(remark, R.id.textRemark));
		assertTrue(idleUntil(() -> call("get.user.infomation", params("doctorid", me, "userid", other))
				.matches(".*\"notename\":\"老李\".*\"describe\":\"偏头痛\".*"), 10000));

		// Reopening the remark screen must load the saved note and description.
		profile.findViewById(R.id.friend_remark_open).performClick();
		RemarkEditActivity reopened = next(RemarkEditActivity.class);
		assertTrue(idleUntil(() -> text(reopened, R.id.textRemark).equals("老李"), 10000));
		assertEquals("偏头痛", text(reopened, R.id.textDescribe));
	}

	@Test
	public void weChatCallbackHandlesTheAnswerAndCloses() {
		// Builds a user-cancelled answer and passes it under the "_wxapi_baseresp" extra, so the
		// activity handles it at start-up.
		BaseResp resp = new BaseResp();
		resp.errCode = -2;
		resp.errStr = "用户取消";
		WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class,
				new Intent().putExtra("_wxapi_baseresp", resp)).setup().get();
		// The activity closes at once after handling it.
		assertTrue(entry.isFinishing());
		List<String> logged = new ArrayList<String>();
		// Collects the messages logged under the tag "Moon"; they must include the error code and
		// the error text.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Moon")) {
			logged.add(item.msg);
		}
		assertTrue(logged.toString(), logged.contains("share1: -2") && logged.contains("share2: 用户取消"));
	}
}

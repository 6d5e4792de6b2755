/*
 * Checks the home tab's browsing screens for institutions, nursing workers and projects, their
 * info and its sharing, and the global search under Robolectric. homeTab creates and signs in a
 * fresh member, waits for the area data to reload, and returns the home fragment's view whose
 * buttons start each screen; TestSupport.next builds the activity just started. pick drives
 * SelectAreaActivity and hands its result back by hand. shows and column read list rows through
 * the adapter, polling until the asynchronous loads match. The listed institutions, workers and
 * projects are not created here, so they come from data the server already holds.
 */
package com.evnovio.fpatient.home;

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
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evnovio.fpatient.R;
import com.evnovio.fpatient.TestSupport;
import com.evnovio.fpatient.application.FPatientApplication;
import com.evnovio.fpatient.cathe.StaticCache;
import com.evnovio.fpatient.model.vo.SearchListItem;
import com.evnovio.fpatient.ui.chat.ChatActivity;
import com.evnovio.fpatient.ui.common.ShareInfoActivity;
import com.evnovio.fpatient.ui.groupchat.GroupChatActivity;
import com.evnovio.fpatient.ui.home.activity.HomeActivity;
import com.evnovio.fpatient.ui.home.showInfo.activity.SelectAreaActivity;
import com.evnovio.fpatient.ui.home.showInfo.activity.ShowInfoActivity;
import com.evnovio.fpatient.ui.home.showInfo.activity.ShowNurseActivity;
import com.evnovio.fpatient.ui.home.showInfo.activity.ShowOrgActivity;
import com.evnovio.fpatient.ui.home.showInfo.activity.ShowProjectActivity;
import com.evnovio.fpatient.ui.search.SearchExcuteActivity;
import com.google.gson.JsonParser;
import com.tencent.mm.sdk.openapi.WXAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Institutions, nursing workers and projects by place, their info and its sharing, and the search. */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {
	/**
	 * The signed-in home screen, set by homeTab or directly by the search test.
	 */
	private HomeActivity home;

	/** Signs a fresh member in and waits for the area list the pickers read. */
	private View homeTab(String name) {
		String mobile = newMobile();
		newMember(mobile, "pw1234", name, 0);
		// Clearing the application's area data first makes the wait below see a load from this
		// sign-in, not a value left in the process by an earlier test.
		FPatientApplication.setArea_data(null);
		home = TestSupport.signIn(mobile, "pw1234");
		assertTrue(idleUntil(() -> FPatientApplication.getArea_data() != null, 10000));
		// The home tab's view, taken from the fragment in R.id.content, holds the buttons that
		// start each browsing screen.
		return home.getFragmentManager().findFragmentById(R.id.content).getView();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity screen, int id) {
		// Reads from the activity's decor view so any view in its window can be found.
		return text(screen.getWindow().getDecorView(), id);
	}

	private static List<String> column(ListView list, int id) {
		List<String> out = new ArrayList<String>();
		// Reads one text from each freshly built adapter row; the list is empty while no adapter
		// is set.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			out.add(text(list.getAdapter().getView(i, null, list), id));
		}
		return out;
	}

	private static void shows(ListView list, int id, String... rows) {
		List<String> want = Arrays.asList(rows);
		// The failure message is built before the wait, so it shows the rows as they were when
		// polling began.
		assertTrue(column(list, id) + " instead of " + want, idleUntil(() -> column(list, id).equals(want), 10000));
	}

	/** Opens SelectAreaActivity by the screen's own label, taps a row of its list and hands its result back. */
	private static void pick(Activity screen, int label, int listId, int position) {
		screen.findViewById(label).performClick();
		SelectAreaActivity select = next(SelectAreaActivity.class);
		// Runs the picker's posted work so its list has rows before the click.
		shadowOf(Looper.getMainLooper()).idle();
		((ListView) select.findViewById(listId)).performItemClick(null, position, position);
		// The pick must finish the picker, leaving a result to hand back.
		assertTrue(select.isFinishing());
		shadowOf(screen).receiveResult(select.getIntent(), shadowOf(select).getResultCode(),
				shadowOf(select).getResultIntent());
	}

	private static boolean searched(String... names) {
		List<String> have = new ArrayList<String>();
		// Iterates a copy of StaticCache.searchList and is true when every given name is present,
		// extra entries allowed.
		for (SearchListItem item : new ArrayList<SearchListItem>(StaticCache.searchList)) {
			have.add(item.getName());
		}
		return have.containsAll(Arrays.asList(names));
	}

	private static void tap(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void institutionsNarrowByCityAndAreaAndOpenTheirInfo() {
		// The full list shows three institutions. Area row 1 narrows it, city row 1 switches to
		// another city and area, and an area with nothing listed empties it with a toast.
		homeTab("周明").findViewById(R.id.home_hospital).performClick();
		ShowOrgActivity org = next(ShowOrgActivity.class);
		ListView list = (ListView) org.findViewById(R.id.org_list);
		shows(list, R.id.org_name, "西湖区人民医院", "西湖社区卫生服务中心", "上城区中医院");

		pick(org, R.id.org_select_area, R.id.area_list, 1);
		shows(list, R.id.org_name, "上城区中医院");
		assertEquals("上城区", text(org, R.id.org_area_name));
		// Changing the city also changes the area label, here to 海曙区.
		pick(org, R.id.org_select_city, R.id.city_list, 1);
		shows(list, R.id.org_name, "海曙区第一医院");
		assertEquals("宁波市", text(org, R.id.org_city_name));
		assertEquals("海曙区", text(org, R.id.org_area_name));

		tap(list, 0);
		ShowInfoActivity info = next(ShowInfoActivity.class);
		// The info title is the name followed by "简介", and the content lists one labelled field
		// per line.
		assertEquals("海曙区第一医院简介", text(info, R.id.info_title));
		assertEquals("名称：海曙区第一医院\n级别：三级乙等\n科室：心内科、神经内科", text(info, R.id.info_content));
		pick(org, R.id.org_select_area, R.id.area_list, 1);
		// Picking area row 1 in the new city yields no data, shown as an area_data_null toast and
		// an empty list.
		String none = org.getString(R.string.area_data_null);
		assertTrue(idleUntil(() -> ShadowToast.showedToast(none), 10000));
		assertEquals(Arrays.asList(), column(list, R.id.org_name));
	}

	@Test
	public void nursesNarrowByCityAndAreaAndOpenTheirInfo() {
		// The same narrowing for nursing workers; the final pick leaves the list empty.
		homeTab("周明").findViewById(R.id.home_nurse).performClick();
		ShowNurseActivity nurses = next(ShowNurseActivity.class);
		ListView list = (ListView) nurses.findViewById(R.id.nurse_list);
		shows(list, R.id.nurse_name, "王秀英", "李桂兰", "张建国");

		pick(nurses, R.id.nurse_select_area, R.id.area_list, 1);
		shows(list, R.id.nurse_name, "张建国");
		pick(nurses, R.id.nurse_select_city, R.id.city_list, 1);
		shows(list, R.id.nurse_name, "陈美华");
		assertEquals("海曙区", text(nurses, R.id.nurse_area_name));

		tap(list, 0);
		ShowInfoActivity info = next(ShowInfoActivity.class);
		assertEquals("陈美华简介", text(info, R.id.info_title));
		// Only the end of the content is checked: the description and phone lines.
		assertTrue(text(info, R.id.info_content).endsWith("描述：擅长产后护理\n联系电话：13800001004"));
		pick(nurses, R.id.nurse_select_area, R.id.area_list, 1);
		shows(list, R.id.nurse_name);
	}

	@Test
	public void projectsOpenTheirInfo() {
		homeTab("周明").findViewById(R.id.home_plan).performClick();
		ShowProjectActivity projects = next(ShowProjectActivity.class);
		ListView list = (ListView) projects.findViewById(R.id.project_list);
		shows(list, R.id.project_name, "居家护理", "康复训练", "健康体检");
		// The no-data hint stays hidden while the list has rows.
		assertEquals(View.GONE, projects.findViewById(R.id.noDataHint).getVisibility());

		tap(list, 2);
		ShowInfoActivity info = next(ShowInfoActivity.class);
		assertEquals("健康体检简介", text(info, R.id.info_title));
		assertEquals("名称：健康体检\n摘要：常规体检套餐\n描述：包含血常规、心电图、B超等项目", text(info, R.id.info_content));
	}

	@Test
	public void infoIsSharedBySmsAndWeChat() {
		homeTab("周明").findViewById(R.id.home_plan).performClick();
		ShowProjectActivity projects = next(ShowProjectActivity.class);
		ListView list = (ListView) projects.findViewById(R.id.project_list);
		shows(list, R.id.project_name, "居家护理", "康复训练", "健康体检");
		tap(list, 0);
		ShowInfoActivity info = next(ShowInfoActivity.class);
		String content = text(info, R.id.info_content);

		info.findViewById(R.id.info_share).performClick();
		ShareInfoActivity share = next(ShareInfoActivity.class);
		share.findViewById(R.id.to_shortmessage).performClick();
		Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto", sms.getData().getScheme());
		assertEquals("居家护理简介\n" + content, sms.getStringExtra("sms_body"));
		assertTrue(share.isFinishing());

		// Cleared first so the check reads only this share's request.
		WXAPI.lastReq = null;
		info.findViewById(R.id.info_share).performClick();
		next(ShareInfoActivity.class).findViewById(R.id.to_weixin).performClick();
		assertEquals("居家护理简介", WXAPI.lastReq.getString("title"));
		assertEquals(content, WXAPI.lastReq.getString("description"));
	}

	@Test
	public void searchFindsByNameAndOpensTheChatAsThatKindOfMember() {
		String mobile = newMobile();
		int me = newMember(mobile, "pw1234", "周明", 0);
		int patient = newMember(newMobile(), "pw1234", "张晓梅", 0);
		TestSupport.call("set.member.friend", params("userid", me, "friendid", patient));
		TestSupport.call("set.member.friend", params("userid", patient, "friendid", me));
		TestSupport.call("set.member.friend", params("userid", me, "friendid", 1));
		int group = JsonParser.parseString(TestSupport.call("set.chat.group", params("userid", patient, "usertype", 0, "flag", 0,
				"name", "康复群", "joinuserids", "[{\"id\":\"" + me + "\",\"type\":\"0\"}]")))
				.getAsJsonObject().getAsJsonArray("data").get(0).getAsJsonObject().get("groupid").getAsInt();
		home = TestSupport.signIn(mobile, "pw1234");
		// The search cache is filled after sign-in with the friends, the one-way contact and the
		// group.
		assertTrue(idleUntil(() -> searched("张晓梅", "赵明", "康复群"), 10000));
		// A member made with 1 as the last argument is later opened with usertype 1.
		int family = newMember(newMobile(), "pw1234", "张家人", 1);
		TestSupport.call("set.member.friend", params("userid", me, "friendid", family));
		TestSupport.call("set.member.friend", params("userid", family, "friendid", me));
		home.getFragmentManager().findFragmentById(R.id.content).getView().findViewById(R.id.refresh_selector).performClick();
		assertTrue(idleUntil(() -> searched("张晓梅", "赵明", "张家人"), 10000));
		// a push refreshes the lists while a refresh may still be answering: each entry stays listed once
		TestSupport.call("set.member.send", params("memberid", patient, "userid", me, "msgtype", "text", "usertype", 0, "content", "在吗"));
		// idleUntil returning false means the list never grew past four entries within the 3000
		// limit, so no entry was added twice.
		assertFalse(idleUntil(() -> StaticCache.searchList.size() > 4, 3000));

		home.findViewById(R.id.contacts_rb).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		home.findViewById(R.id.search_container).performClick();
		SearchExcuteActivity search = next(SearchExcuteActivity.class);
		ListView list = (ListView) search.findViewById(R.id.listInfo_excute);
		EditText input = (EditText) search.findViewById(R.id.search_input_field);
		// Typing filters at once; both names containing the character are listed and sorted here,
		// since their order is not checked.
		input.setText("张");
		List<String> found = column(list, R.id.nickname);
		found.sort(null);
		assertEquals(Arrays.asList("张家人", "张晓梅"), found);
		input.setText("赵");
		assertEquals(Arrays.asList("赵明"), column(list, R.id.nickname));
		tap(list, 0);
		// Opening user 1's chat shows the extend button, while the patient friend's chat, opened
		// with usertype 0, hides it.
		assertEquals(View.VISIBLE, next(ChatActivity.class).findViewById(R.id.extend_btn).getVisibility());
		input.setText("晓梅");
		tap(list, 0);
		ChatActivity chat = next(ChatActivity.class);
		assertEquals(0, chat.getIntent().getIntExtra("usertype", -1));
		assertEquals(View.GONE, chat.findViewById(R.id.extend_btn).getVisibility());
		input.setText("张家");
		tap(list, 0);
		// The family member's chat intent is only inspected, not built into an activity.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
				.getIntExtra("usertype", -1));
		input.setText("康复");
		tap(list, 0);
		GroupChatActivity groupChat = next(GroupChatActivity.class);
		assertEquals("康复群", text(groupChat, R.id.groupName));
		((EditText) groupChat.findViewById(R.id.et_Content)).setText("大家好");
		groupChat.findViewById(R.id.btn_ExpressionSend).performClick();
		// The group note is checked on the server by reading as the group's owner.
		assertTrue(idleUntil(() -> TestSupport.call("get.chat.note", params("groupid", group, "userid", patient, "lastmsgid", 0))
				.contains("大家好"), 10000));

		input.setText("无此人");
		// A query with no match hides both the list and the contacts label.
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.GONE, search.findViewById(R.id.contacts_label).getVisibility());
		input.setText("张");
		Button center = (Button) search.findViewById(R.id.choose_center);
		// The centre tab turns its text white and keeps only 张晓梅, the right tab keeps only 张家人,
		// and the left tab with an empty query lists 赵明.
		center.performClick();
		assertEquals(Color.WHITE, center.getCurrentTextColor());
		assertEquals(Arrays.asList("张晓梅"), column(list, R.id.nickname));
		search.findViewById(R.id.choose_right).performClick();
		assertEquals(Arrays.asList("张家人"), column(list, R.id.nickname));
		input.setText("");
		search.findViewById(R.id.choose_left).performClick();
		assertEquals(Arrays.asList("赵明"), column(list, R.id.nickname));
	}
}

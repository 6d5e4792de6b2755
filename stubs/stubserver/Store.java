// Stand-in replacement for the app's server: its in-memory state, seed data and API methods.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

final class Store {
	/** SocketSignal's field names. */
	static final String SIGNAL_DEVICE = "sn", SIGNAL_SIGNAL = "type";

	static class Member {
		int id, usertype, sex, isopenmobile, visible = 1, online;
		String mobile, password, realname = "", email, hospital, department, jobtitle, othercontact, icon, sn;
		Double lng, lat;
	}

	record Msg(int id, int from, int to, String msgtype, String content, long ctime) {}

	static class Group {
		int id, owner, allowdisturb;
		String name;
	}

	record GMember(int id, int groupid, int userid, int usertype, int role) {}

	record Note(int id, int groupid, int userid, int usertype, String msgtype, String content, long ctime) {}

	static class Invite {
		int id, from, to, isaudit;
	}

	/** A message waiting for its member to pull it: from a user (group 0) or in a group. */
	record Pending(int from, int group, int id, String content, long ctime) {}

	private final Map<String, Integer> ids = new HashMap<>();
	private final Map<Integer, Member> members = new LinkedHashMap<>();
	private final Map<String, String> codes = new HashMap<>();
	private final Map<String, Integer> devices = new HashMap<>();
	private final Map<Integer, Set<Integer>> friends = new HashMap<>();
	private final List<Invite> invites = new ArrayList<>();
	private final List<Msg> msgs = new ArrayList<>();
	private final Map<Integer, Group> groups = new LinkedHashMap<>();
	private final List<GMember> gmembers = new ArrayList<>();
	private final List<Note> notes = new ArrayList<>();
	private final Map<Integer, List<Pending>> pending = new HashMap<>();
	private final Map<String, String[]> remarks = new HashMap<>();
	private final List<Map<String, Object>> records = new ArrayList<>(), appointments = new ArrayList<>(), feedback = new ArrayList<>();
	private final JsonObject seed = JsonParser.parseString(SEED).getAsJsonObject();
	private final Random random = new Random();

	Store() {
		for (JsonElement e : seed.getAsJsonArray("doctors")) {
			JsonObject o = e.getAsJsonObject();
			Member m = add(str(o, "mobile", null), "123456", 2);
			m.realname = str(o, "realname", "");
			m.sex = num(o, "sex", 1);
			m.hospital = str(o, "hospital", null);
			m.department = str(o, "department", null);
			m.jobtitle = str(o, "jobtitle", null);
			m.email = str(o, "email", null);
			m.othercontact = str(o, "intro", null);
			m.isopenmobile = 1;
			m.lng = dbl(o, "lng");
			m.lat = dbl(o, "lat");
		}
		for (String k : new String[] {"orgs", "nurses", "projects", "posts", "notifications"}) {
			for (JsonElement e : seed.getAsJsonArray(k)) e.getAsJsonObject().addProperty(k.equals("notifications") ? "msid" : "id", id(k));
		}
	}

	synchronized List<Object> call(String method, JsonObject p, String body) {
		return switch (method) {
			case "set.member.login" -> login(p);
			case "set.sms.sendcode" -> sendCode(p);
			case "set.member.register" -> register(p);
			case "update.member.repwd" -> resetPassword(p);
			case "update.member.information" -> updateMember(p);
			case "update.member.modifypwd" -> modifyPassword(p);
			case "set.member.online" -> online(p);
			case "get.member.information" -> userInfo(member(p, "userid"), false);
			case "get.doctor.information" -> userInfo(member(p, "userid"), true);
			case "get.area.list" -> num(p, "area", 15) == seed.get("province").getAsInt() ? list(seed.getAsJsonArray("cities"), x -> true) : List.of();
			case "get.org.info" -> list(seed.getAsJsonArray("orgs"), place(p));
			case "get.hg.infomation" -> list(seed.getAsJsonArray("nurses"), place(p));
			case "get.project.infomation" -> list(seed.getAsJsonArray("projects"), x -> true);
			case "get.message.list" -> list(seed.getAsJsonArray("notifications"), x -> true);
			case "get.about.info" -> one(m("state", 1, "info", str(seed, "about", "")));
			case "get.mobile.version" -> list(seed.getAsJsonArray("versions"), x -> num(x, "mobiletype", 1) == num(p, "mobiletype", 1));
			case "get.doctor.schedule" -> list(seed.getAsJsonArray("schedules"), x -> num(x, "doctorid", 0) == num(p, "doctorid", -1));
			case "get.doctor.shuoshuo" -> posts(p);
			case "update.doctor.shuoshuo" -> updatePost(p, body);
			case "set.feed.back" -> save(feedback, p, "感谢您的反馈");
			case "set.member.appointment" -> appointment(p);
			case "get.member.history" -> history(p);
			case "set.member.history" -> addHistory(p);
			case "get.member.friend" -> friendList(p);
			case "get.user.infomation" -> userDetail(p);
			case "set.member.delfriend" -> deleteFriend(p);
			case "set.doctor.usernote", "set.doctor.userdesribe" -> remark(p, method.endsWith("usernote") ? 0 : 1);
			case "get.search.user" -> search(p);
			case "set.member.friend" -> addFriend(p);
			case "get.friend.invitation" -> invitations(p);
			case "set.friend.invitation" -> answerInvitation(p);
			case "set.member.send" -> sendMessage(p);
			case "get.member.chatlog" -> chatLog(p);
			case "get.chat.group" -> groupList(p);
			case "get.chat.groupinfo" -> groupInfo(p);
			case "set.chat.group" -> createGroup(p);
			case "set.chat.groupuser" -> joinGroup(p);
			case "update.chat.group" -> updateGroup(p);
			case "set.chat.groupdel" -> dissolveGroup(p);
			case "set.chat.userdel" -> leaveGroup(p);
			case "get.chat.user" -> groupMembers(p);
			case "set.chat.note" -> sendNote(p);
			case "get.chat.note" -> noteList(p);
			default -> one(fail("未知的接口: " + method));
		};
	}

	// ---- members, sign-in and SMS codes ----

	private Member add(String mobile, String password, int usertype) {
		Member m = new Member();
		m.id = id("member");
		m.mobile = mobile;
		m.password = password;
		m.usertype = usertype;
		members.put(m.id, m);
		return m;
	}

	private Member byMobile(String mobile) {
		return members.values().stream().filter(m -> m.mobile != null && m.mobile.equals(mobile)).findFirst().orElse(null);
	}

	private Member member(JsonObject p, String key) {
		return members.get(num(p, key, -1));
	}

	private List<Object> login(JsonObject p) {
		Member m = byMobile(str(p, "username", ""));
		if (m == null || !m.password.equals(str(p, "password", ""))) return one(fail("用户名或密码错误"));
		m.sn = str(p, "sn", "");
		m.online = 1;
		devices.put(m.sn, m.id);
		return userInfo(m, false);
	}

	synchronized String smsCode(String mobile) {
		return codes.get(mobile);
	}

	private List<Object> sendCode(JsonObject p) {
		String mobile = str(p, "mobile", "");
		boolean known = byMobile(mobile) != null;
		if (mobile.isEmpty()) return one(fail("请输入手机号"));
		if ("reset".equals(str(p, "type", "")) ? !known : known) return one(fail(known ? "该手机号已注册" : "该手机号未注册"));
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(mobile, code);
		System.setProperty("stub.sms." + mobile, code);
		System.out.println("SMS to " + mobile + ": " + code);
		return one(ok("验证码已发送"));
	}

	private boolean codeOk(String mobile, String code) {
		return mobile != null && code != null && code.equals(codes.get(mobile));
	}

	private List<Object> register(JsonObject p) {
		String mobile = str(p, "mobile", "");
		if (!codeOk(mobile, str(p, "code", null))) return one(fail("验证码错误"));
		if (byMobile(mobile) != null) return one(fail("该手机号已注册"));
		String password = str(p, "password", "");
		if (password.isEmpty()) return one(fail("请输入密码"));
		codes.remove(mobile);
		Member m = add(mobile, password, num(p, "usertype", 0));
		return one(m("state", 1, "msg", "注册成功", "userId", m.id, "usertype", m.usertype));
	}

	private List<Object> resetPassword(JsonObject p) {
		String code = str(p, "code", null), mobile = str(p, "mobile", null);
		if (mobile == null) {
			mobile = codes.entrySet().stream().filter(e -> e.getValue().equals(code)).map(Map.Entry::getKey).findFirst().orElse(null);
		}
		Member m = byMobile(mobile);
		if (m == null || !codeOk(mobile, code)) return one(fail("验证码错误"));
		String pwd = str(p, "newpwd", "");
		if (pwd.isEmpty()) return one(fail("请输入新密码"));
		codes.remove(mobile);
		m.password = pwd;
		return one(ok("密码已重置"));
	}

	private List<Object> modifyPassword(JsonObject p) {
		Member m = member(p, "userid");
		if (m == null || !m.password.equals(str(p, "oldpwd", ""))) return one(fail("原密码错误"));
		m.password = str(p, "newpwd", m.password);
		return one(ok("密码已修改"));
	}

	private List<Object> updateMember(JsonObject p) {
		Member m = member(p, "memberid");
		if (m == null) return one(fail("用户不存在"));
		String mobile = str(p, "mobile", m.mobile);
		if (!mobile.equals(m.mobile) && byMobile(mobile) != null) return one(fail("该手机号已被使用"));
		m.mobile = mobile;
		m.realname = str(p, "realname", m.realname);
		m.sex = num(p, "usersex", m.sex);
		m.email = str(p, "email", m.email);
		m.hospital = str(p, "hospital", m.hospital);
		m.department = str(p, "department", m.department);
		m.othercontact = str(p, "othercontact", m.othercontact);
		m.isopenmobile = num(p, "isopenmobile", m.isopenmobile);
		m.visible = num(p, "visible", m.visible);
		m.icon = str(p, "icon", m.icon);
		return one(ok("修改成功"));
	}

	private List<Object> online(JsonObject p) {
		Member m = member(p, "memberid");
		if (m == null) return one(fail("用户不存在"));
		m.online = num(p, "online", 0);
		return one(ok(m.online == 0 ? "已退出登录" : "已上线"));
	}

	/** UserInfo's fields. */
	private List<Object> userInfo(Member m, boolean doctor) {
		if (m == null || doctor && m.usertype != 2) return one(fail(doctor ? "医生不存在" : "用户不存在"));
		return one(m("state", 1, "userid", m.id, "usertype", m.usertype, "icon", m.icon, "userName", m.mobile, "RealName", m.realname,
				"Gender", m.sex, "Email", m.email, "Mobile", m.mobile, "OtherContact", m.othercontact, "hospital", m.hospital,
				"department", m.department, "jobtitle", m.jobtitle, "isopenmobile", m.isopenmobile, "visible", m.visible));
	}

	/** FriendInfo's fields as seen by viewer (its note name and description of m). */
	private Map<String, Object> friendInfo(Member m, int viewer) {
		String[] r = remarks.getOrDefault(viewer + ":" + m.id, new String[2]);
		return m("userid", m.id, "icon", m.icon, "UserName", m.mobile, "RealName", m.realname, "online", m.online,
				"Gender", String.valueOf(m.sex), "Email", m.email, "Mobile", m.mobile, "notename", r[0], "describe", r[1],
				"usertype", m.usertype);
	}

	// ---- friends, notes on friends, search and invitations ----

	private Set<Integer> friendsOf(int id) {
		return friends.computeIfAbsent(id, k -> new HashSet<>());
	}

	private void befriend(int a, int b) {
		friendsOf(a).add(b);
		friendsOf(b).add(a);
	}

	private List<Object> friendList(JsonObject p) {
		int me = num(p, "userid", -1), type = num(p, "usertype", -1);
		List<Object> out = new ArrayList<>();
		for (Member m : members.values()) {
			if (friendsOf(me).contains(m.id) && (type == -1 || m.usertype == type)) out.add(friendInfo(m, me));
		}
		return out;
	}

	private List<Object> userDetail(JsonObject p) {
		Member m = member(p, "userid");
		if (m == null) return one(fail("用户不存在"));
		Map<String, Object> o = friendInfo(m, num(p, "doctorid", -1));
		o.put("state", 1);
		return one(o);
	}

	private List<Object> deleteFriend(JsonObject p) {
		int me = num(p, "userid", -1), other = num(p, "friendid", -1);
		if (!friendsOf(me).remove(other)) return one(fail("对方不是你的好友"));
		friendsOf(other).remove(me);
		return one(ok("删除成功"));
	}

	private List<Object> remark(JsonObject p, int which) {
		Member m = member(p, "userid");
		if (m == null || !members.containsKey(num(p, "doctorid", -1))) return one(fail("用户不存在"));
		String[] r = remarks.computeIfAbsent(num(p, "doctorid", -1) + ":" + m.id, k -> new String[2]);
		r[which] = str(p, which == 0 ? "notename" : "describe", "");
		return one(ok(which == 0 ? "备注已保存" : "描述已保存"));
	}

	/** By mobile; near lng/lat (recording the caller's place); else members of usertype, a page at a time. */
	private List<Object> search(JsonObject p) {
		int me = num(p, "userid", -1);
		String mobile = str(p, "mobile", null);
		Double lng = dbl(p, "lng"), lat = dbl(p, "lat");
		List<Member> found = new ArrayList<>();
		if (mobile != null) {
			Member m = byMobile(mobile);
			if (m != null) found.add(m);
		} else if (lng != null && lat != null) {
			Member self = members.get(me);
			if (self != null) {
				self.lng = lng;
				self.lat = lat;
			}
			for (Member m : members.values()) {
				if (m.id != me && m.visible != 0 && m.lng != null && m.lat != null) found.add(m);
			}
			found.sort(Comparator.comparingInt(m -> distance(m, lng, lat)));
		} else {
			int type = num(p, "usertype", 2);
			for (Member m : members.values()) if (m.usertype == type) found.add(m);
		}
		if (mobile == null) {
			int size = Math.max(1, num(p, "pageSize", 10)), from = (Math.max(1, num(p, "pageIndex", 1)) - 1) * size;
			found = found.subList(Math.min(from, found.size()), Math.min(from + size, found.size()));
		}
		List<Object> out = new ArrayList<>();
		for (Member m : found) {
			boolean asked = invites.stream().anyMatch(i -> i.from == me && i.to == m.id && i.isaudit == 0);
			out.add(m("userid", m.id, "usertype", m.usertype, "realname", m.realname, "icon", m.icon, "distance", lng != null && m.lng != null ? distance(m, lng, lat) : null,
					"myfirend", friendsOf(me).contains(m.id) || asked ? 1 : 0));
		}
		return out;
	}

	private static int distance(Member m, double lng, double lat) {
		double f1 = Math.toRadians(lat), f2 = Math.toRadians(m.lat), df = f2 - f1, dl = Math.toRadians(m.lng - lng);
		double a = Math.sin(df / 2) * Math.sin(df / 2) + Math.cos(f1) * Math.cos(f2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return (int) Math.round(6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
	}

	/** Doctors take every request at once; others get an invitation (or accept the one already sent to the asker). */
	private List<Object> addFriend(JsonObject p) {
		int me = num(p, "userid", -1);
		Member other = member(p, "friendid");
		if (other == null || !members.containsKey(me)) return one(fail("用户不存在"));
		if (other.id == me) return one(fail("不能添加自己为好友"));
		if (friendsOf(me).contains(other.id)) return one(fail("你们已经是好友"));
		Invite back = invites.stream().filter(i -> i.from == other.id && i.to == me && i.isaudit == 0).findFirst().orElse(null);
		if (other.usertype == 2 || back != null) {
			if (back != null) back.isaudit = 1;
			befriend(me, other.id);
			return one(ok("添加好友成功"));
		}
		if (invites.stream().noneMatch(i -> i.from == me && i.to == other.id && i.isaudit == 0)) {
			Invite i = new Invite();
			i.id = id("invite");
			i.from = me;
			i.to = other.id;
			invites.add(i);
		}
		return one(ok("好友邀请已发送，等待对方同意"));
	}

	/** FriendApply's fields. */
	private List<Object> invitations(JsonObject p) {
		int me = num(p, "userid", -1);
		List<Object> out = new ArrayList<>();
		for (int k = invites.size() - 1; k >= 0; k--) {
			Invite i = invites.get(k);
			Member m = members.get(i.from);
			if (i.to == me && m != null) {
				out.add(m("id", i.id, "userid", m.id, "usertype", m.usertype, "UserName", m.mobile, "RealName", m.realname,
						"icon", m.icon, "isaudit", i.isaudit));
			}
		}
		return out;
	}

	private List<Object> answerInvitation(JsonObject p) {
		int me = num(p, "userid", -1), id = num(p, "id", -1);
		Invite i = invites.stream().filter(x -> x.id == id && x.to == me).findFirst().orElse(null);
		if (i == null || i.isaudit != 0) return one(fail("邀请不存在或已处理"));
		boolean agree = num(p, "type", 1) == 1;
		i.isaudit = agree ? 1 : 2;
		if (agree) befriend(me, i.from);
		return one(ok(agree ? "已添加为好友" : "已拒绝"));
	}

	// ---- one-to-one messages and the socket's pending lists ----

	private List<Object> sendMessage(JsonObject p) {
		Member from = member(p, "memberid"), to = member(p, "userid");
		if (from == null || to == null) return one(fail("用户不存在"));
		Msg m = new Msg(id("msg"), from.id, to.id, str(p, "msgtype", "text"), str(p, "content", ""), now());
		msgs.add(m);
		queue(to.id, new Pending(from.id, 0, m.id, m.content, m.ctime));
		return one(m("state", m.id));
	}

	/** ChatLog's fields, newest first; the member's pending messages from that user are then cleared. */
	private List<Object> chatLog(JsonObject p) {
		int me = num(p, "memberid", -1), other = num(p, "userid", -1), last = num(p, "lastmsgid", 0);
		List<Object> out = new ArrayList<>();
		for (int k = msgs.size() - 1; k >= 0; k--) {
			Msg m = msgs.get(k);
			if (m.id > last && (m.from == me && m.to == other || m.from == other && m.to == me)) {
				out.add(m("id", m.id, "fromid", m.from, "msgtype", m.msgtype, "content", m.content, "createtime", m.ctime));
			}
		}
		pendingOf(me).removeIf(x -> x.group == 0 && x.from == other);
		return out;
	}

	private List<Pending> pendingOf(int member) {
		return pending.computeIfAbsent(member, k -> new ArrayList<>());
	}

	private void queue(int member, Pending x) {
		pendingOf(member).add(x);
		StubServer.push(member);
	}

	synchronized Integer memberOf(String device) {
		return devices.get(device);
	}

	/** The device (sn) the member last logged in with, while that device is still the member's. */
	synchronized String deviceOf(int member) {
		Member m = members.get(member);
		return m != null && m.sn != null && Integer.valueOf(member).equals(devices.get(m.sn)) ? m.sn : null;
	}

	/** SocketMessage's fields: one entry per sender or group, with the oldest pending msgid, the count and the newest content. */
	synchronized List<Object> pending(int member) {
		Map<String, List<Pending>> by = new LinkedHashMap<>();
		for (Pending x : pendingOf(member)) by.computeIfAbsent((x.group == 0 ? x.from : 0) + ":" + x.group, k -> new ArrayList<>()).add(x);
		List<Object> out = new ArrayList<>();
		for (List<Pending> l : by.values()) {
			Pending first = l.get(0), newest = l.get(l.size() - 1);
			out.add(m("userId", first.group == 0 ? String.valueOf(first.from) : null, "groupid", first.group,
					"minmsgid", String.valueOf(first.id), "total", String.valueOf(l.size()),
					"data", m("content", newest.content, "createtime", String.valueOf(newest.ctime))));
		}
		return out;
	}

	// ---- groups and their notes ----

	private List<GMember> membersOf(int groupid) {
		return gmembers.stream().filter(g -> g.groupid == groupid).toList();
	}

	private GMember membership(int groupid, int userid) {
		return gmembers.stream().filter(g -> g.groupid == groupid && g.userid == userid).findFirst().orElse(null);
	}

	private Map<String, Object> groupFields(Group g) {
		return m("groupid", g.id, "name", g.name, "userid", g.owner, "usertype", members.get(g.owner).usertype,
				"allowdisturb", g.allowdisturb);
	}

	/** GroupListRet's fields; total is the number of groups, and no group answers state 0. */
	private List<Object> groupList(JsonObject p) {
		int me = num(p, "userid", -1);
		List<Group> mine = groups.values().stream().filter(g -> membership(g.id, me) != null).toList();
		if (mine.isEmpty()) return one(m("state", 0, "msg", "你还没有加入任何群", "total", 0));
		List<Object> out = new ArrayList<>();
		for (Group g : mine) {
			Map<String, Object> o = groupFields(g);
			o.put("total", mine.size());
			out.add(o);
		}
		return out;
	}

	private List<Object> groupInfo(JsonObject p) {
		Group g = groups.get(num(p, "groupid", -1));
		if (g == null) return one(fail("群不存在"));
		Map<String, Object> o = groupFields(g);
		o.put("state", 1);
		return one(o);
	}

	private int join(Group g, JsonObject p) {
		int n = 0;
		String raw = str(p, "joinuserids", "[]");
		for (JsonElement e : JsonParser.parseString(raw.isEmpty() ? "[]" : raw).getAsJsonArray()) {
			Member m = members.get(num(e.getAsJsonObject(), "id", -1));
			if (m != null && membership(g.id, m.id) == null) {
				gmembers.add(new GMember(id("gmember"), g.id, m.id, m.usertype, 0));
				n++;
			}
		}
		return n;
	}

	private List<Object> createGroup(JsonObject p) {
		Member owner = member(p, "userid");
		if (owner == null) return one(fail("用户不存在"));
		Group g = new Group();
		g.id = id("group");
		g.owner = owner.id;
		g.name = str(p, "name", "未命名");
		groups.put(g.id, g);
		gmembers.add(new GMember(id("gmember"), g.id, owner.id, owner.usertype, 2));
		join(g, p);
		Map<String, Object> o = ok("创建群成功");
		o.put("groupid", g.id);
		return one(o);
	}

	private List<Object> joinGroup(JsonObject p) {
		Group g = groups.get(num(p, "groupid", -1));
		if (g == null) return one(fail("群不存在"));
		return one(ok("已添加" + join(g, p) + "位成员"));
	}

	private List<Object> updateGroup(JsonObject p) {
		Group g = groups.get(num(p, "groupid", -1));
		if (g == null) return one(fail("群不存在"));
		g.name = str(p, "name", g.name);
		g.allowdisturb = num(p, "allowdisturb", g.allowdisturb);
		return one(ok("修改成功"));
	}

	private List<Object> dissolveGroup(JsonObject p) {
		Group g = groups.get(num(p, "groupid", -1));
		if (g == null) return one(fail("群不存在"));
		if (g.owner != num(p, "userid", -1)) return one(fail("只有群主可以解散群"));
		groups.remove(g.id);
		gmembers.removeIf(x -> x.groupid == g.id);
		notes.removeIf(x -> x.groupid == g.id);
		pending.values().forEach(l -> l.removeIf(x -> x.group == g.id));
		return one(ok("群已解散"));
	}

	/** etype 0: userid leaves; 1: the owner (membership id) removes userid. */
	private List<Object> leaveGroup(JsonObject p) {
		int groupid = num(p, "groupid", -1), userid = num(p, "userid", -1), actor = num(p, "id", -1);
		GMember target = membership(groupid, userid);
		if (target == null) return one(fail("该用户不是群成员"));
		boolean expel = num(p, "etype", 0) == 1;
		if (expel && gmembers.stream().noneMatch(x -> x.id == actor && x.groupid == groupid && x.role == 2)) {
			return one(fail("只有群主可以移除成员"));
		}
		gmembers.remove(target);
		pendingOf(userid).removeIf(x -> x.group == groupid);
		return one(ok(expel ? "已移出群" : "已退出群"));
	}

	/** GroupMemberRet's fields. */
	private List<Object> groupMembers(JsonObject p) {
		List<Object> out = new ArrayList<>();
		for (GMember g : membersOf(num(p, "groupid", -1))) {
			Member m = members.get(g.userid);
			out.add(m("id", g.id, "userid", g.userid, "usertype", g.usertype, "role", g.role,
					"name", m.realname, "icon", m.icon));
		}
		return out;
	}

	private List<Object> sendNote(JsonObject p) {
		Group g = groups.get(num(p, "groupid", -1));
		int from = num(p, "userid", -1);
		if (g == null || membership(g.id, from) == null) return one(fail("你不是该群成员"));
		Note n = new Note(id("msg"), g.id, from, num(p, "usertype", 0), str(p, "msgtype", "text"), str(p, "content", ""), now());
		notes.add(n);
		for (GMember x : membersOf(g.id)) {
			if (x.userid != from && g.allowdisturb != 1) queue(x.userid, new Pending(from, g.id, n.id, n.content, n.ctime));
		}
		return one(m("state", n.id));
	}

	/** GroupMsg's fields, oldest first; the member's pending notes of that group are then cleared. */
	private List<Object> noteList(JsonObject p) {
		int groupid = num(p, "groupid", -1), me = num(p, "userid", -1), last = num(p, "lastmsgid", 0);
		List<Object> out = new ArrayList<>();
		for (Note n : notes) {
			Member m = members.get(n.userid);
			if (n.groupid == groupid && n.id > last) {
				out.add(m("id", n.id, "groupid", n.groupid, "userid", n.userid, "usertype", n.usertype, "msgtype", n.msgtype,
						"content", n.content, "ctime", n.ctime, "name", m == null ? null : m.realname, "icon", m == null ? null : m.icon));
			}
		}
		pendingOf(me).removeIf(x -> x.group == groupid);
		return out;
	}

	// ---- medical records, posts, appointments, places ----

	/** HistoryRet's fields, newest first. */
	private List<Object> history(JsonObject p) {
		int uid = num(p, "uid", -1);
		List<Object> out = new ArrayList<>();
		for (int k = records.size() - 1; k >= 0; k--) if (records.get(k).get("uid").equals(uid)) out.add(records.get(k));
		return out;
	}

	private List<Object> addHistory(JsonObject p) {
		if (member(p, "suid") == null) return one(fail("用户不存在"));
		List<Object> imgs = new ArrayList<>();
		for (String s : str(p, "imgs", "").split(",")) if (!s.trim().isEmpty()) imgs.add(m("img", s.trim()));
		String at = str(p, "addtime", time(now()));
		records.add(m("id", id("record"), "uid", num(p, "suid", -1), "addtime", at.contains(" ") ? at : at + " 00:00",
				"notes", str(p, "notes", ""), "imgs", imgs));
		return one(ok("病历已保存"));
	}

	/** TwitterInfo's fields, newest first, a page at a time. */
	private List<Object> posts(JsonObject p) {
		List<Object> all = list(seed.getAsJsonArray("posts"), x -> num(x, "doctorid", 0) == num(p, "doctorid", -1));
		java.util.Collections.reverse(all);
		int size = Math.max(1, num(p, "pageSize", 5)), from = (Math.max(1, num(p, "pageIndex", 1)) - 1) * size;
		return new ArrayList<>(all.subList(Math.min(from, all.size()), Math.min(from + size, all.size())));
	}

	/** The POST body is a form whose "content" field holds the new text. */
	private List<Object> updatePost(JsonObject p, String body) {
		for (JsonElement e : seed.getAsJsonArray("posts")) {
			JsonObject o = e.getAsJsonObject();
			if (num(o, "id", 0) == num(p, "id", -1) && num(o, "doctorid", 0) == num(p, "doctorid", -1)) {
				String content = body; // the body is a form: its "content" field, decoded
				for (String field : body.split("&")) {
					if (field.startsWith("content=")) content = URLDecoder.decode(field.substring(8), StandardCharsets.UTF_8);
				}
				o.addProperty("content", content);
				return one(ok("修改成功"));
			}
		}
		return one(fail("动态不存在"));
	}

	private List<Object> appointment(JsonObject p) {
		Member d = member(p, "doctorid");
		if (member(p, "userid") == null || d == null || d.usertype != 2) return one(fail("预约失败，医生不存在"));
		if (str(p, "uname", "").isEmpty() || str(p, "tel", "").isEmpty()) return one(fail("请填写姓名和手机号码"));
		return save(appointments, p, "预约成功，请等待医生确认");
	}

	private List<Object> save(List<Map<String, Object>> to, JsonObject p, String msg) {
		Map<String, Object> o = new LinkedHashMap<>();
		for (Map.Entry<String, JsonElement> e : p.entrySet()) o.put(e.getKey(), str(p, e.getKey(), null));
		o.put("addtime", now());
		to.add(o);
		return one(ok(msg));
	}

	private static Predicate<JsonObject> place(JsonObject p) {
		int cid = num(p, "cid", -1), rid = num(p, "rid", -1);
		return x -> (cid == -1 || num(x, "cid", 0) == cid) && (rid == -1 || num(x, "rid", 0) == rid);
	}

	// ---- helpers ----

	private int id(String kind) {
		return ids.merge(kind, 1, Integer::sum);
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static String time(long seconds) {
		return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date(seconds * 1000));
	}

	private static List<Object> list(JsonArray a, Predicate<JsonObject> keep) {
		List<Object> out = new ArrayList<>();
		for (JsonElement e : a) if (keep.test(e.getAsJsonObject())) out.add(e);
		return out;
	}

	static List<Object> one(Object o) {
		List<Object> l = new ArrayList<>();
		l.add(o);
		return l;
	}

	static Map<String, Object> m(Object... kv) {
		Map<String, Object> o = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	static Map<String, Object> ok(String msg) {
		return m("state", 1, "msg", msg);
	}

	static Map<String, Object> fail(String msg) {
		return m("state", -1, "msg", msg);
	}

	static String str(JsonObject o, String k, String def) {
		JsonElement e = o.get(k);
		return e == null || e.isJsonNull() ? def : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	static int num(JsonObject o, String k, int def) {
		Double d = dbl(o, k);
		return d == null ? def : d.intValue();
	}

	static Double dbl(JsonObject o, String k) {
		try {
			String s = str(o, k, null);
			return s == null || s.isEmpty() ? null : Double.valueOf(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static final String SEED = """
			{"province": 15,
			 "cities": [
			  {"areaid": 182, "name": "杭州市", "areas": [{"areaid": 1247, "name": "西湖区"}, {"areaid": 1248, "name": "上城区"}, {"areaid": 1249, "name": "拱墅区"}]},
			  {"areaid": 183, "name": "宁波市", "areas": [{"areaid": 1260, "name": "海曙区"}, {"areaid": 1261, "name": "江北区"}]},
			  {"areaid": 184, "name": "温州市", "areas": [{"areaid": 1270, "name": "鹿城区"}, {"areaid": 1271, "name": "龙湾区"}]}],
			 "orgs": [
			  {"cid": 182, "rid": 1247, "name": "西湖区人民医院", "level": "二级甲等", "officeorg": "内科、外科、儿科"},
			  {"cid": 182, "rid": 1247, "name": "西湖社区卫生服务中心", "level": "社区医院", "officeorg": "全科、康复科"},
			  {"cid": 182, "rid": 1248, "name": "上城区中医院", "level": "二级甲等", "officeorg": "中医内科、针灸科"},
			  {"cid": 183, "rid": 1260, "name": "海曙区第一医院", "level": "三级乙等", "officeorg": "心内科、神经内科"},
			  {"cid": 184, "rid": 1270, "name": "鹿城区妇幼保健院", "level": "二级甲等", "officeorg": "妇科、产科、儿科"}],
			 "nurses": [
			  {"cid": 182, "rid": 1247, "name": "王秀英", "sex": "女", "old": "45", "tel": "13800001001", "info": "从事护工工作十年", "des": "擅长老年人日常护理"},
			  {"cid": 182, "rid": 1247, "name": "李桂兰", "sex": "女", "old": "50", "tel": "13800001002", "info": "持证护工", "des": "擅长术后康复护理"},
			  {"cid": 182, "rid": 1248, "name": "张建国", "sex": "男", "old": "42", "tel": "13800001003", "info": "男护工", "des": "擅长行动不便病人护理"},
			  {"cid": 183, "rid": 1260, "name": "陈美华", "sex": "女", "old": "38", "tel": "13800001004", "info": "持证护工", "des": "擅长产后护理"}],
			 "projects": [
			  {"cid": 182, "name": "居家护理", "info": "护士上门服务", "des": "为行动不便的病人提供上门换药、打针等服务"},
			  {"cid": 182, "name": "康复训练", "info": "术后康复指导", "des": "由康复师制定训练计划并指导练习"},
			  {"cid": 183, "name": "健康体检", "info": "常规体检套餐", "des": "包含血常规、心电图、B超等项目"}],
			 "doctors": [
			  {"mobile": "13900000001", "realname": "赵明", "sex": 1, "hospital": "西湖区人民医院", "department": "内科", "jobtitle": "主任医师", "email": "zhaoming@example.com", "intro": "从医二十年，擅长高血压、糖尿病等慢性病的诊治。", "lng": 120.1300, "lat": 30.2600},
			  {"mobile": "13900000002", "realname": "钱丽", "sex": 0, "hospital": "西湖区人民医院", "department": "儿科", "jobtitle": "副主任医师", "email": "qianli@example.com", "intro": "擅长儿童常见病、多发病的诊治。", "lng": 120.1400, "lat": 30.2700},
			  {"mobile": "13900000003", "realname": "孙伟", "sex": 1, "hospital": "上城区中医院", "department": "针灸科", "jobtitle": "主治医师", "email": "sunwei@example.com", "intro": "擅长针灸治疗颈肩腰腿痛。", "lng": 120.1700, "lat": 30.2500}],
			 "posts": [
			  {"doctorid": 1, "content": "秋季注意预防感冒，多喝水，适当锻炼。"},
			  {"doctorid": 1, "content": "高血压病人要按时服药，定期测量血压。"},
			  {"doctorid": 1, "content": "饮食宜清淡，少盐少油。"},
			  {"doctorid": 1, "content": "本周三下午门诊暂停一次。"},
			  {"doctorid": 1, "content": "糖尿病人注意控制主食的量。"},
			  {"doctorid": 1, "content": "冬季晨练不宜过早。"},
			  {"doctorid": 2, "content": "孩子发烧超过38.5度可以用退烧药。"},
			  {"doctorid": 2, "content": "按时接种疫苗。"},
			  {"doctorid": 3, "content": "针灸治疗需要坚持一个疗程。"}],
			 "schedules": [
			  {"doctorid": 1, "Monday_AM": 1, "Monday_PM": 0, "Tuesday_AM": 0, "Tuesday_PM": 1, "Wednesday_AM": 1, "Wednesday_PM": 0, "Thursday_AM": 0, "Thursday_PM": 0, "Friday_AM": 1, "Friday_PM": 1, "Saturday_AM": 0, "Saturday_PM": 0, "Sunday_AM": 0, "Sunday_PM": 0},
			  {"doctorid": 2, "Monday_AM": 0, "Monday_PM": 1, "Tuesday_AM": 1, "Tuesday_PM": 0, "Wednesday_AM": 0, "Wednesday_PM": 1, "Thursday_AM": 1, "Thursday_PM": 0, "Friday_AM": 0, "Friday_PM": 0, "Saturday_AM": 1, "Saturday_PM": 0, "Sunday_AM": 0, "Sunday_PM": 0},
			  {"doctorid": 3, "Monday_AM": 1, "Monday_PM": 1, "Tuesday_AM": 0, "Tuesday_PM": 0, "Wednesday_AM": 0, "Wednesday_PM": 0, "Thursday_AM": 1, "Thursday_PM": 1, "Friday_AM": 0, "Friday_PM": 0, "Saturday_AM": 0, "Saturday_PM": 0, "Sunday_AM": 1, "Sunday_PM": 0}],
			 "notifications": [
			  {"title": "欢迎使用", "message": "欢迎使用本应用，您可以在这里联系医生、查看病历。", "fromid": 0, "fromusertype": 0, "fromrealname": "系统", "tagtype": "sys", "tagid": 0, "addtime": 1700000000},
			  {"title": "系统维护通知", "message": "本周日凌晨2点至4点系统维护，期间可能无法登录。", "fromid": 0, "fromusertype": 0, "fromrealname": "系统", "tagtype": "sys", "tagid": 0, "addtime": 1700600000}],
			 "about": "<p>本应用帮助病人与医生保持联系：在线咨询、预约面诊、管理病历。</p><p>客服电话：400-000-0000</p>",
			 "versions": [{"state": 1, "mobiletype": 1, "versionid": 2, "versions": "1.1.0", "name": "1.1.0", "bewrite": "修复了一些问题，提升了稳定性。", "isupdate": false, "urltype": "apk"}]}
			""";
}

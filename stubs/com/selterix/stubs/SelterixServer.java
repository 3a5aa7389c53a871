/*
 * Stands in for the Selterix game server: the SDK (/sdk), GDK (/gdk, /gdk/live) and LOG (/log)
 * addresses the SDK posts its commands to. It keeps users, identities, friends, coupons, reviews,
 * invites, notifications, logs and the game's settings in memory only, and answers the commands
 * the SDK sends from that state.
 */
package com.selterix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * In-memory Selterix server on localhost. Every reply is {"result":n,"message":"...","data":...},
 * result 1 meaning success. One server per JVM; all state is guarded by the class lock.
 */
public class SelterixServer {
	private static final String DUMMY_MUID = "DUMMYDUMMYDUMMYDUMMYDUMMYDUMMYDU";
	private static final String DUMMY_KEY = "DUMMYKEY";

	// Commands that need a signed-in user (a known muid with its key).
	private static final List<String> USER_CMDS = Arrays.asList("Login", "GetUserInfo", "UpdUserNickName",
			"UpdUserTalk", "AddSNSUserInfo", "ChkUserAuthOtp", "GetUserFriend", "UpdUserFriend", "AddUserFriend",
			"FindSelterixUser", "AddUserContact", "AddCoupon", "GetGameReview", "AddGameReview", "InviteFriend",
			"GetGameUserFriend", "UpdGameUserNotiId", "SendGameUserNoti", "GetGameUserNotiList",
			"DelGameUserNotiList");
	// Commands that need no user but are not open to the dummy muid either.
	private static final List<String> FREE_CMDS = Arrays.asList("AddUserInfo", "ChkUserAuthTypeInfo",
			"ChkUserAuth", "UserLogin", "GetUserAuthOtp", "GetInviteEventInfo", "GetGameBannerList", "ClientLog",
			"AddPurchaseProcessLog", "UpdPurchaseProcessLogCancel", "AddPurchaseProcessErrorLog",
			"AddPurchaseErrorLog", "AddPurchaseReceiptLog", "UpdPurchaseProcessLogFinish");

	private static HttpServer mServer;
	private static final Random mRandom = new Random();

	private static final Map<String, Map<String, String>> mUsers = new LinkedHashMap<String, Map<String, String>>();
	// "mode|id" -> {muid, pass}
	private static final Map<String, String[]> mIdentities = new HashMap<String, String[]>();
	// muid -> friend muid -> {state, reg_dt}
	private static final Map<String, Map<String, String[]>> mFriends = new HashMap<String, Map<String, String[]>>();
	// coupon code -> muids that used it
	private static final Map<String, Set<String>> mCoupons = new HashMap<String, Set<String>>();
	private static final Set<String> mReviews = new HashSet<String>();
	private static final Map<String, List<String>> mInvites = new HashMap<String, List<String>>();
	private static final Map<String, List<Map<String, String>>> mNotis = new HashMap<String, List<Map<String, String>>>();
	private static final List<Map<String, String>> mLogs = new ArrayList<Map<String, String>>();
	// id -> last one-time code
	private static final Map<String, String> mOtps = new HashMap<String, String>();
	private static final Map<String, String> mGame = new HashMap<String, String>();
	private static final List<String> mBanners = new ArrayList<String>();
	private static int mNotiNo = 0;

	static {
		reset();
	}

	private static final HttpHandler mHandler = new HttpHandler() {
		@Override
		public void handle(HttpExchange exchange) throws IOException {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				body.write(buf, 0, n);
			}
			byte[] reply = answer(parse(body.toString("UTF-8"))).getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, reply.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
			out.close();
		}
	};

	/**
	 * Serves /sdk, /gdk (and /gdk/live) and /log on localhost:port; a second call does nothing.
	 * The server threads are daemon threads so the JVM can exit.
	 */
	public static synchronized void start(int port) {
		if (mServer != null) {
			return;
		}
		try {
			mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		mServer.createContext("/sdk", mHandler);
		mServer.createContext("/gdk", mHandler);
		mServer.createContext("/log", mHandler);
		mServer.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "SelterixServer");
				t.setDaemon(true);
				return t;
			}
		}));
		// The dispatcher thread takes its daemon flag from the thread that starts the server.
		Thread starter = new Thread(new Runnable() {
			@Override
			public void run() {
				mServer.start();
			}
		});
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Clears all state and restores the default game settings and banner. */
	public static synchronized void reset() {
		mUsers.clear();
		mIdentities.clear();
		mFriends.clear();
		mCoupons.clear();
		mReviews.clear();
		mInvites.clear();
		mNotis.clear();
		mLogs.clear();
		mOtps.clear();
		mNotiNo = 0;
		mGame.clear();
		mGame.put("maintenance", "N");
		mGame.put("version", "1.0.0");
		mGame.put("notice", "");
		mGame.put("link", "");
		mGame.put("update_url", "");
		mGame.put("cash", "0");
		mGame.put("point", "0");
		mGame.put("invite_url", "/page/event/invite.html");
		mBanners.clear();
		mBanners.add("/page/event/banner1.html");
	}

	public static Map<String, String> game() {
		return mGame;
	}

	public static List<String> banners() {
		return mBanners;
	}

	public static synchronized void addCoupon(String code) {
		mCoupons.put(code, new HashSet<String>());
	}

	public static synchronized boolean couponUsed(String code, String muid) {
		return mCoupons.containsKey(code) && mCoupons.get(code).contains(muid);
	}

	/** Adds a fast user with this nickname and returns its muid. */
	public static synchronized String addUser(String nickname) {
		return newUser("", nickname).get("muid");
	}

	public static synchronized void block(String muid) {
		mUsers.get(muid).put("blocked", "Y");
	}

	public static synchronized Map<String, String> user(String muid) {
		Map<String, String> user = mUsers.get(muid);
		return user == null ? null : new HashMap<String, String>(user);
	}

	public static synchronized String lastOtp(String id) {
		return mOtps.get(id);
	}

	public static synchronized String friendState(String muid, String friendMuid) {
		String[] friend = friends(muid).get(friendMuid);
		return friend == null ? null : friend[0];
	}

	public static synchronized List<String> invites(String muid) {
		return new ArrayList<String>(invitesOf(muid));
	}

	public static synchronized int notiCount(String muid) {
		return notis(muid).size();
	}

	public static synchronized boolean reviewed(String muid) {
		return mReviews.contains(muid);
	}

	public static synchronized void addFriend(String muid, String friendMuid, String state) {
		friends(muid).put(friendMuid, new String[] { state, now() });
	}

	public static synchronized void addSnsIdentity(int mode, String id, String pass, String muid) {
		attach(String.valueOf(mode), id, pass, mUsers.get(muid));
	}

	// Answers one request from its form params.
	private static synchronized String answer(Map<String, String> p) {
		String cmd = p.get("cmd");
		String muid = p.get("muid");
		if (cmd == null) {
			return reply(-1, "no cmd", "");
		}
		if (p.containsKey("checksum")
				&& !checkSum(cmd, p.get("gcd"), muid, p.get("key"), p.get("timestamp")).equals(p.get("checksum"))) {
			return reply(-4, "bad checksum", "");
		}
		Map<String, String> user = null;
		if (DUMMY_MUID.equals(muid)) {
			// The dummy user may only ask the game's own information (and pass-throughs).
			if (!DUMMY_KEY.equals(p.get("key")) || USER_CMDS.contains(cmd) || FREE_CMDS.contains(cmd)) {
				return reply(-2, "unknown user", "");
			}
		} else if (muid != null && muid.length() > 0) {
			user = mUsers.get(muid);
			if (user == null || !user.get("key").equals(p.get("key"))) {
				return reply(-2, "unknown user", "");
			}
		}
		if (user == null && USER_CMDS.contains(cmd)) {
			return reply(-2, "unknown user", "");
		}
		String mode = p.get("mode");
		String id = p.get("id");
		String data = p.get("data");
		String add = p.get("add_muid");

		switch (cmd) {
		case "AddUserInfo":
			return ok(pick(newUser(id, ""), "muid", "key"));
		case "Login":
			if ("Y".equals(user.get("blocked"))) {
				return reply(-3, "blocked user", "");
			}
			return ok("");
		case "GetUserInfo":
			return ok(pick(user, "muid", "auth_type", "id", "pass", "nickname", "profile_image", "talk", "mucd"));
		case "UpdUserNickName":
			user.put("nickname", data);
			return ok("");
		case "UpdUserTalk":
			user.put("talk", data);
			return ok("");
		case "ChkUserAuthTypeInfo": {
			String[] identity = mIdentities.get(mode + "|" + id);
			if (identity == null) {
				return reply(0, "no such user", "");
			}
			return ok(pick(mUsers.get(identity[0]), "muid", "key"));
		}
		case "AddSNSUserInfo":
			attach(mode, p.get("sns_id"), id, user);
			user.put("pass", id);
			user.put("nickname", data);
			user.put("profile_image", p.get("data2"));
			return ok("");
		case "ChkUserAuth":
		case "UserLogin": {
			String[] identity = mIdentities.get(mode + "|" + id);
			if (identity == null || !identity[1].equals(p.get("value"))) {
				return reply(-1, "wrong id or password", "");
			}
			return ok(pick(mUsers.get(identity[0]), "muid", "key", "auth_type", "id", "nickname"));
		}
		case "GetUserAuthOtp": {
			String code = String.format(Locale.US, "%06d", mRandom.nextInt(1000000));
			mOtps.put(id, code);
			// A real server mails or texts the code.
			System.out.println("SelterixServer: one-time code for " + id + " is " + code);
			return ok("");
		}
		case "ChkUserAuthOtp":
			if (data == null || !data.equals(mOtps.get(id))) {
				return reply(-1, "wrong code", "");
			}
			mOtps.remove(id);
			attach(mode, id, p.get("value"), user);
			return ok(pick(user, "muid", "key", "auth_type", "id"));
		case "GetUserFriend": {
			if (!"S".equals(data)) {
				return ok(friendList(muid, data));
			}
			Map<String, String> friend = mUsers.get(add);
			if (friend == null) {
				return reply(-1, "no such user", "");
			}
			String[] relation = friends(muid).get(add);
			Map<String, String> info = pick(friend, "muid", "nickname", "talk", "profile_image");
			info.put("reg_dt", relation == null ? "" : relation[1]);
			return ok(info);
		}
		case "UpdUserFriend": {
			String[] relation = friends(muid).get(add);
			if (relation == null || !relation[0].equals(data)) {
				return reply(-1, "not in that state", "");
			}
			relation[0] = p.get("data2");
			return ok("");
		}
		case "AddUserFriend":
			if (!mUsers.containsKey(add) || add.equals(muid) || friends(muid).containsKey(add)) {
				return reply(-1, "cannot add friend", "");
			}
			addFriend(muid, add, "N");
			return ok("");
		case "FindSelterixUser": {
			List<Map<String, String>> found = new ArrayList<Map<String, String>>();
			if (data != null && data.length() > 0) {
				for (Map<String, String> other : mUsers.values()) {
					if (!other.get("muid").equals(muid) && (data.equals(other.get("mucd"))
							|| other.get("nickname").toLowerCase(Locale.US).contains(data.toLowerCase(Locale.US)))) {
						found.add(pick(other, "muid", "nickname", "talk", "profile_image"));
					}
				}
			}
			return ok(found);
		}
		case "AddUserContact":
			return ok("");
		case "GetGameInfo":
			return ok(pick(mGame, "maintenance", "version", "notice", "link", "update_url"));
		case "GetGameEnvironment": {
			Map<String, String> env = pick(p, "gcd", "code", "platform");
			env.put("cash", mGame.get("cash"));
			env.put("point", mGame.get("point"));
			return ok(env);
		}
		case "AddCoupon": {
			Set<String> used = mCoupons.get(p.get("code"));
			if (used == null) {
				return reply(-1, "unknown coupon", "");
			}
			if (!used.add(muid)) {
				return reply(-2, "coupon already used", "");
			}
			return ok("");
		}
		case "GetGameReview":
			return ok(mReviews.contains(muid) ? "Y" : "N");
		case "AddGameReview":
			mReviews.add(muid);
			return ok("");
		case "InviteFriend":
			invitesOf(muid).add(data);
			return ok("");
		case "GetGameUserFriend": {
			if (!"facebook_invited".equals(data)) {
				return ok(friendList(muid, "N"));
			}
			List<Map<String, String>> invited = new ArrayList<Map<String, String>>();
			for (String invite : invitesOf(muid)) {
				Map<String, String> m = new HashMap<String, String>();
				m.put("invite_id", invite);
				invited.add(m);
			}
			return ok(invited);
		}
		case "GetInviteEventInfo": {
			Map<String, String> info = new HashMap<String, String>();
			info.put("url", mGame.get("invite_url"));
			return ok(info);
		}
		case "GetGameBannerList": {
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			for (String url : mBanners) {
				Map<String, String> m = new HashMap<String, String>();
				m.put("url", url);
				list.add(m);
			}
			return ok(list);
		}
		case "UpdGameUserNotiId":
			user.put("noti_id", data);
			return ok("");
		case "SendGameUserNoti": {
			if (!mUsers.containsKey(add)) {
				return reply(-1, "no such user", "");
			}
			Map<String, String> noti = new HashMap<String, String>();
			noti.put("noti_no", String.valueOf(++mNotiNo));
			noti.put("title", p.get("code"));
			noti.put("msg", data);
			notis(add).add(noti);
			return ok("");
		}
		case "GetGameUserNotiList":
			return ok(notis(muid));
		case "DelGameUserNotiList": {
			int point = Integer.parseInt(p.get("point"));
			Iterator<Map<String, String>> it = notis(muid).iterator();
			while (it.hasNext()) {
				if (Integer.parseInt(it.next().get("noti_no")) <= point) {
					it.remove();
				}
			}
			return ok("");
		}
		case "ClientLog":
		case "AddPurchaseProcessLog":
		case "UpdPurchaseProcessLogCancel":
		case "AddPurchaseProcessErrorLog":
		case "AddPurchaseErrorLog":
		case "AddPurchaseReceiptLog":
		case "UpdPurchaseProcessLogFinish":
			mLogs.add(sent(p));
			return ok("");
		default:
			// Commands the server only takes note of: the params come back as data.
			return ok(sent(p));
		}
	}

	private static Map<String, String> newUser(String id, String nickname) {
		String muid = UUID.randomUUID().toString().replace("-", "");
		Map<String, String> user = new HashMap<String, String>();
		user.put("muid", muid);
		user.put("key", UUID.randomUUID().toString().replace("-", "").substring(0, 16));
		user.put("mucd", muid.substring(0, 8).toUpperCase(Locale.US));
		user.put("auth_type", "0");
		user.put("id", id == null ? "" : id);
		user.put("pass", "");
		user.put("nickname", nickname);
		user.put("profile_image", "");
		user.put("talk", "");
		mUsers.put(muid, user);
		return user;
	}

	// Attaches the identity (mode, id) with its password to the user, whose auth type it becomes.
	private static void attach(String mode, String id, String pass, Map<String, String> user) {
		mIdentities.put(mode + "|" + id, new String[] { user.get("muid"), pass });
		user.put("auth_type", mode);
		user.put("id", id);
	}

	private static List<Map<String, String>> friendList(String muid, String state) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map.Entry<String, String[]> e : friends(muid).entrySet()) {
			if (e.getValue()[0].equals(state)) {
				Map<String, String> m = pick(mUsers.get(e.getKey()), "muid", "nickname", "talk", "profile_image");
				m.put("reg_dt", e.getValue()[1]);
				list.add(m);
			}
		}
		return list;
	}

	private static Map<String, String[]> friends(String muid) {
		Map<String, String[]> map = mFriends.get(muid);
		if (map == null) {
			map = new LinkedHashMap<String, String[]>();
			mFriends.put(muid, map);
		}
		return map;
	}

	private static List<String> invitesOf(String muid) {
		List<String> list = mInvites.get(muid);
		if (list == null) {
			list = new ArrayList<String>();
			mInvites.put(muid, list);
		}
		return list;
	}

	private static List<Map<String, String>> notis(String muid) {
		List<Map<String, String>> list = mNotis.get(muid);
		if (list == null) {
			list = new ArrayList<Map<String, String>>();
			mNotis.put(muid, list);
		}
		return list;
	}

	private static Map<String, String> pick(Map<String, String> from, String... keys) {
		Map<String, String> m = new HashMap<String, String>();
		for (String k : keys) {
			m.put(k, from.get(k));
		}
		return m;
	}

	// The params as sent, without the key and checksum.
	private static Map<String, String> sent(Map<String, String> p) {
		Map<String, String> m = new HashMap<String, String>(p);
		m.remove("key");
		m.remove("checksum");
		return m;
	}

	private static String ok(Object data) {
		return reply(1, "success", data);
	}

	@SuppressWarnings("unchecked")
	private static String reply(int result, String message, Object data) {
		String json;
		if (data instanceof Map) {
			json = new JSONObject((Map<String, String>) data).toString();
		} else if (data instanceof List) {
			json = new JSONArray((List<Object>) data).toString();
		} else {
			json = JSONObject.quote((String) data);
		}
		return "{\"result\":" + result + ",\"message\":" + JSONObject.quote(message) + ",\"data\":" + json + "}";
	}

	// Util.getCheckSum: lowercase hex SHA-256 of "cmd|gcd|muid|key|timestamp" ("null" for a null part).
	private static String checkSum(String cmd, String gcd, String muid, String key, String timestamp) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256")
					.digest((cmd + "|" + gcd + "|" + muid + "|" + key + "|" + timestamp).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : hash) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static Map<String, String> parse(String body) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return p;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}
}

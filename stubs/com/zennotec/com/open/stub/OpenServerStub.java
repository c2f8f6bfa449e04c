/*
 * Stand-in for the open platform server, for the tests and the README example only: it is not that server.
 * It keeps the organisation tree in memory, answers OpenClientService's routes from it, and has a plain
 * OAuth2 sign-in stand-in for CoCallOAuth2Client. Settings: port (0 = any free port), misId, misPwd,
 * domains ("1:Head office,2:Branch"), clientId, clientSecret, accessTokenSeconds, and keystore (a path: serve https).
 */
package com.zennotec.com.open.stub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zennotec.com.open.commons.OpenDomain;
import com.zennotec.com.open.commons.OpenGroup;
import com.zennotec.com.open.commons.OpenGroupDelta;
import com.zennotec.com.open.commons.OpenMisCalendar;
import com.zennotec.com.open.commons.OpenMisMessage;
import com.zennotec.com.open.commons.OpenTreeDelta;
import com.zennotec.com.open.commons.OpenTreeDomain;
import com.zennotec.com.open.commons.OpenTreeGroup;
import com.zennotec.com.open.commons.OpenUser;
import com.zennotec.com.open.commons.OpenUserInfo;
import com.zennotec.com.open.commons.OpenUserStatus;
import com.zennotec.com.open.commons.UserToken;
import com.zennotec.com.open.util.OpenConsts;
import com.zennotec.com.open.util.SSLConnsts;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Scanner;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class OpenServerStub {

	private final Gson gson = new Gson();
	private final Properties settings;										//设置
	private final Map<Integer, String> domains = new LinkedHashMap<>();		//域id -> 域名称
	private final Map<Integer, Map<String, Grp>> groups = new HashMap<>();	//域id -> (组id -> 组)
	private final Map<Integer, Usr> users = new LinkedHashMap<>();			//用户id -> 用户
	private final List<Lost> lost = new ArrayList<>();						//组失去的子组和成员
	private final Map<String, SimpleEntry<Integer, String>> codes = new HashMap<>();	//授权码 -> (用户id, 回调地址)
	private final Map<String, SimpleEntry<Integer, Long>> accessTokens = new HashMap<>();	//access_token -> (用户id, 过期时间)
	private final Map<String, Integer> refreshTokens = new HashMap<>();		//refresh_token -> 用户id
	private final long started;												//启动时间戳
	private long lastTs;													//最后一次变更的时间戳
	private int lastUid;													//最后分配的用户id
	private HttpServer server;

	public OpenServerStub(Properties settings) {
		this.settings = settings;
		for (String d : settings.getProperty("domains", "").split(",")) {
			int i = d.indexOf(':');
			if (i > 0) {
				int did = Integer.parseInt(d.substring(0, i).trim());
				domains.put(did, d.substring(i + 1).trim());
				groups.put(did, new LinkedHashMap<String, Grp>());
			}
		}
		started = stamp();
	}

	/** Binds 127.0.0.1 and answers; gives the base URL. */
	public String start() throws Exception {
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", Integer.parseInt(settings.getProperty("port", "0")));
		String keystore = settings.getProperty("keystore");
		if (keystore == null) {
			server = HttpServer.create(address, 0);
		} else {
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore)));
			server = https;
		}
		server.createContext("/", this::handle);
		server.start();
		return (keystore == null ? "http" : "https") + "://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (Reader in = new InputStreamReader(new FileInputStream(args.length > 0 ? args[0] : "stubs/server.properties"), OpenConsts.UTF8)) {
			settings.load(in);
		}
		System.out.println("open platform server stand-in at " + new OpenServerStub(settings).start());
	}

	private static SSLContext sslContext(String keystore) throws Exception {
		char[] password = SSLConnsts.COCALL_SSL_PASSWORD.toCharArray();
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> p = form(ex.getRequestURI().getRawQuery());
		Scanner body = new Scanner(ex.getRequestBody(), OpenConsts.UTF8).useDelimiter("\\A");
		p.putAll(form(body.hasNext() ? body.next() : null));
		int status = 403;
		String answer = null;
		try {
			if (path.equals("/oauth2/authorize")) {
				String code = authorize(p);
				if (code != null) {
					String uri = p.get("redirect_uri");
					ex.getResponseHeaders().set("Location", uri + (uri.contains("?") ? "&" : "?") + "code=" + code);
					status = 302;
				}
			} else if (!path.startsWith("/open/") || settings.getProperty(OpenConsts.MIS_ID).equals(p.get(OpenConsts.MIS_ID))
					&& settings.getProperty(OpenConsts.MIS_PASSWORD).equals(p.get(OpenConsts.MIS_PASSWORD))) {
				answer = answer(path, p);
				status = answer == null ? 403 : 200;
			}
		} catch (NoSuchElementException e) {
			status = 404;
		} catch (RuntimeException e) {
			status = 400;
			answer = String.valueOf(e);
		}
		byte[] bytes = answer == null ? new byte[0] : answer.getBytes(OpenConsts.UTF8);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	/** The answer to a route, or null for 403. */
	private String answer(String path, Map<String, String> p) {
		Integer did = intParam(p, "did");
		String gid = p.get("gid");
		Grp grp = group(did, gid);
		Usr usr = p.containsKey("uid") ? users.get(intParam(p, "uid")) : byName(p.get("username") != null ? p.get("username") : p.get("name"));
		switch (path) {
		case OpenConsts.PATH_QUERYDOMAINS: {
			List<OpenDomain> list = new ArrayList<>();
			for (Map.Entry<Integer, String> e : domains.entrySet()) {
				OpenDomain domain = new OpenDomain();
				domain.setDid(e.getKey());
				domain.setName(e.getValue());
				list.add(domain);
			}
			return gson.toJson(list);
		}
		case OpenConsts.PATH_QUERYDOMAINTREE:
			if (!groups.containsKey(did)) {
				return "";
			}
			return gson.toJson(p.containsKey("ts") ? delta(did, Long.parseLong(p.get("ts"))) : tree(did));
		case OpenConsts.PATH_GETUSER:
		case OpenConsts.PATH_GETUSERBYID:
			return usr == null ? "" : gson.toJson(usr.user);
		case OpenConsts.PATH_GETUSERINFO:
		case OpenConsts.PATH_GETUSERINFOBYID:
			return usr == null ? "" : gson.toJson(usr.info);
		case OpenConsts.PATH_GETUSERSTATUS:
		case OpenConsts.PATH_GETUSERSTATUSBYID: {
			if (usr == null) {
				return "";
			}
			OpenUserStatus status = new OpenUserStatus();
			status.setUid(usr.user.getUid());
			status.setStatus(usr.signedIn ? 1 : 0);
			return gson.toJson(status);
		}
		case OpenConsts.PATH_VALIDUSER:
			return String.valueOf(usr != null && usr.pwd.equals(md5(p.get("password"))));
		case OpenConsts.PATH_ADDUSER: {
			Grp primary = group(intParam(p, "primaryDid"), p.get("primaryGid"));
			if (usr != null || primary == null) {
				return usr != null ? "name exists" : "no such primary group";
			}
			usr = new Usr();
			usr.user = merge(null, OpenUser.class, p);
			usr.user.setUid(++lastUid);
			usr.info = new OpenUserInfo();
			usr.info.setUid(lastUid);
			usr.pwd = "true".equals(p.get("md5")) ? p.get("password") : md5(p.get("password"));
			users.put(lastUid, usr);
			attach(primary, usr, null);
			return String.valueOf(lastUid);
		}
		case OpenConsts.PATH_UPDATEUSER: {
			Usr named = byName(p.get("name"));
			if (usr == null || named != null && named != usr) {
				return OpenConsts.RESULT_FALSE;
			}
			usr.user = merge(usr.user, OpenUser.class, p);
			usr.ts = stamp();
			return OpenConsts.RESULT_TRUE;
		}
		case OpenConsts.PATH_UPDATEUSERINFO:
			if (usr == null) {
				return OpenConsts.RESULT_FALSE;
			}
			usr.info = merge(usr.info, OpenUserInfo.class, p);
			usr.ts = stamp();
			return OpenConsts.RESULT_TRUE;
		case OpenConsts.PATH_UPDATEUSERPWD:
			if (usr == null) {
				return OpenConsts.RESULT_FALSE;
			}
			usr.pwd = md5(p.get("password"));
			usr.ts = stamp();
			return OpenConsts.RESULT_TRUE;
		case OpenConsts.PATH_DELETEUSER:
		case OpenConsts.PATH_DELETEUSERBYID:
			if (usr == null) {
				return OpenConsts.RESULT_FALSE;
			}
			for (Map<String, Grp> inDomain : groups.values()) {
				for (Grp g : inDomain.values()) {
					if (g.members.remove(usr.user.getUid()) != null) {
						lose(g.did, g.info.getGid(), null, usr.user.getUid());
					}
				}
			}
			users.remove(usr.user.getUid());
			return OpenConsts.RESULT_TRUE;
		case OpenConsts.PATH_ADDGROUP: {
			String pgid = p.get("pgid");
			if (!groups.containsKey(did) || grp != null || pgid != null && !groups.get(did).containsKey(pgid)) {
				return OpenConsts.RESULT_FALSE;
			}
			grp = new Grp();
			grp.did = did;
			grp.pgid = pgid;
			grp.info = merge(null, OpenGroup.class, p);
			grp.ordinal = nextOrdinal(did, pgid);
			grp.ts = stamp();
			groups.get(did).put(gid, grp);
			return OpenConsts.RESULT_TRUE;
		}
		case OpenConsts.PATH_UPDATEGROUP: {
			String pgid = p.get("pgid");
			if (grp == null || pgid != null && !groups.get(did).containsKey(pgid)) {
				return OpenConsts.RESULT_FALSE;
			}
			if (pgid != null && !pgid.equals(grp.pgid)) {
				lose(did, grp.pgid, gid, null);
				grp.ordinal = nextOrdinal(did, pgid);
				grp.pgid = pgid;
			}
			if (p.containsKey("ordinal")) {
				grp.ordinal = intParam(p, "ordinal");
			}
			grp.info = merge(grp.info, OpenGroup.class, p);
			grp.ts = stamp();
			return OpenConsts.RESULT_TRUE;
		}
		case OpenConsts.PATH_DELETEGROUP:
			if (grp == null) {
				return OpenConsts.RESULT_FALSE;
			}
			lose(did, grp.pgid, gid, null);
			remove(grp);
			return OpenConsts.RESULT_TRUE;
		case OpenConsts.PATH_ATTACHGROUPUSER:
		case OpenConsts.PATH_SHIFTGROUPUSER:
		case OpenConsts.PATH_UPDATEPRIDGROUP:
			if (grp == null || usr == null || path.equals(OpenConsts.PATH_SHIFTGROUPUSER)
					&& (!grp.members.containsKey(usr.user.getUid()) || !p.containsKey("ordinal"))) {
				return OpenConsts.RESULT_FALSE;
			}
			if (path.equals(OpenConsts.PATH_UPDATEPRIDGROUP)) {
				usr.user.setPrimaryDid(did);
				usr.user.setPrimaryGid(gid);
			}
			attach(grp, usr, intParam(p, "ordinal"));
			return OpenConsts.RESULT_TRUE;
		case OpenConsts.PATH_DETACHGROUPUSER:
			if (grp == null || usr == null || grp.members.remove(usr.user.getUid()) == null) {
				return OpenConsts.RESULT_FALSE;
			}
			lose(did, gid, null, usr.user.getUid());
			return OpenConsts.RESULT_TRUE;
		case OpenConsts.PATH_REQUESTTOKEN: {
			if (usr == null) {
				return "";
			}
			UserToken token = new UserToken();
			token.setToken(UUID.randomUUID().toString());
			return gson.toJson(token);
		}
		case OpenConsts.PATH_UDPATEUSERSUBSCRIPT: {
			Map<String, Integer> sMap = gson.fromJson(p.get("sMap"), new TypeToken<Map<String, Integer>>(){}.getType());
			System.out.println("stand-in: no client connected; subscription request " + sMap);
			for (String account : sMap.keySet()) {
				if (byName(account) == null) {
					return OpenConsts.RESULT_FALSE;
				}
			}
			return OpenConsts.RESULT_TRUE;
		}
		case OpenConsts.PATH_UDPATEALLSUBSCRIPT:
			System.out.println("stand-in: no client connected; resubscribe all, num=" + p.get("num"));
			return OpenConsts.RESULT_TRUE;
		case OpenConsts.PATH_SENDMISMESSAGE: {
			OpenMisMessage msg = gson.fromJson(p.get("msg"), OpenMisMessage.class);
			return deliver("message", msg.getTitle(), msg.getReceivers().keySet());
		}
		case OpenConsts.PATH_SENDMISCALENDAR: {
			OpenMisCalendar cal = gson.fromJson(p.get("cal"), OpenMisCalendar.class);
			return deliver("calendar entry", cal.getTitle(), cal.getReceivers());
		}
		case "/oauth2/accesstoken": {
			SimpleEntry<Integer, String> code = clientKnown(p) && "authorization_code".equals(p.get("grant_type")) ? codes.remove(p.get("code")) : null;
			if (code == null || !code.getValue().equals(p.get("redirect_uri")) || !users.containsKey(code.getKey())) {
				return null;
			}
			users.get(code.getKey()).signedIn = true;
			String refreshToken = UUID.randomUUID().toString();
			refreshTokens.put(refreshToken, code.getKey());
			Map<String, String> tokens = new HashMap<>();
			tokens.put("access_token", accessToken(code.getKey()));
			tokens.put("refresh_token", refreshToken);
			return gson.toJson(tokens);
		}
		case "/oauth2/refreshtoken": {
			Integer uid = clientKnown(p) && "refresh_token".equals(p.get("grant_type")) ? refreshTokens.get(p.get("refresh_token")) : null;
			return uid == null ? null : gson.toJson(Collections.singletonMap("access_token", accessToken(uid)));
		}
		case "/resource/getUser": {
			SimpleEntry<Integer, Long> token = accessTokens.get(p.get("access_token"));
			if (token == null || token.getValue() < System.currentTimeMillis() || !users.containsKey(token.getKey())) {
				return null;
			}
			return gson.toJson(users.get(token.getKey()).user);
		}
		default:
			throw new NoSuchElementException(path);
		}
	}

	/** A one-use code for the known client and a valid user, else null. */
	private String authorize(Map<String, String> p) {
		Usr usr = byName(p.get("username"));
		if (!settings.getProperty("clientId", "").equals(p.get("client_id")) || p.get("redirect_uri") == null
				|| usr == null || !usr.pwd.equals(md5(p.get("password")))) {
			return null;
		}
		String code = UUID.randomUUID().toString();
		codes.put(code, new SimpleEntry<>(usr.user.getUid(), p.get("redirect_uri")));
		return code;
	}

	private boolean clientKnown(Map<String, String> p) {
		return settings.getProperty("clientId", "").equals(p.get("client_id"))
				&& settings.getProperty("clientSecret", "").equals(p.get("client_secret"));
	}

	private String accessToken(int uid) {
		String token = UUID.randomUUID().toString();
		long seconds = Long.parseLong(settings.getProperty("accessTokenSeconds", "3600"));
		accessTokens.put(token, new SimpleEntry<>(uid, System.currentTimeMillis() + seconds * 1000));
		return token;
	}

	private OpenTreeDomain tree(int did) {
		OpenTreeDomain domain = new OpenTreeDomain();
		domain.setDid(did);
		long ts = started;
		for (Grp g : groups.get(did).values()) {
			ts = Math.max(ts, g.ts);
		}
		for (Usr u : users.values()) {
			ts = inDomain(u, did) ? Math.max(ts, u.ts) : ts;
		}
		for (Lost l : lost) {
			ts = l.did == did ? Math.max(ts, l.ts) : ts;
		}
		domain.setTs(ts);
		for (Grp g : children(did, null)) {
			domain.getGroups().add(treeGroup(g));
		}
		return domain;
	}

	private OpenTreeGroup treeGroup(Grp grp) {
		OpenTreeGroup tree = new OpenTreeGroup(grp.info.getGid(), grp.info.getNick(), grp.info.getEmail());
		for (Grp g : children(grp.did, grp.info.getGid())) {
			tree.getG().add(treeGroup(g));
		}
		List<Map.Entry<Integer, Integer>> members = new ArrayList<>(grp.members.entrySet());
		members.sort(Map.Entry.comparingByValue());
		for (Map.Entry<Integer, Integer> m : members) {
			tree.getU().add(users.get(m.getKey()).user);
		}
		return tree;
	}

	private OpenTreeDelta delta(int did, long ts) {
		OpenTreeDelta delta = new OpenTreeDelta();
		for (Grp g : groups.get(did).values()) {
			if (g.ts > ts) {
				delta.addOpenGroup(g.info);
			}
		}
		for (Usr u : users.values()) {
			if (u.ts > ts && inDomain(u, did)) {
				delta.addOpenUser(u.user);
			}
		}
		Map<String, OpenGroupDelta> byParent = new LinkedHashMap<>();
		for (Lost l : lost) {
			if (l.did == did && l.ts > ts) {
				OpenGroupDelta parent = byParent.computeIfAbsent(l.pgid, OpenGroupDelta::new);
				if (parent.getG() == null) {
					parent.setG(new ArrayList<String>());
					parent.setU(new ArrayList<Integer>());
				}
				if (l.gid != null) {
					parent.getG().add(l.gid);
				} else {
					parent.getU().add(l.uid);
				}
			}
		}
		delta.setGroup(new ArrayList<>(byParent.values()));
		return delta;
	}

	private Grp group(Integer did, String gid) {
		return groups.containsKey(did) ? groups.get(did).get(gid) : null;
	}

	private List<Grp> children(int did, String pgid) {
		return groups.get(did).values().stream().filter(g -> pgid == null ? g.pgid == null : pgid.equals(g.pgid))
				.sorted(Comparator.comparingInt(g -> g.ordinal)).collect(Collectors.toList());
	}

	private int nextOrdinal(int did, String pgid) {
		return next(children(did, pgid).stream().map(g -> g.ordinal).collect(Collectors.toList()));
	}

	private boolean inDomain(Usr u, int did) {
		return Integer.valueOf(did).equals(u.user.getPrimaryDid())
				|| groups.get(did).values().stream().anyMatch(g -> g.members.containsKey(u.user.getUid()));
	}

	/** Adds a member, or sets its ordinal; a new member without one goes last. */
	private void attach(Grp grp, Usr usr, Integer ordinal) {
		Integer now = grp.members.get(usr.user.getUid());
		grp.members.put(usr.user.getUid(), ordinal != null ? ordinal : now != null ? now : next(grp.members.values()));
		grp.ts = usr.ts = stamp();
	}

	private void remove(Grp grp) {
		for (Grp g : children(grp.did, grp.info.getGid())) {
			remove(g);
		}
		groups.get(grp.did).remove(grp.info.getGid());
	}

	private void lose(int did, String pgid, String gid, Integer uid) {
		Lost l = new Lost();
		l.did = did;
		l.pgid = pgid;
		l.gid = gid;
		l.uid = uid;
		l.ts = stamp();
		lost.add(l);
	}

	private String deliver(String what, String title, Collection<String> receivers) {
		int delivered = 0;
		for (String name : receivers) {
			if (byName(name) != null) {
				System.out.println("stand-in: " + what + " \"" + title + "\" delivered to " + name);
				delivered++;
			}
		}
		return String.valueOf(delivered > 0);
	}

	private Usr byName(String name) {
		for (Usr u : users.values()) {
			if (u.user.getName() != null && u.user.getName().equals(name)) {
				return u;
			}
		}
		return null;
	}

	/** A copy of obj with the posted values of type's fields set. */
	private <T> T merge(T obj, Class<T> type, Map<String, String> p) {
		JsonObject json = obj == null ? new JsonObject() : gson.toJsonTree(obj).getAsJsonObject();
		for (Field f : type.getDeclaredFields()) {
			if (p.containsKey(f.getName())) {
				json.addProperty(f.getName(), p.get(f.getName()));
			}
		}
		return gson.fromJson(json, type);
	}

	/** A time stamp later than every one before. */
	private long stamp() {
		return lastTs = Math.max(System.currentTimeMillis(), lastTs + 1);
	}

	private static int next(Collection<Integer> ordinals) {
		return ordinals.isEmpty() ? 0 : Collections.max(ordinals) + 1;
	}

	private static Integer intParam(Map<String, String> p, String name) {
		return p.containsKey(name) ? Integer.valueOf(p.get(name)) : null;
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(OpenConsts.UTF8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> form(String text) throws IOException {
		Map<String, String> p = new HashMap<>();
		for (String pair : text == null ? new String[0] : text.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				p.put(URLDecoder.decode(pair.substring(0, i), OpenConsts.UTF8), URLDecoder.decode(pair.substring(i + 1), OpenConsts.UTF8));
			}
		}
		return p;
	}

	/** A group as stored. */
	private static class Grp {
		int did;							//所在域
		OpenGroup info;						//组信息
		String pgid;						//父组id, 顶层组为null
		int ordinal;						//顺序号
		long ts;							//最后变更时间
		Map<Integer, Integer> members = new LinkedHashMap<>();	//用户id -> 顺序号
	}

	/** A user as stored. */
	private static class Usr {
		OpenUser user;						//用户
		OpenUserInfo info;					//用户扩展信息
		String pwd;							//密码的MD5
		long ts;							//最后变更时间
		boolean signedIn;					//是否已通过OAuth2登录
	}

	/** A sub-group or member that a parent group lost. */
	private static class Lost {
		int did;							//所在域
		String pgid;						//失去它的父组
		String gid;							//失去的子组
		Integer uid;						//失去的成员
		long ts;							//时间
	}
}

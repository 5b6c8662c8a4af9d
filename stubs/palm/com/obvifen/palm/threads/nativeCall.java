/*
 * STAND-IN, not the product's code: a plain-Java replacement for the palm recognition library
 * (the native library behind this class and the palm server it talks to can't be had here).
 * It has every member the palm code calls, with the types of the call sites, and keeps its state in
 * memory for the life of the process:
 * - a palm "feature" is a 4x4 grid of mean brightness taken from the preview frame inside the
 *   capture circle the frame header carries; a frame without contrast holds no palm;
 * - enrolment merges frames that match the first one, the percent grows with the merged frames,
 *   and BindPalm keeps the merged palm for the user id (bound to the app that last asked for its
 *   account list: GetAccountList is the only call that names the calling app);
 * - a login scan is compared with the user's enrolled palm; a palm that doesn't match is refused
 *   and, after a few tries, the scan times out (408);
 * - tokens are made from the user id and session keys; the account list is built from what was
 *   bound; an app's logo is <system property palm.logo.url><app id>.png when that property names
 *   where logos are served, else none.
 * Results are computed from the arguments and this state, in the shapes the callers read.
 */
package com.obvifen.palm.threads;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class nativeCall {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	/** 特征网格边长 */
	private static final int GRID = 4;
	/** 识别结果里采集圈(cx,cy,r)的位置 */
	private static final int CIRCLE_OFFSET = 1024 + 24;
	/** 预处理后特征存放的位置 */
	private static final int FEA_OFFSET = CIRCLE_OFFSET + 12;
	/** 注册要合并的帧数 */
	private static final int MERGE_FRAMES = 5;
	/** 登录时不匹配多少次后超时 */
	private static final int MAX_TRIES = 5;
	/** 两个特征每格平均亮度差小于它时算同一手掌 */
	private static final int MATCH_DIFF = 12;
	/** 网格亮度最大最小差小于它时算没有手掌 */
	private static final int MIN_CONTRAST = 24;
	/** 授权项：code、说明、是否必须 */
	private static final Object[][] GRANTS = { { "user_info", "获取您的昵称和头像", 1 }, { "friends", "获取您的好友关系", 0 } };

	private static class Inst {
		String userId;
		boolean login;
		boolean selfTrain;
		int[] fea;
		int merged;
		int tries;
	}

	private static class Palm {
		String userId, userName, appId;
		int[] fea;
	}

	private static long sNextInst = 0;
	private static final Map<Long, Inst> sInsts = new HashMap<Long, Inst>();
	private static final Map<String, Palm> sPalms = new LinkedHashMap<String, Palm>();
	/** 扫描验证通过、还没用来登录的用户 */
	private static final Set<String> sVerified = new HashSet<String>();
	/** palm_token -> "调用方appId/代理用户id" */
	private static final Map<String, String> sTokens = new HashMap<String, String>();
	private static final Set<String> sGrants = new HashSet<String>();
	private static String sAppId = "";

	public static synchronized long CreateInstance() {
		sInsts.put(++sNextInst, new Inst());
		return sNextInst;
	}

	public static synchronized int InitLogin(long inst, String userId) {
		return init(inst, userId, true);
	}

	public static synchronized int InitSelfTrain(long inst, String userId) {
		Inst i = sInsts.get(inst);
		if (i == null || !i.login) {
			return -1;
		}
		i.selfTrain = true;
		return 0;
	}

	public static synchronized int InitRegister(long inst, String userId) {
		return init(inst, userId, false);
	}

	public static synchronized int UnInitRegister(long inst, String reserved) {
		return unInit(inst, false);
	}

	public static synchronized int UnInitLogin(long inst, String reserved) {
		return unInit(inst, true);
	}

	public static synchronized int DestoryInstance(long inst) {
		return sInsts.remove(inst) != null ? 0 : -1;
	}

	/**
	 * 就地改写帧：code@0、描述长度@4、描述@8；有手掌时采集圈@1048，特征@1060
	 */
	public static synchronized byte[] PreProcessImg(long inst, byte[] frame) {
		if (frame == null || frame.length < FEA_OFFSET + GRID * GRID * 4) {
			return null;
		}
		ByteBuffer bb = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
		int head = bb.getInt(0), w = bb.getShort(4) & 0xffff, h = bb.getShort(6) & 0xffff;
		if (head < 38 || w == 0 || h == 0 || (long) head + w * h > frame.length) {
			return result(frame, 405, "图像数据错误");
		}
		int l = bb.getInt(18), t = bb.getInt(22), r = bb.getInt(26), b = bb.getInt(30);
		if (l < 0 || t < 0 || r > w || b > h || r - l < GRID || b - t < GRID) {
			l = 0;
			t = 0;
			r = w;
			b = h;
		}
		int[] fea = new int[GRID * GRID];
		int min = 255, max = 0;
		for (int k = 0; k < fea.length; k++) {
			int x0 = l + (r - l) * (k % GRID) / GRID, x1 = l + (r - l) * (k % GRID + 1) / GRID;
			int y0 = t + (b - t) * (k / GRID) / GRID, y1 = t + (b - t) * (k / GRID + 1) / GRID;
			long sum = 0;
			for (int y = y0; y < y1; y++) {
				for (int x = x0; x < x1; x++) {
					sum += frame[head + y * w + x] & 0xff;
				}
			}
			fea[k] = (int) (sum / ((x1 - x0) * (y1 - y0)));
			min = Math.min(min, fea[k]);
			max = Math.max(max, fea[k]);
		}
		if (max - min < MIN_CONTRAST) {
			return result(frame, 404, "未检测到手掌，请将手掌放入采集圈");
		}
		result(frame, 200, "");
		bb.position(CIRCLE_OFFSET);
		bb.putInt((l + r) / 2).putInt((t + b) / 2).putInt((r - l) / 2);
		for (int v : fea) {
			bb.putInt(v);
		}
		return frame;
	}

	/**
	 * 手掌区域就是预处理时的采集圈，特征已在帧里
	 */
	public static synchronized byte[] ExtractROIFea(long inst, byte[] pre) {
		return pre != null && code(pre) == 200 ? pre : null;
	}

	/**
	 * 登录：与该用户已注册的手掌比对。200 通过，201 不匹配继续，408 超时
	 */
	public static synchronized byte[] FeaVerify(long inst, byte[] fea) {
		Inst i = sInsts.get(inst);
		int code;
		if (i == null || !i.login) {
			code = 400;
		} else {
			Palm p = sPalms.get(i.userId);
			int[] f = feature(fea);
			if (p != null && match(p.fea, f)) {
				sVerified.add(i.userId);
				if (i.selfTrain) {
					i.fea = f;
				}
				code = 200;
			} else {
				code = ++i.tries >= MAX_TRIES ? 408 : 201;
			}
		}
		return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(code).putInt(i != null ? i.tries : 0).array();
	}

	/**
	 * 注册：与已合并的手掌相符的帧并入，进度@1024。合并够了返回 200，不相符的帧 202
	 */
	public static synchronized byte[] FeaMatchMerge(long inst, byte[] fea) {
		Inst i = sInsts.get(inst);
		int code = 400;
		if (i != null && !i.login) {
			int[] f = feature(fea);
			if (i.fea == null) {
				i.fea = f;
				i.merged = 1;
				code = 201;
			} else if (match(i.fea, f)) {
				for (int k = 0; k < f.length; k++) {
					i.fea[k] = (i.fea[k] * i.merged + f[k]) / (i.merged + 1);
				}
				i.merged++;
				code = 201;
			} else {
				code = 202;
			}
			if (i.merged >= MERGE_FRAMES) {
				code = 200;
			}
		}
		int percent = i != null ? Math.min(100, i.merged * 100 / MERGE_FRAMES) : 0;
		ByteBuffer bb = ByteBuffer.allocate(1028).order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(0, code);
		bb.putInt(1024, percent);
		return bb.array();
	}

	/**
	 * 注册实例：保存合并好的手掌；验证实例(自训练)：用验证通过的那一帧更新该用户的手掌
	 */
	public static synchronized String BindPalm(long inst, String userId, String userName, String reserved) {
		Inst i = sInsts.get(inst);
		if (userId == null || userId.isEmpty() || i == null || i.fea == null || !userId.equals(i.userId)
				|| (!i.login && i.merged < MERGE_FRAMES)) {
			return json("code", 400, "msg", "掌纹采集未完成").toString();
		}
		Palm old = sPalms.get(userId);
		Palm p = new Palm();
		p.userId = userId;
		p.userName = userName != null ? userName : old != null ? old.userName : "";
		p.appId = old != null ? old.appId : sAppId;
		p.fea = i.fea.clone();
		sPalms.put(userId, p);
		if (i.login) {
			sVerified.remove(userId);
		}
		return json("code", 200, "msg", "绑定成功", "data", json("app_id", p.appId, "app_user_id", userId)).toString();
	}

	/**
	 * 本应用登录：只有刚被扫描验证过的用户才发 token
	 */
	public static synchronized String PalmAuth(String userId, String sessionKey, String reserved) {
		if (userId == null || !sVerified.remove(userId)) {
			return json("code", 403, "msg", "掌纹未验证").toString();
		}
		return json("code", 200, "msg", "ok", "data", json("palm_token", token(userId, sessionKey), "app",
				json("user_id", userId, "access_token", token("access", userId, sessionKey)))).toString();
	}

	/**
	 * 代理登录：代理用户刚被扫描验证过时，给调用方应用一个与之关联的用户和 token，并列出授权项
	 */
	public static synchronized String PalmAuth3rd(String callerAppId, String agentUserId, String callerSessionKey,
			String agentSessionKey, String reserved) {
		if (callerAppId == null || callerAppId.isEmpty() || agentUserId == null || agentUserId.isEmpty()) {
			return json("code", 401, "msg", "参数错误").toString();
		}
		if (!sVerified.remove(agentUserId)) {
			return json("code", 403, "msg", "掌纹未验证").toString();
		}
		String pair = callerAppId + "/" + agentUserId;
		String palmToken = token(pair, callerSessionKey, agentSessionKey);
		sTokens.put(palmToken, pair);
		String callerUserId = token(pair).substring(0, 12);
		JSONArray grants = new JSONArray();
		for (Object[] g : GRANTS) {
			grants.put(json("code", g[0], "desc", g[1], "must", g[2]));
		}
		return json("code", 200, "msg", "ok", "data", json("palm_token", palmToken, "is_grant", sGrants.contains(pair) ? 1 : 0,
				"grant_code", grants,
				"app_caller", json("user_id", callerUserId, "access_token", token("access", callerUserId, callerSessionKey),
						"session_key", opt(callerSessionKey)),
				"app_useragent", json("user_id", agentUserId, "access_token", token("access", agentUserId, agentSessionKey),
						"session_key", opt(agentSessionKey)))).toString();
	}

	/**
	 * codes 为逗号分隔的授权项，必须的授权项都要在内
	 */
	public static synchronized String Grant(String palmToken, String codes, String reserved) {
		String pair = sTokens.get(palmToken);
		if (pair == null) {
			return json("code", 401, "msg", "palm_token 无效").toString();
		}
		List<String> chosen = Arrays.asList(codes != null ? codes.split(",") : new String[0]);
		for (Object[] g : GRANTS) {
			if ((Integer) g[2] > 0 && !chosen.contains(g[0])) {
				return json("code", 400, "msg", "缺少必须的授权：" + g[1]).toString();
			}
		}
		sTokens.remove(palmToken);
		sGrants.add(pair);
		return json("code", 200, "msg", "ok").toString();
	}

	/**
	 * 本应用绑定的账号；showRemote 为 1 时也列出其他应用绑定的账号。没有账号时 400
	 */
	public static synchronized String GetAccountList(int showRemote, String appId) {
		if (appId == null || appId.isEmpty()) {
			return json("code", 401, "msg", "参数错误").toString();
		}
		sAppId = appId;
		JSONArray list = new JSONArray();
		for (Palm p : sPalms.values()) {
			if (showRemote == 1 || appId.equals(p.appId)) {
				list.put(json("app_id", p.appId, "app_name", p.appId, "app_user_id", p.userId, "app_user_name", p.userName,
						"description", "", "android_exec", "", "logo", logo(p.appId)));
			}
		}
		if (list.length() == 0) {
			return json("code", 400, "msg", "没有相关账号").toString();
		}
		return json("code", 200, "data",
				json("app", json("app_id", appId, "app_name", appId, "description", "", "logo", logo(appId)), "list", list)).toString();
	}

	/**
	 * 按用户名找本应用绑定过掌纹的用户
	 */
	public static synchronized String DownloadFeatureFile(String userName, String reserved) {
		for (Palm p : sPalms.values()) {
			if (p.userName.equals(userName) && p.appId.equals(sAppId)) {
				return json("code", 200, "data", json("app_user_id", p.userId)).toString();
			}
		}
		return json("code", 404, "msg", "用户不存在").toString();
	}

	public static synchronized String LoginDbgInfo(long inst) {
		Inst i = sInsts.get(inst);
		return i != null ? "比对次数=" + i.tries + ",已验证=" + sVerified.contains(i.userId) : "无实例";
	}

	public static synchronized String RegistDbgInfo(long inst) {
		Inst i = sInsts.get(inst);
		return i != null ? "已合并帧=" + i.merged + "/" + MERGE_FRAMES : "无实例";
	}

	private static int init(long inst, String userId, boolean login) {
		Inst i = sInsts.get(inst);
		if (i == null) {
			return -1;
		}
		i.userId = userId;
		i.login = login;
		i.selfTrain = false;
		i.fea = null;
		i.merged = 0;
		i.tries = 0;
		return 0;
	}

	private static int unInit(long inst, boolean login) {
		Inst i = sInsts.get(inst);
		if (i == null || i.login != login) {
			return -1;
		}
		i.fea = null;
		return 0;
	}

	private static byte[] result(byte[] frame, int code, String desc) {
		byte[] d = desc.getBytes(UTF8);
		ByteBuffer bb = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(0, code);
		bb.putInt(4, d.length);
		System.arraycopy(d, 0, frame, 8, d.length);
		return frame;
	}

	private static int code(byte[] data) {
		return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
	}

	private static int[] feature(byte[] pre) {
		ByteBuffer bb = ByteBuffer.wrap(pre).order(ByteOrder.LITTLE_ENDIAN);
		int[] fea = new int[GRID * GRID];
		for (int k = 0; k < fea.length; k++) {
			fea[k] = bb.getInt(FEA_OFFSET + k * 4);
		}
		return fea;
	}

	private static boolean match(int[] a, int[] b) {
		int diff = 0;
		for (int k = 0; k < a.length; k++) {
			diff += Math.abs(a[k] - b[k]);
		}
		return diff < MATCH_DIFF * a.length;
	}

	private static String token(String... parts) {
		return UUID.nameUUIDFromBytes(Arrays.toString(parts).getBytes(UTF8)).toString().replace("-", "");
	}

	private static String logo(String appId) {
		String url = System.getProperty("palm.logo.url");
		return url != null ? url + appId + ".png" : "";
	}

	private static String opt(String s) {
		return s != null ? s : "";
	}

	private static JSONObject json(Object... kv) {
		JSONObject o = new JSONObject();
		try {
			for (int k = 0; k < kv.length; k += 2) {
				o.put((String) kv[k], kv[k + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return o;
	}
}

/*
 * Holds the signed-in account as static uid and pwdmd5, loaded from the "myPrefs" preferences when
 * the application starts, and sends every server request through SendRequest. SendRequest wraps
 * the caller's JSON members with those two values. On a background thread it either takes the
 * answer from a JSON cache file keyed by the caller's members or posts the body over HTTP,
 * optionally stores the answer, and hands it to the caller's Handler. readCache and writeCache
 * share one lock on the class, so a read-modify-write of the file never interleaves with another.
 * md5 and encodeAtom are standalone helpers.
 */
package com.telratix.zixuan;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ZixuanApplication extends Application {
	public static int uid = 0;          // 0为游客
	public static String pwdmd5 = "";

	// 缓存文件：导入时写入的同一文件，{请求参数: 应答}
	private static final String CACHEFILE = "/data/data/com.telratix.zixuan/data.db";
	private static final char[] BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	@Override
	public void onCreate() {
		super.onCreate();
		SharedPreferences prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
		// uid and pwdmd5 default to 0 and "" when nothing is stored, and those guest values are
		// what the request body then carries.
		uid = prefs.getInt("uid", 0);
		pwdmd5 = prefs.getString("pwdmd5", "");
	}

	public static String md5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			// Masking with 0xff keeps negative bytes from sign-extending, so each byte prints as
			// exactly two lowercase hex digits and the result is always 32 characters.
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (NoSuchAlgorithmException | IOException e) {
			throw new RuntimeException(e);
		}
	}

	// Base64编码len(1~3)个字节，输出4个字符，不足以'='补齐
	public void encodeAtom(ByteArrayOutputStream out, byte[] data, int offset, int len) {
		// Missing second and third bytes count as 0 so the shifts below still work; for the single
		// byte 0x4D the indices are 0x4D>>2 = 19 and (0x4D<<4)&0x3f = 16, followed by two '='
		// characters.
		int a = data[offset] & 0xff;
		int b = len > 1 ? data[offset + 1] & 0xff : 0;
		int c = len > 2 ? data[offset + 2] & 0xff : 0;
		out.write(BASE64[a >> 2]);
		out.write(BASE64[((a << 4) | (b >> 4)) & 0x3f]);
		out.write(len > 1 ? BASE64[((b << 2) | (c >> 6)) & 0x3f] : '=');
		out.write(len > 2 ? BASE64[c & 0x3f] : '=');
	}

	// 发送请求，应答文本作为msg.obj交给handler(无法连接时为null)
	public void SendRequest(final String param_json, final Handler handler, final int what, final int iReadCache, final int iWriteCache) {
		// param_json must be bare JSON members without braces; "\"request\":\"getpoint\"" sent as
		// a guest becomes {"uid":0,"pwdmd5":"","request":"getpoint"}.
		final String body = "{\"uid\":" + uid + ",\"pwdmd5\":\"" + pwdmd5 + "\"," + param_json + "}";
		// The "server" preference overrides the default C.URL, which is how the tests redirect
		// requests.
		final String server = getSharedPreferences("myPrefs", MODE_PRIVATE).getString("server", C.URL);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String answer = null;
				// The cache key is param_json alone, so a cached answer is found whatever uid and
				// pwdmd5 are current.
				if (iReadCache == 1)
					answer = readCache().optString(param_json, null);
				// Both a cache miss and a read that was not asked for end up here; only a non-null
				// answer is written back, so failed requests never enter the cache.
				if (answer == null) {
					answer = post(server, body);
					if (answer != null && iWriteCache == 1)
						writeCache(param_json, answer);
				}
				// The what code lets one handler tell several requests apart; obj is null when
				// neither the cache nor the server gave an answer.
				handler.sendMessage(Message.obtain(handler, what, answer));
			}
		}).start();
	}

	private static String post(String server, String body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(server).openConnection();
			conn.setRequestMethod(C.HTTP_METHOD);
			conn.setRequestProperty("Content-Type", C.CONTENT_TYPE + "; charset=UTF-8");
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			OutputStream os = conn.getOutputStream();
			os.write(body.getBytes("UTF-8"));
			os.close();
			// Any IOException, including the one getInputStream throws for an HTTP error status,
			// makes post return null.
			return readAll(conn.getInputStream());
		} catch (IOException e) {
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	private static String readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int len;
		while ((len = is.read(buf)) != -1)
			out.write(buf, 0, len);
		is.close();
		return out.toString("UTF-8");
	}

	private static synchronized JSONObject readCache() {
		try {
			// A missing or unparseable file yields an empty object, so the first writeCache
			// creates the file from scratch.
			return new JSONObject(readAll(new FileInputStream(new File(CACHEFILE))));
		} catch (IOException | JSONException e) {
			return new JSONObject();
		}
	}

	private static synchronized void writeCache(String key, String answer) {
		try {
			// The class lock is reentrant, so calling the synchronized readCache from here works;
			// the whole file is then rewritten with the merged object, and a key already present
			// is overwritten.
			JSONObject cache = readCache();
			cache.put(key, answer);
			FileOutputStream out = new FileOutputStream(new File(CACHEFILE));
			out.write(cache.toString().getBytes("UTF-8"));
			out.close();
		} catch (IOException | JSONException e) {
			e.printStackTrace();
		}
	}
}

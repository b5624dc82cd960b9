/*
 * Checks ZixuanApplication helpers directly: md5 against a known digest, encodeAtom's padding for
 * one to three input bytes, and SendRequest's use of the data.db cache under its read and write
 * flags. The send helper turns the handler callback into a return value by waiting on a shared
 * one-element array.
 */
package com.telratix.zixuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

// the rules under every job: md5, Base64 atoms and SendRequest with its data.db cache
public class ZixuanApplicationTest extends AppTestBase {

	@Test
	public void md5AndBase64Atoms() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", ZixuanApplication.md5("abc"));
		ZixuanApplication app = (ZixuanApplication) context;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] data = "Man".getBytes();
		// Three bytes fill four characters with no padding, two bytes give one '=', and one byte
		// gives two.
		app.encodeAtom(out, data, 0, 3);
		app.encodeAtom(out, data, 0, 2);
		app.encodeAtom(out, data, 0, 1);
		assertEquals("TWFuTWE=TQ==", out.toString());
	}

	Object send(String param_json, int iReadCache, int iWriteCache) {
		// The sentinel is compared by identity, so the wait ends only once the handler has stored
		// msg.obj, even when that object is null.
		Object[] answer = { "pending" };
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				answer[0] = msg.obj;
			}
		};
		((ZixuanApplication) context).SendRequest(param_json, handler, 1, iReadCache, iWriteCache);
		await(() -> answer[0] != "pending");
		return answer[0];
	}

	@Test
	public void sendRequestWritesAndReadsTheCache() throws Exception {
		String param = "\"request\":\"friendlist\"";
		String answer = (String) send(param, 1, 1); // nothing cached yet: asks the server
		assertEquals(0, new JSONObject(answer).getInt("result"));
		// data.db holds one JSON object keyed by the exact request parameter string.
		JSONObject cache = new JSONObject(new String(Files.readAllBytes(new File(APPDIR, "data.db").toPath()), "UTF-8"));
		assertEquals(answer, cache.getString(param));

		// With the server setting pointing away from the working server, the matching answer below
		// can only come from the cache.
		prefs().edit().putString("server", "http://127.0.0.1:9/zwserv").commit();
		assertEquals(answer, send(param, 1, 0));
		assertNull(send(param, 0, 0)); // no cache asked, no server
	}
}

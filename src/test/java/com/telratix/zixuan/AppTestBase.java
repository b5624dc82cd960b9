/*
 * Base for the Robolectric tests, which drive the real activities against an HTTP server at
 * SERVER. hostSetUp runs before each test: it points the app's "server" preference there, marks
 * the agreement accepted, removes the response cache file that ZixuanApplication reads, and
 * empties FileProvider's static cache, so no test sees another's state. newAccount, request and
 * post talk to SERVER directly with ZixuanApplication's static uid and pwdmd5, so data set up that
 * way belongs to the account the app then uses. await pumps the main looper so answers handed back
 * from background threads reach their handlers, while clickMenu and field reach private members by
 * reflection.
 */
package com.telratix.zixuan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;
import com.telratix.zixuan.view.ActionItem;
import com.telratix.zixuan.view.TitlePopup;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

// Host side of the tests: the app points at the stand-in (stubs/with-server.sh starts it)
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static final String SERVER = "http://127.0.0.1:8765/zwserv";
	static final File APPDIR = new File("/data/data/com.telratix.zixuan");

	Context context;

	@Before
	public void hostSetUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		prefs().edit().putString("server", SERVER).commit();
		// With "agreed" already true the agreement dialog stays closed; tests that need the dialog
		// clear "my_pref" first.
		context.getSharedPreferences("my_pref", Context.MODE_PRIVATE).edit().putBoolean("agreed", true).commit();
		new File(APPDIR, "files").mkdirs();
		// This is the cache file ZixuanApplication reads and writes, so a leftover one would
		// answer requests with an earlier test's data.
		new File(APPDIR, "data.db").delete();
		// FileProvider keeps path information per authority in this static map; clearing it makes
		// each test build it afresh for its own application.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	SharedPreferences prefs() {
		return context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
	}

	// a server of the test's own in the stand-in's place: answers every request with that text, keeps the last body
	HttpServer serverAnswering(String answer, String[] body) throws Exception {
		// Port 0 lets the system pick a free port, which the preference is then set to; request
		// and post still go to SERVER.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The "\\A" delimiter makes the whole body one token, so body[0] holds the full text
			// of the latest request.
			body[0] = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
			byte[] bytes = answer.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		prefs().edit().putString("server", "http://127.0.0.1:" + server.getAddress().getPort() + "/zwserv").commit();
		return server;
	}

	// runs the main looper until the condition holds (answers come from a background thread)
	static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// Each pass idles the main looper first, so a condition of () -> true just runs one
			// round of pending messages.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			// After 30 seconds the assertion fails the test instead of looping forever.
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	// a new account on the stand-in, its own person included, made the app's account
	int newAccount(String name) throws Exception {
		String pwdmd5 = ZixuanApplication.md5("secret");
		// uid 0 sends this as a guest; the person is category 0, the category the friend list
		// shows first.
		JSONObject answer = post("{\"uid\":0,\"pwdmd5\":\"" + pwdmd5 + "\",\"request\":\"adduser\"," + personJson(name, 0) + "}");
		// Setting the statics is what makes later SendRequest calls and request() act as the new
		// account.
		ZixuanApplication.uid = answer.getInt("uid");
		ZixuanApplication.pwdmd5 = pwdmd5;
		return ZixuanApplication.uid;
	}

	static String personJson(String name, int category) {
		// Returns JSON members without braces, ready to splice into a body next to "request"; only
		// name and category vary.
		return "\"name\":\"" + name + "\",\"email\":\"a@b.c\",\"gender\":1,\"imageindex\":1,"
				+ "\"Birthinfo\":{\"year\":1980,\"month\":5,\"day\":12,\"hour\":14,\"minute\":30},"
				+ "\"longlitude\":120.961,\"option\":85,\"category\":" + category + ",\"personid\":0";
	}

	// a request as the app's account, straight to the stand-in
	static JSONObject request(String param_json) throws Exception {
		return post("{\"uid\":" + ZixuanApplication.uid + ",\"pwdmd5\":\"" + ZixuanApplication.pwdmd5 + "\"," + param_json + "}");
	}

	static JSONObject post(String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(SERVER).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		try (OutputStream os = conn.getOutputStream()) {
			os.write(body.getBytes("UTF-8"));
		}
		try (InputStream is = conn.getInputStream(); Scanner s = new Scanner(is, "UTF-8")) {
			// The whole answer is parsed as one JSON object, so a reply that is not JSON throws
			// and fails the test.
			return new JSONObject(s.useDelimiter("\\A").next());
		}
	}

	// opens a TitlePopup menu held in the activity's field and clicks the item with that title
	static void clickMenu(Activity activity, String field, String title) throws Exception {
		Field f = activity.getClass().getDeclaredField(field);
		f.setAccessible(true);
		TitlePopup popup = (TitlePopup) f.get(activity);
		// Showing the popup first gives its content view an adapter to search.
		popup.show(activity.findViewById(R.id.title_center), 1);
		ListView list = (ListView) popup.getContentView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((ActionItem) list.getAdapter().getItem(i)).getmTitle().toString().equals(title)) {
				// performItemClick passes i as both position and id, with a null view.
				list.performItemClick(null, i, i);
				return;
			}
		throw new AssertionError("no menu item " + title);
	}

	// the chart of the account's first person, as a tap on its row opens it
	ConclusionActivity openChart() throws Exception {
		FriendListActivity friends = Robolectric.buildActivity(FriendListActivity.class).setup().get();
		ListView list = friends.findViewById(R.id.friend_listview);
		// The adapter is set only once the friend list answer has arrived.
		await(() -> list.getAdapter() != null);
		// Row 0 must exist, which newAccount's own person provides.
		list.getAdapter().getView(0, null, list).performClick();
		Intent intent = shadowOf(friends).getNextStartedActivity();
		ConclusionActivity activity = Robolectric.buildActivity(ConclusionActivity.class, intent).setup().get();
		// Both fields are awaited since each is filled from an asynchronous answer.
		await(() -> activity.starModels != null && activity.cncresl != null);
		return activity;
	}

	static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own runtime class, not its superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}

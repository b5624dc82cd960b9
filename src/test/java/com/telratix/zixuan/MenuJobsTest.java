/*
 * Runs the friend list's menu jobs end to end: the points log, a share code shown as a QR image,
 * picking and cropping an account image that is then uploaded, and exporting a file that another
 * device imports. Several tests answer the activity's started intents by hand with receiveResult,
 * in place of the picker, cropper and file chooser apps. The export and import test relies on the
 * response cache: the exported file holds answers keyed by request members, and after the import
 * the app serves the friend list from it with no server reachable.
 */
package com.telratix.zixuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Random;

// Jobs 8 to 12 from the friend list's menu: points, share code, my image, export, import
public class MenuJobsTest extends AppTestBase {

	FriendListActivity friendList() {
		FriendListActivity activity = Robolectric.buildActivity(FriendListActivity.class).setup().get();
		// The adapter is set once the friend list answer arrives, so the menus are ready when this
		// returns.
		await(() -> ((ListView) activity.findViewById(R.id.friend_listview)).getAdapter() != null);
		return activity;
	}

	@Test
	public void pointsShowTheLogOfFeedback() throws Exception {
		newAccount("张三");
		// Two feedback items are sent, which the test expects to earn 2 points in a single log
		// entry.
		request("\"request\":\"feedback\",\"personid\":1,\"fbtype\":0,\"feedback\":[{\"cid\":100,\"score\":8},{\"cid\":101,\"score\":6}]");
		FriendListActivity activity = friendList();
		clickMenu(activity, "titlePopup", activity.getString(R.string.querypoint));
		PointLogActivity points = Robolectric.buildActivity(PointLogActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		TextView now = points.findViewById(R.id.pointnow);
		await(() -> now.getText().length() > 0);
		assertEquals("2", now.getText().toString());
		ListView log = points.findViewById(R.id.pointlog);
		assertEquals(1, log.getAdapter().getCount());
		TextView change = log.getAdapter().getView(0, null, log).findViewById(R.id.pointlog_points);
		assertEquals("+2", change.getText().toString());
	}

	@Test
	public void shareCodeShowsItsQrAndIsRegistered() throws Exception {
		newAccount("张三");
		FriendListActivity activity = friendList();
		clickMenu(activity, "titlePopup", activity.getString(R.string.gencode));
		GenCodeActivity gen = Robolectric.buildActivity(GenCodeActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		// made and madeEnd bracket the click in milliseconds for the check below.
		long made = System.currentTimeMillis();
		gen.findViewById(R.id.btngencode).performClick();
		long madeEnd = System.currentTimeMillis();
		Bitmap qr = ((BitmapDrawable) ((ImageView) gen.findViewById(R.id.qrcode)).getDrawable()).getBitmap();
		boolean black = false, white = false;
		// Sampling every third pixel is enough to find both colours in a QR image.
		for (int x = 0; x < qr.getWidth(); x += 3)
			for (int y = 0; y < qr.getHeight(); y += 3) {
				black |= qr.getPixel(x, y) == Color.BLACK;
				white |= qr.getPixel(x, y) == Color.WHITE;
			}
		assertTrue(black && white);
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		// ZXing decodes the bitmap from its ARGB pixels, so the test reads the code as a scanner
		// would.
		String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
		// The code is the uid, a colon and eight lowercase hex digits.
		assertTrue(code, code.matches(ZixuanApplication.uid + ":[0-9a-f]{8}"));
		// Every millisecond of the click window is tried, and none may give the code's hex part as
		// the first eight hex digits of the md5 of that time.
		for (long t = made; t <= madeEnd; t++) // not to be guessed from the time it was made
			assertFalse(code.endsWith(":" + ZixuanApplication.md5(String.valueOf(t)).substring(0, 8)));
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		// The toast comes only once the server's answer is handled, hence the wait.
		assertEquals(gen.getString(R.string.coderegistered), ShadowToast.getTextOfLatestToast());
	}

	// picks an image, crops it, and answers the crop with a file of that many bytes
	String setImage(int bytes) throws Exception {
		FriendListActivity activity = friendList();
		clickMenu(activity, "titlePopup", activity.getString(R.string.setimage));
		Intent pick = shadowOf(activity).getNextStartedActivity();
		// The pick result hands back a media URI, which the app then passes on to the cropper.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals("content://media/external/images/media/7", crop.getData().toString());
		Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The app reads the crop from the file named by the URI's last segment, so the test writes
		// its bytes there below.
		assertEquals("content://com.telratix.zixuan.FileProvider/files/tmpimg13.png", out.toString()); // a crop app can write there
		byte[] image = new byte[bytes];
		// Seeding the random bytes with the size makes the image the same on every run.
		new Random(bytes).nextBytes(image);
		try (FileOutputStream fos = new FileOutputStream(new File(context.getFilesDir(), out.getLastPathSegment()))) {
			fos.write(image);
		}
		shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent());
		// The expected upload is the plain Base64 of the bytes written.
		return Base64.getEncoder().encodeToString(image);
	}

	@Test
	public void croppedImageIsUploadedInBase64() throws Exception {
		String[] body = new String[1];
		// Every request gets the same answer, a friend list with no people, so the app keeps
		// working while the test reads what it sent.
		HttpServer server = serverAnswering("{\"result\":0,\"friendlist\":[]}", body);
		try {
			String expected = setImage(1000);
			// body[0] holds only the latest request, so the wait checks that it is the setimage
			// one.
			await(() -> body[0] != null && body[0].contains("setimage"));
			assertEquals(expected, new JSONObject(body[0]).getString("image"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void tooLargeImageIsRefused() throws Exception {
		setImage(100000);
		// No wait is needed: the refusal toast is shown straight from the crop result.
		assertEquals(context.getString(R.string.imgtoocomplex), ShadowToast.getTextOfLatestToast());
	}

	// exports the account, returns the shared file
	File export(FriendListActivity activity) throws Exception {
		clickMenu(activity, "titlePopup", activity.getString(R.string.export));
		// Export finishes in the background, so the wait is for the share chooser to be started.
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
		// The test expects the export at birthdata.png in the files directory, behind a
		// FileProvider URI.
		assertEquals("content://com.telratix.zixuan.FileProvider/files/birthdata.png", uri.toString());
		return new File(activity.getFilesDir(), "birthdata.png");
	}

	static void importFile(FriendListActivity activity, File file) throws Exception {
		clickMenu(activity, "titlePopup", activity.getString(R.string.daoru));
		// The import asks for confirmation before opening the file chooser.
		PeopleTest.confirm();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The chosen file comes back as a file URI, as a chooser would return it.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	@Test
	public void exportedFileImportedMakesTheGuestListShowItsPeople() throws Exception {
		newAccount("钱九");
		File exported = export(friendList());
		// The export has the cache's shape, with request members as keys and answers as values, so
		// a friendlist key must be present.
		assertTrue(new JSONObject(new String(Files.readAllBytes(exported.toPath()), "UTF-8")).has("\"request\":\"friendlist\""));

		// Guest values for uid and pwdmd5, as on a fresh install.
		ZixuanApplication.uid = 0; // a guest on another device
		ZixuanApplication.pwdmd5 = "";
		FriendListActivity guest = friendList();
		importFile(guest, exported);
		assertEquals(guest.getString(R.string.importsuccess), ShadowToast.getTextOfLatestToast());
		// A successful import shows a toast and finishes the activity.
		assertTrue(guest.isFinishing());

		// Requests to this address fail, so the friend list can only come from the imported cache,
		// and since the key holds just the request member, the guest's request finds it.
		prefs().edit().putString("server", "http://127.0.0.1:9/zwserv").commit(); // answers come from the cache
		FriendListActivity next = friendList();
		ListView list = next.findViewById(R.id.friend_listview);
		assertEquals("钱九", FriendListActivityTest.rowText(list, 0, R.id.list_item_name));
	}

	@Test
	public void tooLongImportIsRefused() throws Exception {
		File big = new File(context.getFilesDir(), "big.txt");
		// The test expects 70000 bytes to exceed what the import accepts, so it shows
		// importtoolong.
		Files.write(big.toPath(), new byte[70000]);
		FriendListActivity activity = friendList();
		importFile(activity, big);
		assertEquals(activity.getString(R.string.importtoolong), ShadowToast.getTextOfLatestToast());
	}
}

/*
 * Drives FriendListActivity as a user would: the friend list loaded from the server with its
 * category filter, the error toast when no server answers, the agreement dialog shown when no
 * consent is stored, the help page and the confirmation before exit. Tests that need the dialog
 * clear the "my_pref" preferences the base class filled in.
 */
package com.telratix.zixuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// Jobs 1, 2, 3, 13: the friend list, the agreement, the category filter, help pages and exit
public class FriendListActivityTest extends AppTestBase {

	static String rowText(ListView list, int position, int id) {
		// Builds a new row view for the position and reads one TextView in it by id.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void startShowsTheAccountsFriendsFromTheServer() throws Exception {
		newAccount("张三");
		// The second person goes in category 1, so it stays out of the first view and shows only
		// after the filter changes.
		request("\"request\":\"addperson\"," + personJson("李四", 1));
		FriendListActivity activity = Robolectric.buildActivity(FriendListActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.friend_listview);
		await(() -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount()); // category 0 only
		assertEquals("张三", rowText(list, 0, R.id.list_item_name));
		// The info line begins with the palace summary, two spaces, then the birth date in
		// brackets.
		assertTrue(rowText(list, 0, R.id.list_item_info).startsWith("命无正曜  (1980-05-12)"));

		// titlePopupR0 is the category menu; choosing cat1 also rewrites the title.
		clickMenu(activity, "titlePopupR0", activity.getString(R.string.cat1));
		assertEquals("朋友列表---家人", ((TextView) activity.findViewById(R.id.title_center)).getText().toString());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("李四", rowText(list, 0, R.id.list_item_name));
	}

	@Test
	public void noServerShowsCommerror() {
		// The test expects no server on this port, so the request fails and a null answer reaches
		// the handler.
		prefs().edit().putString("server", "http://127.0.0.1:9/zwserv").commit();
		FriendListActivity activity = Robolectric.buildActivity(FriendListActivity.class).setup().get();
		// The toast appears only after the failed request returns from its background thread.
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.commerror), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void agreementDialogStoresConsentAndLinksOpenPages() {
		context.getSharedPreferences("my_pref", 0).edit().clear().commit();
		FriendListActivity activity = Robolectric.buildActivity(FriendListActivity.class).setup().get();
		AgreementDialog dialog = (AgreementDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		Spanned content = (Spanned) ((TextView) dialog.findViewById(R.id.tv_dialog_content)).getText();
		// The agreement text holds two links; the second opens the privacy page.
		ClickableSpan[] links = content.getSpans(0, content.length(), ClickableSpan.class);
		assertEquals(2, links.length);
		links[1].onClick(dialog.findViewById(R.id.tv_dialog_content));
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), page.getComponent().getClassName());
		// HelpActivity takes the page to show from the "url" extra.
		assertEquals("file:///android_asset/Privacy.html", page.getStringExtra("url"));

		dialog.findViewById(R.id.tv_dialog_ok).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(context.getSharedPreferences("my_pref", 0).getBoolean("agreed", false));
		// Accepting keeps the activity open.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void refusingTheAgreementClosesTheApp() {
		context.getSharedPreferences("my_pref", 0).edit().clear().commit();
		FriendListActivity activity = Robolectric.buildActivity(FriendListActivity.class).setup().get();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_no).performClick();
		assertTrue(activity.isFinishing());
		// Refusing finishes the activity and leaves "agreed" unset.
		assertFalse(context.getSharedPreferences("my_pref", 0).getBoolean("agreed", false));
	}

	@Test
	public void helpMenuOpensTheHelpPage() throws Exception {
		FriendListActivity activity = Robolectric.buildActivity(FriendListActivity.class).setup().get();
		clickMenu(activity, "titlePopup", activity.getString(R.string.helpsupport));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
		// The help page's title and the asset its WebView loaded are checked together.
		assertEquals("帮助与支持", ((TextView) help.findViewById(R.id.title_center)).getText().toString());
		assertEquals("file:///android_asset/help.html", shadowOf((android.webkit.WebView) help.findViewById(R.id.webviewhelp)).getLastLoadedUrl());
	}

	@Test
	public void backAsksBeforeExit() {
		FriendListActivity activity = Robolectric.buildActivity(FriendListActivity.class).setup().get();
		// Back only opens a confirmation dialog; the activity keeps running until the positive
		// button is pressed.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertFalse(activity.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The looper is idled before the check so that work posted by the click has run.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}

/*
 * Drives the person forms end to end under Robolectric: menu items on the friend list or chart
 * open AddPersonActivity, the test fills and submits it, then checks toasts, the activity result,
 * stored preferences and a freshly requested friend list. The static helpers chain these steps: a
 * menu click queues an intent, openForm builds the form from that intent, and confirm presses the
 * positive button of the newest dialog. Tests that work on an existing person start from
 * newAccount and the chart that openChart returns.
 */
package com.telratix.zixuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.sun.net.httpserver.HttpServer;
import com.telratix.zixuan.model.Center;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// Jobs 4 and 7: add person, register, edit, delete
public class PeopleTest extends AppTestBase {

	/**
	 * Replaces the whole text of the EditText with the given id, so earlier or prefilled content
	 * is dropped.
	 */
	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Asks the server afresh on each call, so the result reflects the latest add, edit or delete
	 * rather than a list kept by an activity.
	 */
	static JSONArray friends() throws Exception {
		return request("\"request\":\"friendlist\"").getJSONArray("friendlist");
	}

	/**
	 * getNextStartedActivity removes the intent from the queue, so each call consumes the most
	 * recent pending start made by the given activity.
	 */
	static AddPersonActivity openForm(Activity from) {
		return Robolectric.buildActivity(AddPersonActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	/**
	 * Presses the positive button of the most recently shown dialog; the await after it has an
	 * always-true condition, so it waits for nothing beyond what await itself does on each call.
	 */
	static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> true);
	}

	// the form that the chart's menu item opens, after its confirmation
	AddPersonActivity chartMenuForm(int title) throws Exception {
		// The chart menu items act on this account's own person, which is the only row after
		// newAccount.
		newAccount("张三");
		ConclusionActivity chart = openChart();
		clickMenu(chart, "titlePopup", chart.getString(title));
		confirm();
		return openForm(chart);
	}

	@Test
	public void addedPersonAppearsInTheList() throws Exception {
		newAccount("张三");
		FriendListActivity activity = Robolectric.buildActivity(FriendListActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.friend_listview);
		// The list receives its adapter only once loading finishes, and the later count check
		// reads that adapter.
		await(() -> list.getAdapter() != null);
		clickMenu(activity, "titlePopup", activity.getString(R.string.addperson));
		// Peeking leaves the intent queued for openForm, and the saved copy is needed afterwards
		// to deliver the form's result back to the list.
		Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
		AddPersonActivity form = openForm(activity);
		type(form, R.id.register_name, "赵六");
		form.findViewById(R.id.radioml).performClick();
		Spinner province = form.findViewById(R.id.spinnerprovince);
		province.setSelection(18); // 广东
		// Lets the province selection's listener refill the city spinner and the field checked
		// below.
		await(() -> true);
		assertEquals("广州", ((Spinner) form.findViewById(R.id.spinnercity)).getSelectedItem());
		assertEquals("113.27", ((EditText) form.findViewById(R.id.longlitude)).getText().toString());
		form.findViewById(R.id.btnSubmit).performClick();
		await(form::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

		// The form's result is handed back to the list by hand; the list then reloads, and the new
		// person becomes the second row after the account holder.
		shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
		await(() -> list.getAdapter().getCount() == 2);
		assertEquals("赵六", FriendListActivityTest.rowText(list, 1, R.id.list_item_name));
	}

	@Test
	public void formChecksNameEmailAndPasswords() {
		// Submit checks fields in order, name, then email, then matching passwords, and shows a
		// toast only for the first failing check.
		Intent intent = new Intent(context, AddPersonActivity.class).putExtra("action", "register");
		AddPersonActivity form = Robolectric.buildActivity(AddPersonActivity.class, intent).setup().get();
		form.findViewById(R.id.btnSubmit).performClick();
		assertEquals(form.getString(R.string.plsinputname), ShadowToast.getTextOfLatestToast());
		type(form, R.id.register_name, "孙七");
		form.findViewById(R.id.btnSubmit).performClick();
		assertEquals(form.getString(R.string.plsinputemail), ShadowToast.getTextOfLatestToast());
		type(form, R.id.email, "s@q.c");
		type(form, R.id.registerpwd, "abc");
		type(form, R.id.repeatpwd, "abd");
		form.findViewById(R.id.btnSubmit).performClick();
		assertEquals(form.getString(R.string.pwddiffer), ShadowToast.getTextOfLatestToast());
		// Every check failed, so nothing was sent and the form stays open.
		assertFalse(form.isFinishing());
	}

	@Test
	public void registeringStoresTheAccountForTheNextStart() throws Exception {
		FriendListActivity activity = Robolectric.buildActivity(FriendListActivity.class).setup().get();
		clickMenu(activity, "titlePopup", activity.getString(R.string.tRegister));
		AddPersonActivity form = openForm(activity);
		type(form, R.id.register_name, "周八");
		type(form, R.id.email, "z@b.c");
		type(form, R.id.registerpwd, "pw1");
		type(form, R.id.repeatpwd, "pw1");
		form.findViewById(R.id.btnSubmit).performClick();
		// The default of 0 stands for no uid stored yet, so waiting for 1000 or more waits for the
		// registration answer to be saved.
		await(() -> prefs().getInt("uid", 0) >= 1000);
		assertEquals(ZixuanApplication.md5("pw1"), prefs().getString("pwdmd5", ""));
		confirm();
		assertTrue(form.isFinishing());

		// Clearing the static uid forces onCreate to load it from the preferences, as a fresh
		// process start would.
		ZixuanApplication.uid = 0;
		((ZixuanApplication) context).onCreate(); // the next start
		assertEquals(prefs().getInt("uid", 0), ZixuanApplication.uid);
		assertEquals("周八", friends().getJSONObject(0).getString("name"));

		// Storing the hash of a different password makes the saved credentials wrong, so the list
		// activity gives up and closes with the pwdproblem toast.
		prefs().edit().putString("pwdmd5", ZixuanApplication.md5("pw2")).commit();
		((ZixuanApplication) context).onCreate();
		FriendListActivity again = Robolectric.buildActivity(FriendListActivity.class).setup().get();
		await(again::isFinishing);
		assertEquals(again.getString(R.string.pwdproblem), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refusedOrMalformedAnswerToTheFormIsReported() throws Exception {
		newAccount("张三");
		ZixuanApplication.pwdmd5 = ZixuanApplication.md5("stale"); // the server refuses the account: result 1
		Intent add = new Intent(context, AddPersonActivity.class).putExtra("action", "addperson");
		AddPersonActivity form = Robolectric.buildActivity(AddPersonActivity.class, add).setup().get();
		type(form, R.id.register_name, "赵六");
		form.findViewById(R.id.btnSubmit).performClick();
		// Submission is asynchronous, so the test waits for the toast before comparing.
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(form.getString(R.string.commerror2), ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());

		// Only the second form talks to this server; the first one used the configured server.
		HttpServer server = serverAnswering("{}", new String[1]); // answers without a result
		try {
			Intent register = new Intent(context, AddPersonActivity.class).putExtra("action", "register");
			AddPersonActivity regForm = Robolectric.buildActivity(AddPersonActivity.class, register).setup().get();
			type(regForm, R.id.register_name, "周八");
			type(regForm, R.id.email, "z@b.c");
			type(regForm, R.id.registerpwd, "pw1");
			type(regForm, R.id.repeatpwd, "pw1");
			// Without the reset, the commerror2 toast from the first form would satisfy the await
			// and the check at once.
			ShadowToast.reset();
			regForm.findViewById(R.id.btnSubmit).performClick();
			await(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(form.getString(R.string.commerror2), ShadowToast.getTextOfLatestToast());
		} finally {
			// Stopping the server with no delay frees it before later tests run.
			server.stop(0);
		}
	}

	@Test
	public void editingRefillsTheFormAndReplacesThePerson() throws Exception {
		AddPersonActivity form = chartMenuForm(R.string.editperson);
		assertEquals("张三", ((EditText) form.findViewById(R.id.register_name)).getText().toString());
		assertTrue(((ToggleButton) form.findViewById(R.id.toggleBtnGender)).isChecked());
		DatePicker date = form.findViewById(R.id.datepicker);
		TimePicker time = form.findViewById(R.id.timepicker);
		// DatePicker.getMonth is zero-based and is joined into the string as returned.
		assertEquals("1980-4-12 14:30", date.getYear() + "-" + date.getMonth() + "-" + date.getDayOfMonth() + " " + time.getCurrentHour() + ":" + time.getCurrentMinute());
		type(form, R.id.register_name, "张三丰");
		// Month 0 is January, which is why the chart below shows 1月.
		date.updateDate(1993, 0, 9);
		form.findViewById(R.id.btnSubmit).performClick();
		await(form::isFinishing);
		// Editing replaces the person in place rather than adding one.
		assertEquals(1, friends().length());
		assertEquals("张三丰", friends().getJSONObject(0).getString("name"));
		// the chart that a tap on the row opens is the edited one, not the answer cached before the edit
		assertEquals("陽曆 1993年1月9日14時30分", ((Center) field(field(openChart(), "starView"), "center")).getSolar());
	}

	@Test
	public void duplicatingAddsACopy() throws Exception {
		// The duplicate form comes prefilled with the account's person, so submitting it unchanged
		// adds a second row with the same name.
		AddPersonActivity form = chartMenuForm(R.string.duplicateperson);
		form.findViewById(R.id.btnSubmit).performClick();
		await(form::isFinishing);
		assertEquals(2, friends().length());
		assertEquals("张三", friends().getJSONObject(1).getString("name"));
	}

	@Test
	public void ziZhanIsPrefilledWithNow() throws Exception {
		FriendListActivity activity = Robolectric.buildActivity(FriendListActivity.class).setup().get();
		clickMenu(activity, "titlePopup", activity.getString(R.string.tZiZhan));
		AddPersonActivity form = openForm(activity);
		assertEquals("子占", ((EditText) form.findViewById(R.id.register_name)).getText().toString());
		DatePicker date = form.findViewById(R.id.datepicker);
		java.util.Calendar now = java.util.Calendar.getInstance();
		// getMonth is zero-based, so one is added before formatting with two digits to match the
		// %tm output.
		assertEquals(String.format("%tY-%<tm-%<td", now), String.format("%d-%02d-%02d", date.getYear(), date.getMonth() + 1, date.getDayOfMonth()));
	}

	@Test
	public void deletingRemovesThePerson() throws Exception {
		newAccount("张三");
		ConclusionActivity chart = openChart();
		clickMenu(chart, "titlePopup", chart.getString(R.string.deleteperson));
		confirm();
		// Deleting closes the chart, and the friend list afterwards is empty.
		await(chart::isFinishing);
		assertEquals(chart.getString(R.string.persondeleted), ShadowToast.getTextOfLatestToast());
		assertEquals(0, friends().length());
	}
}

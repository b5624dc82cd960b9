package com.telratix.zixuan;

import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

// The start example (not part of the test run): Robolectric hosts the app, whose "server" setting points at
// the stand-in, starts the launcher activity and prints what the friend list shows.
// Run: stubs/with-server.sh mvn -q test -Dtest=StartExample
public class StartExample extends AppTestBase {

	@Test
	public void start() throws Exception {
		// the guest adds a person first, so that the list has a row to show
		request("\"request\":\"addperson\"," + personJson("张三", 0));
		FriendListActivity activity = Robolectric.buildActivity(FriendListActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.friend_listview);
		// The adapter is null until it is set, so rows are read only after await sees it.
		await(() -> list.getAdapter() != null);
		System.out.println(activity.getString(R.string.tFriendList) + ":");
		// Info text is trimmed before printing. Name and info share one line per row.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			System.out.println("  " + FriendListActivityTest.rowText(list, i, R.id.list_item_name) + "  "
					+ FriendListActivityTest.rowText(list, i, R.id.list_item_info).trim());
	}
}

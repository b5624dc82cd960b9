/*
 * Checks the chart pages of ConclusionActivity for the account person that personJson describes,
 * and the lunar conversion C2Nongli performs. The chart view lays out its boxes only when drawn,
 * so draw renders into an off-screen bitmap before any touch. The spinner test walks the cascade
 * of decade, year, month, day and hour selections, where each choice fills the next spinner. The
 * long-press test follows the share chooser down to the FileProvider file, and the last test
 * compares conversions with fixed expected text.
 */
package com.telratix.zixuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.telratix.zixuan.model.Center;
import com.telratix.zixuan.utils.C2Nongli;
import com.telratix.zixuan.utils.CNongliDate;
import com.telratix.zixuan.utils.CSpinnerItem;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

// Job 5: the chart pages of ConclusionActivity, and C2Nongli under them
public class ChartTest extends AppTestBase {

	static void draw(ZiWeiChartView view) {
		// createBitmap throws for a zero width or height, so the view must already be laid out by
		// the activity's setup.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	// a finger on the drawn chart (the view lays out its boxes when drawn)
	static void touch(ZiWeiChartView view, float x, float y) {
		draw(view);
		long t = SystemClock.uptimeMillis();
		// Only ACTION_DOWN is sent; the assertions show the view acts on the down event alone.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	@Test
	public void chartArrivesWithMingPalaceAndCentre() throws Exception {
		newAccount("张三");
		ConclusionActivity activity = openChart();
		ZiWeiChartView chart = (ZiWeiChartView) field(activity, "starView");
		assertEquals(9, chart.iCurMingPos); // 命宫在酉
		Center center = (Center) field(chart, "center");
		assertEquals("姓名：张三 男", center.getUsername());
		assertEquals("陽曆 1980年5月12日14時30分", center.getSolar());
		assertEquals("陰曆 庚申年三月廿八日未時", center.getLunar());
		assertEquals("命主文曲 身主天梁 子斗巳", center.getTitle1());
		assertEquals("水二局", center.getTitle2());
		assertEquals(1980, chart.iBirthYear);
	}

	@Test
	public void tappingAPalaceShowsItsStarsAndExplanation() throws Exception {
		newAccount("张三");
		ConclusionActivity activity = openChart();
		ZiWeiChartView chart = (ZiWeiChartView) field(activity, "starView");
		// Six dp of margin surround a 4 by 4 grid of boxes; at width 480 and density 1, bw = (480
		// - 12) / 4 = 117, so x = 6 + 58.5 = 64.5 is the centre of column 0.
		float margin = 6 * chart.getResources().getDisplayMetrics().density;
		float bw = (chart.getWidth() - 2 * margin) / 4, bh = (chart.getHeight() - 2 * margin) / 4;
		touch(chart, margin + bw / 2, margin + 2.5f * bh); // 卯宫 (column 0, row 2): 紫微 贪狼 文昌 天姚
		Button[] stars = (Button[]) field(activity, "btnStars");
		// btnStars lists the tapped palace's stars in order, and the explanation starts with the
		// first star's text.
		assertEquals("紫微", stars[0].getText().toString());
		assertEquals("天姚", stars[3].getText().toString());
		TextView explanation = activity.findViewById(R.id.bottom_textview);
		assertTrue(explanation.getText().toString().startsWith("帝星"));
		// Clicking another star button swaps the explanation to that star's text.
		stars[2].performClick();
		assertTrue(explanation.getText().toString().startsWith("科甲之星"));
	}

	static void select(Spinner spinner, String value) {
		for (int i = 0; i < spinner.getCount(); i++)
			if (((CSpinnerItem) spinner.getItemAtPosition(i)).GetValue().equals(value)) {
				// The pending selection callback runs in the one looper pass that follows, so the
				// next spinner is filled before select returns.
				spinner.setSelection(i);
				await(() -> true);
				return;
			}
		throw new AssertionError("no item " + value);
	}

	static String items(Spinner spinner) {
		StringBuilder sb = new StringBuilder();
		// Position 0 is skipped, so the returned text leaves out the first item; the day count
		// below subtracts one for the same reason.
		for (int i = 1; i < spinner.getCount(); i++)
			sb.append(((CSpinnerItem) spinner.getItemAtPosition(i)).GetValue()).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void choosingEachLevelFillsTheNextSpinner() throws Exception {
		newAccount("张三");
		ConclusionActivity activity = openChart();
		Spinner[] spin = (Spinner[]) field(activity, "spinYmdSel");
		// Eleven decade ranges, each ten years wide, stepping by ten from the first.
		assertEquals("2-11 12-21 22-31 32-41 42-51 52-61 62-71 72-81 82-91 92-101 102-111", items(spin[0]));
		select(spin[0], "42-51");
		assertEquals("2021 2022 2023 2024 2025 2026 2027 2028 2029 2030 2031", items(spin[1]));
		select(spin[1], "2023");
		assertEquals("正月 二月 闰二月 四月 五月 六月 七月 八月 九月 十月 冬月 腊月", items(spin[2]));
		select(spin[2], "正月");
		// The chosen month has 29 days, counted without the first item.
		assertEquals(29, spin[3].getCount() - 1);
		assertTrue(items(spin[3]).startsWith("0122 0123 "));
		assertTrue(items(spin[3]).endsWith(" 0219"));
		select(spin[3], "0122");
		assertTrue(items(spin[4]).startsWith("丙子时 丁丑时 ")); // 2023-01-22 庚辰日
		// ymdselinc moves the day selection one forward, from 0122 to 0123, and the hour spinner
		// follows the new day.
		activity.findViewById(R.id.ymdselinc).performClick();
		await(() -> true);
		assertEquals("0123", ((CSpinnerItem) spin[3].getSelectedItem()).GetValue());
		select(spin[4], "戊子时"); // 0123 辛巳日
		// Drawing ymdStarView after the hour pick checks that the lowest level renders without
		// error.
		draw((ZiWeiChartView) field(activity, "ymdStarView")); // the 流时 level draws
	}

	@Test
	public void longPressOnTheTimeChartSharesAScreenshot() throws Exception {
		newAccount("张三");
		ConclusionActivity activity = openChart();
		ZiWeiChartView chart = (ZiWeiChartView) field(activity, "ymdStarView");
		touch(chart, chart.getWidth() / 2f, chart.getHeight() / 2f);
		// A tap on the chart's centre hits no palace, leaving the selection at -1.
		assertEquals(-1, chart.iCurPalSel);
		java.io.File cond = new java.io.File(activity.getFilesDir(), "cond.json"); // the app's other files stay
		java.nio.file.Files.write(cond.toPath(), "{\"conditions\":[]}".getBytes("UTF-8"));
		// The long press starts a chooser whose EXTRA_INTENT is the ACTION_SEND carrying the
		// screenshot.
		chart.performLongClick();
		Intent chooser = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		android.net.Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(uri.toString().startsWith("content://com.telratix.zixuan.FileProvider/"));
		// The shared file is found by the URI's last path segment in the files directory and must
		// not be empty.
		assertTrue(new java.io.File(activity.getFilesDir(), uri.getLastPathSegment()).length() > 0);
		assertTrue(cond.exists());
	}

	static CNongliDate nongli(int y, int m, int d) {
		CNongliDate nl = new CNongliDate();
		C2Nongli.getnongli(y, m, d, nl);
		return nl;
	}

	static String text(CNongliDate nl) {
		// RunYue 1 marks a leap month, shown as 闰 before the month number; gzNian and gzRi are the
		// stem-branch names of the year and of the day.
		return nl.Nian + "-" + (nl.RunYue == 1 ? "闰" : "") + nl.Yue + "-" + nl.Ri + " " + nl.gzNian + " " + nl.gzRi;
	}

	@Test
	public void c2NongliConvertsKnownDates() {
		assertEquals("1900-1-1 庚子 甲辰", text(nongli(1900, 1, 31)));
		assertEquals("1999-11-25 己卯 戊午", text(nongli(2000, 1, 1)));
		assertEquals("2023-闰2-1 癸卯 己卯", text(nongli(2023, 3, 22)));
		assertEquals("2023-闰2-15 癸卯 癸巳", text(nongli(2023, 4, 5)));
		// This line and the next fall on either side of a lunar new year, so both the month and
		// the year roll over between them.
		assertEquals("2023-12-30 癸卯 癸卯", text(nongli(2024, 2, 9)));
		assertEquals("2024-1-1 甲辰 甲辰", text(nongli(2024, 2, 10)));
		assertEquals("2099-11-20 己未 壬寅", text(nongli(2099, 12, 31)));
		CNongliDate nl = nongli(2024, 2, 10);
		// Stem and branch indexes count from 甲 and from 子, so 甲辰 gives 0 and 4.
		assertEquals(0, nl.NianGan);
		assertEquals(4, nl.NianZhi);
	}
}

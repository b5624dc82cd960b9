/*
 * Exercises the rating pages of ConclusionActivity against the server. Each row is rated through
 * its RatingBar listener, buttons unlock in order, and submissions are checked by reading the
 * account's points back with getpoint. The last test feeds GsonTools a hand-written answer to show
 * how entries that carry only keywords merge into one row.
 */
package com.telratix.zixuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.telratix.zixuan.model.ConclusionXLModel;
import com.telratix.zixuan.utils.GsonTools;

import org.junit.Test;

import java.util.List;

// Job 6: conclusions to rate, feedback for points, the 大限/流年 analysis and its 说明
public class ConclusionsTest extends AppTestBase {

	static TextView row(ListView list, int position) {
		// The adapter builds a fresh row view each time, so the text read is what the adapter
		// currently holds.
		return list.getAdapter().getView(position, null, list).findViewById(R.id.conclusion);
	}

	// rates a row as the user does on its RatingBar
	static void rate(ListView list, int position) {
		RatingBar rb = list.getAdapter().getView(position, null, list).findViewById(R.id.rating);
		// The listener is called directly with 4 stars and fromUser true, the same values a touch
		// would send.
		rb.getOnRatingBarChangeListener().onRatingChanged(rb, 4f, true);
	}

	static int points() throws Exception {
		return Integer.parseInt(request("\"request\":\"getpoint\"").getString("pointsnow"));
	}

	@Test
	public void ratingEveryPalaceEnablesSubmitAndEarnsPoints() throws Exception {
		newAccount("张三");
		ConclusionActivity activity = openChart();
		ListView list = activity.findViewById(R.id.conclusions_listview);
		assertEquals("命宫无正曜，借对宫星曜论", row(list, 0).getText().toString());
		// The next palace button stays disabled until the current palace's rows are rated.
		assertFalse(activity.btnPal[1].isEnabled());
		int rated = 0;
		for (int i = 0; i < 12; i++) {
			assertTrue("palace " + i, activity.btnPal[i].isEnabled());
			// Submit stays disabled until all 12 palaces are rated.
			assertFalse(activity.btnSubmit.isEnabled());
			activity.btnPal[i].performClick();
			assertEquals(activity.cncresl.getConclusionall().get(i).getConclusions().size(), list.getAdapter().getCount());
			for (int k = 0; k < list.getAdapter().getCount(); k++, rated++)
				rate(list, k);
		}
		assertTrue(activity.btnSubmit.isEnabled());
		activity.btnSubmit.performClick();
		PeopleTest.confirm();
		// One point per rated row is expected, so the total equals the rows rated across all
		// palaces.
		int expected = rated;
		await(() -> {
			try {
				return points() == expected;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// After the submission succeeds the button is disabled again.
		assertFalse(activity.btnSubmit.isEnabled());
	}

	@Test
	public void decadeAndYearAnalysisWithKeywordsAndItsHelp() throws Exception {
		newAccount("张三");
		ConclusionActivity activity = openChart();
		((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(3); // 大限流年分析
		await(() -> true);
		ListView list = activity.findViewById(R.id.conclusionxl_listview);
		assertEquals("2-11岁 乙酉大限", row(list, 0).getText().toString());
		// One leading tab marks a conclusion row and two tabs mark its keyword row, below the
		// header at row 0.
		assertEquals("\t大限天机化禄入交友，人际顺遂，有所得", row(list, 1).getText().toString());
		assertEquals("\t\t关键词:人际禄", row(list, 2).getText().toString());
		assertFalse(activity.btnXL[1].isEnabled());
		rate(list, 1);
		assertTrue(activity.btnXL[1].isEnabled());
		activity.btnXL[1].performClick();
		// After btnXL[1] the list starts with a year header: four digits, 年 and a stem-branch
		// pair.
		assertTrue(row(list, 0).getText().toString().matches("\\d{4}年 [甲乙丙丁戊己庚辛壬癸][子丑寅卯辰巳午未申酉戌亥]"));
		assertFalse(activity.btnSubmitXL.isEnabled());
		rate(list, 1);
		assertTrue(activity.btnSubmitXL.isEnabled());
		activity.btnSubmitXL.performClick();
		PeopleTest.confirm();
		await(() -> {
			try {
				// Two points, one for the row rated on the decade page and one for the row on the
				// year page.
				return points() == 2;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});

		activity.btnExp.performClick();
		Intent help = shadowOf(activity).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
	}

	@Test
	public void keywordsOfAGroupMakeOneRowBesideItsTextRows() {
		String answer = "{\"DYConcAll\":[{\"Seq\":\"2-11岁\",\"conclusions\":[{\"conclusions\":["
				+ "{\"cid\":\"1\",\"ctext\":\"\",\"keyword\":\"人际\"},{\"cid\":\"2\",\"ctext\":\"大限化禄\",\"keyword\":\"\"},"
				+ "{\"cid\":\"3\",\"ctext\":\"\",\"keyword\":\"事业\"}]}]}]}";
		List<ConclusionXLModel> rows = GsonTools.getConclusionXL(answer, "DYConcAll", context).getConclusions();
		// cid 1 and 3 carry only keywords and cid 2 only text, so the output has the text row at 1
		// and a single merged keyword row at 2.
		assertEquals(3, rows.size());
		assertEquals("大限化禄", rows.get(1).ctext);
		assertEquals("关键词:人际, 事业", rows.get(2).ctext);
		// Keywords and their cids are each joined with ", " in entry order.
		assertEquals("1, 3", rows.get(2).cid);
	}
}

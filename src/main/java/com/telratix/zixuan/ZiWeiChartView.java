/*
 * A custom View that draws a twelve-palace chart on a 4x4 grid and can layer time-period overlays
 * on top of it. The outer boxes are indexed 0 to 11 in deltaX/deltaY order, and the middle 2x2
 * cells form one text panel. Callers supply data through setCenter, setSihuaString and setModels;
 * setModels turns the sihua table into iSiHuaTo. The overlay levels are driven by pairing
 * getSpinnerItems(n), which builds the choices and records state such as iDYYearFrom, with
 * setYmdSel(n), which stores the chosen palace, stem and branch in the iYmd arrays. onDraw paints
 * the grid, each box's stars and labels, the center text and the dashed links for the selected
 * box, then calls DrawYmd for the overlays. Lunar month data is read from a JSON asset in the
 * constructor and parsed into two maps that the month and day levels use.
 */
package com.telratix.zixuan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.telratix.zixuan.model.Center;
import com.telratix.zixuan.model.StarModel;
import com.telratix.zixuan.utils.C2Nongli;
import com.telratix.zixuan.utils.CNongliDate;
import com.telratix.zixuan.utils.CSpinnerItem;
import com.telratix.zixuan.utils.MyUIUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZiWeiChartView extends View {

	/**
	 * One StarModel per box, indexed like deltaX/deltaY; setModels reads twelve entries, while the
	 * drawing loops run over models.size().
	 */
	private List<StarModel> models;

	/**
	 * Reused by onDraw for the dashed links and reset before each use.
	 */
	Path path;
	/**
	 * Dashes 2 px on and 2 px off with a phase of 1, shared by every draw.
	 */
	DashPathEffect pathEffect;

	private GestureDetector gestureDetector;

	// 依次是子，丑，寅，卯，辰，巳，午，未，申，酉，戌，亥
	// 的坐标
	private int[] deltaX = { 2, 1, 0, 0, 0, 0, 1, 2, 3, 3, 3, 3 }; // [12]
	/**
	 * Box 0 sits in column 2, row 3, box 5 in the top-left corner and box 11 in the bottom-right,
	 * so the index runs clockwise from the bottom middle.
	 */
	private int[] deltaY = { 3, 3, 3, 2, 1, 0, 0, 0, 0, 1, 2, 3 }; // [12]

	/**
	 * Anchor points in box units on the border of the center panel next to each box. Example: box
	 * 0 maps to (2.5, 3), the middle of its top edge, and corner box 2 maps to (1, 3), the corner
	 * that touches the center.
	 */
	private double[] posdx = { 2.5, 1.5, 1, 1, 1, 1, 1.5, 2.5, 3, 3, 3, 3 }; // [12]
	private double[] posdy = { 3, 3, 3, 2.5, 1.5, 1, 1, 1, 1, 1.5, 2.5, 3 }; // [12]

	/**
	 * Starts at -2 and becomes -1 after a touch outside the twelve boxes; any negative value turns
	 * off the stem colouring and the dashed links in onDraw.
	 */
	public int iCurPalSel = -2; // 选中宫位序号（0~11）

	/**
	 * For the decade, year and day levels the value is i+1, a list position in which the blank
	 * first item is 0.
	 */
	public int[] iSelforToday = { 0, 0, 0, 0, 0 }; // 今天在各级spinner中的对应位置

	private int iZiDouPos = -1;// 紫微星所坐宫位序号(0~11)
	/**
	 * Used for the two-character palace names in DrawYmd. It is set by setModels, by touches while
	 * bDrawYmd is on, and by each level choice in setYmdSel.
	 */
	public int iCurMingPos = -1;// 当前命宫序号(0~11)

	public int iBirthYear = 0;// 出生阳历年
	private int iMale = 0; // 0：女 1：男
	private int iXXPalFrom = 0; // 小限从该宫起
	private int iDYYearFrom = 0; // 所选大限开始的岁数

	private int iCurYear = -1; // 当前正在显示的流年
	/**
	 * When it is 1, getSpinnerItems walks the decade palaces backward from Ming; when it is 0, it
	 * walks forward. Set in setModels.
	 */
	private int iDYNixing = -1; // 大运方向标志
	/**
	 * Indexed by the level number used in iCurYmdLevel. Slot 0 of iYmdMingPos comes from setModels
	 * and slots 1 to 5 from setYmdSel; drawing reads only the slots up to iCurYmdLevel.
	 */
	public int[] iYmdMingPos = { -1, -1, -1, -1, -1, -1 }; // 本命-大限-流年-流月-流日-流时的命宫位置
	private int[] iYmdTianGan = { -1, -1, -1, -1, -1, -1 }; // 本命-大限-流年-流月-流日-流时的天干
	private int[] iYmdDiZhi = { -1, -1, -1, -1, -1, -1 }; // 本命-大限-流年-流月-流日-流时的地支

	public int iCurYmdLevel = 0; // 0本命 1大限 2流年 3流月 4流日 5流时

	/**
	 * While this is false, DrawYmd returns at once and onDraw shows each box's type and years
	 * label instead.
	 */
	public boolean bDrawYmd = false;

	private int mWidth, mHeight;

	private float mBoxWidth, mBoxHeight;
	private int mHeightNum, mWidthNum;
	private int mDestinyNum = 9;

	// 按天干查宫位
	private int iMapChang[] = { 5, 6, 8, 9, 8, 9, 11, 0, 2, 3 };
	/**
	 * These tables are indexed by stem 0 to 9 and give a box index, which DrawYmd compares with
	 * each box. Example: stem 0 maps to box 5 in iMapChang and to box 9 here.
	 */
	private int iMapQu[] = { 9, 8, 6, 5, 6, 5, 3, 2, 0, 11 };
	private int iMapKui[] = { 1, 0, 11, 11, 1, 0, 1, 6, 3, 3 };
	private int iMapYue[] = { 7, 8, 9, 9, 7, 8, 7, 2, 5, 5 };
	/**
	 * DrawYmd also marks the two neighbours of the Lu box, (lu+1)%12 and (lu+11)%12. For stem 0
	 * with Lu in box 2, that marks boxes 3 and 1.
	 */
	private int iMapLu[] = { 2, 3, 5, 6, 5, 6, 8, 9, 11, 0 };
	// 按天干查起始天干
	private int iMapNianQiYue[] = { 2, 4, 6, 8, 0, 2, 4, 6, 8, 0 };
	/**
	 * Base stem looked up by stem; setYmdSel adds the month or hour choice modulo 10. Example:
	 * year stem 1 with month choice 3 gives (4+3)%10 = 7.
	 */
	private int iMapRiQiShi[] = { 0, 2, 4, 6, 8, 0, 2, 4, 6, 8 };
	// 按地支查宫位
	private int iMapMa[] = { 2, 11, 8, 5, 2, 11, 8, 5, 2, 11, 8, 5 };
	private int iMapJiangQian[] = { 0, 9, 6, 3, 0, 9, 6, 3, 0, 9, 6, 3 };
	/**
	 * Indexed by branch 0 to 11 and repeating every four branches. iMapJiangQian gives the box
	 * where the jiangqian names start for the year branch; iMapXiaoXian gives iXXPalFrom for the
	 * branch read in setCenter.
	 */
	private int iMapXiaoXian[] = { 10, 7, 4, 1, 10, 7, 4, 1, 10, 7, 4, 1 };

	/**
	 * Filled by setModels with palace*10 + star position, where the position counts from 1 across
	 * stars1 and then stars2. Example: 32 means box 3, second star column. Entries that never
	 * match stay 0.
	 */
	private int iSiHuaTo[][] = new int[10][4]; // 十干四化所到：宫位*10+星曜序号

	// 色彩变量
	private int iStarColor[] = { 0xff000000, 0xff000000, 0xff000000,
			0xff000000, 0xff000000 };
	/**
	 * Indexed by transformation 0 to 3, the same order as sSihua and as the four star characters
	 * after the stem in each sihua entry. DrawYmd swaps in lighter shades for levels 3 and up and
	 * restores them afterwards.
	 */
	private int iSHColor[] = {
			Color.rgb(0, 0, 255),
			Color.rgb(30, 150, 150),
			Color.rgb(00, 200, 0),
			Color.rgb(255, 0, 0) };
	/**
	 * Each entry is a stem followed by four single-character star names, one per transformation.
	 * setSihuaString replaces entries 4, 6 and 8, and setModels searches each box's star strings
	 * for these characters.
	 */
	private String[] sihua = { "甲廉破武阳", "乙机梁紫阴", "丙同机昌廉", "丁阴同机巨", "戊贪阴阳机",
			"己武贪梁曲", "庚阳武府同", "辛巨阳曲昌", "壬梁紫府武", "癸破巨阴贪" };
	/**
	 * Twelve names indexed by the box's offset from the year branch; onDraw prints the first one
	 * or two characters.
	 */
	private String[] suiqian = { "岁建", "晦气", "丧门", "贯索", "官符", "小耗", "岁破",
			"龙德", "白虎", "天德", "吊客", "病符" };
	private String[] jiangqian = { "将星", "攀鞍", "岁驿", "息神", "华盖", "劫煞", "灾煞",
			"天煞", "指背", "咸池", "月煞", "亡神" };

	/**
	 * Loaded from resources when the instance is created. printvstr looks up a fourth character in
	 * these names to choose its highlight colour.
	 */
	private String sSihua[] = { (String) getResources().getText(R.string.name_lu), // 禄
		(String) getResources().getText(R.string.name_quan),// 权
		(String) getResources().getText(R.string.name_ke),// 科
		(String) getResources().getText(R.string.name_ji)// 忌
	};

	/**
	 * Extra space between center text lines, recomputed in each onDraw from charHeight16.
	 */
	private int mCenterTextDivider;
	// 字体大小
	float isize12;
	/**
	 * The sizes are set on every onDraw from the box width. A size of 0 makes printvstr draw
	 * nothing.
	 */
	float isize16;
	float isize16d; // 博士、将前、岁前等显示用的字号
	/**
	 * DrawYmd and the center line use only the second character of each label.
	 */
	private String sLevelName[] = { (String) getResources().getText(R.string.level_ming),
			(String) getResources().getText(R.string.level_yun),
			(String) getResources().getText(R.string.level_nian),
			(String) getResources().getText(R.string.level_yue),
			(String) getResources().getText(R.string.level_ri),
			(String) getResources().getText(R.string.level_shi) };

	/**
	 * Set by the caller before getSpinnerItems(4) and setYmdSel(4). strCurDay holds a day string
	 * as built by getSpinnerItems level 4, and strCurMonth holds a month name; a three-character
	 * month name marks a leap month.
	 */
	public String strCurDay;
	public String strCurMonth;
	/**
	 * Lunar day minus one, used to pick two characters from name_nongliri in DrawYmd.
	 */
	private int iCurDayNld;
	float charHeight16;
	float charHeight12;

	/**
	 * 宫格内文字的左、上边距
	 */
	int mDestinyMarginBoxLeft, mDestinyMarginBoxTop;
	/**
	 * Given in dp and converted with dip2px at each use.
	 */
	int mCenterMarginLeft = 10, mCenterMarginTop = 40;

	/**
	 * 4个边距，左上右下
	 */
	private int mMarginLeft, mMarginTop, mMarginRight, mMarginBottom;
	/**
	 * 画笔
	 */
	private Paint mOuterPaint, mDestinyPaint;
	private Paint mCenterTextPaint;

	/**
	 * Holds the parsed asset only until initNLData finishes, then it is set to null.
	 */
	private JSONObject mJsonObj;
	/**
	 * Maps a year string to its month names in file order.
	 */
	private Map<String, String[]> mYearMonthMap = new HashMap<String, String[]>();
	/**
	 * Maps year plus month name to "day1,length", where day1 is yyyy-MM-dd; leap-month spans are
	 * merged as described in initNLData.
	 */
	private Map<String, String> mMonthDayMap = new HashMap<String, String>();

	private Context context;

	private Center center;

	public ZiWeiChartView(Context context) {
		this(context, null);
	}

	public ZiWeiChartView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ZiWeiChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		pathEffect = new DashPathEffect(new float[] { 2, 2 }, 1);
		path = new Path();
		this.context = context;
		// init reads and parses the lunar asset synchronously, so constructing the view includes
		// that file read.
		init();
	}

	@Override
	public boolean performClick() {
		// Calls the super implementation, which generates an AccessibilityEvent
		// and calls the onClick() listener on the view, if any
		return super.performClick();
	}

	// 竖排打印最多4个字，返回下一列的左边位置
	private float printvstr(Canvas canvas, int iColor, float iSize,
			float iLeft, float iTop, String sToPrt) {
		// Draws sToPrt top to bottom in one column: characters 1 and 2 in iColor, character 3 in
		// black unless it is "-", and character 4 in white on a box coloured by the sSihua name
		// that contains it. The box keeps the default black paint when no name matches. Returns
		// iLeft plus one character width for non-empty text, so callers can chain columns left to
		// right; a size of 0 draws nothing and returns iLeft unchanged.
		if (iSize == 0)
			return iLeft;

		Paint p1 = new Paint();
		p1.setAntiAlias(true);
		p1.setColor(iColor);
		p1.setTextSize(iSize);
		Paint.FontMetrics fm1 = p1.getFontMetrics();
		// The row step is the font's ascent-to-descent span, truncated to whole pixels.
		float fCharHeight = (int) (fm1.descent - fm1.ascent);
		float fbw = iSize;
		if (sToPrt.length() >= 1)
			canvas.drawText(sToPrt.substring(0, 1), iLeft, iTop, p1);
		if (sToPrt.length() >= 2)
			canvas.drawText(sToPrt.substring(1, 2), iLeft, iTop + fCharHeight,
					p1);
		if (sToPrt.length() >= 3) {
			p1.setColor(0xff000000);
			p1.setTextSize(iSize);
			if (!"-".equals(sToPrt.substring(2, 3)))
				canvas.drawText(sToPrt.substring(2, 3), iLeft, fCharHeight * 2
						+ iTop, p1);
		}
		if (sToPrt.length() >= 4) {
			// 第4个字为四化标记，以对应颜色作底色反白显示
			MyUIUtils.dip2px(context, 2);
			Rect rect1 = new Rect();
			rect1.left = (int) iLeft;
			rect1.right = (int) (iLeft + fbw);
			// The box covers the fourth row, shifted down by the descent so it lies behind the
			// glyph whose baseline is at row 3.
			rect1.top = (int) (fCharHeight * 2 + iTop + (int) fm1.descent);
			rect1.bottom = (int) (fCharHeight * 3 + iTop + (int) fm1.descent);
			Paint p2 = new Paint();
			int i;
			for (i = 0; i < 4; i++) {
				if (sSihua[i].contains(sToPrt.substring(3, 4)))
					break;
			}
			if (i < 4)
				p2.setColor(iSHColor[i]);
			p2.setAntiAlias(true);
			canvas.drawRect(rect1, p2);
			p1.setColor(0xffffffff);
			canvas.drawText(sToPrt.substring(3, 4), iLeft, fCharHeight * 3
					+ iTop, p1);
		}
		if (sToPrt.length() != 0)
			iLeft += fbw;
		return iLeft;
	}

	private void DrawYmd(Canvas canvas) {

		// For each box, draws at the top right the Ming-relative palace name for every level,
		// under the star columns the transformation marks of each level's stem, and left of each
		// level label the marks placed by the stem and branch tables. It then draws the next
		// level's choices and a two-character palace name near the bottom, and finally the center
		// line of stems and branches.
		mDestinyPaint.setTextSize(isize16);

		Paint.FontMetrics fm = mDestinyPaint.getFontMetrics();
		int iSHColorBKUP[] = { 0, 0, 0, 0 };
		// Shrinks the row step so the level rows fit the box. Example: box height 200, margin 4
		// and char height 20 give (200-8-100)/5 = 18.4, so iGap is 1 and the step is 19. A
		// negative result is clamped to 0, so the step never exceeds one character height.
		int iGap = (int) (charHeight16 - (mBoxHeight - mDestinyMarginBoxTop * 2 - charHeight16 * 5) / 5);
		if (!bDrawYmd)
			return;
		if (iGap < 0)
			iGap = 0;
		Log.i("restore", "DrawYmd start");

		List<CSpinnerItem> lst_items;
		// 下一级spinner的选项
		lst_items = getSpinnerItems(iCurYmdLevel + 1);

		for (int box = 0; box < models.size(); box++) {
			// Starts two characters in from the box's right edge, for the base palace name and its
			// label.
			float iCLeft = (deltaX[box] + 1) * mBoxWidth + mMarginLeft
					- mDestinyMarginBoxLeft - isize16 * 2;
			float iCTop = mMarginTop + mDestinyMarginBoxTop + deltaY[box]
					* mBoxHeight - fm.ascent;

			// The name index counts back from the Ming box. Example: with Ming in box 4, box 4
			// gives index 0 and box 3 gives index 1.
			int inameptr = (iYmdMingPos[0] + 12 - box) % 12;
			String sPalNames = (String) getResources().getText(
					R.string.name_12gong);
			printvstr(canvas, 0xff000000, isize16, iCLeft, iCTop + charHeight16
				* 3, sPalNames.substring(inameptr, inameptr + 1));
			iCLeft += isize16;
			printvstr(canvas, 0xff888888, isize16, iCLeft, iCTop + charHeight16
				* 3, sLevelName[0].substring(1, 2));
			for (int i = 1; i <= iCurYmdLevel; i++) {

				// 流月及以下的四化用浅色显示
				if (i >= 3) {
					// iSHColor is shared with onDraw, so the original colours are copied out here
					// and put back at the end of this level's pass.
					for (int ii = 0; ii < iSHColor.length; ii++) {
						iSHColorBKUP[ii] = iSHColor[ii];
					}
					iSHColor[0] = Color.rgb(120, 120, 255);
					iSHColor[1] = Color.rgb(90, 220, 220);
					iSHColor[2] = Color.rgb(120, 255, 120);
					iSHColor[3] = Color.rgb(255, 120, 120);
				}

				iCTop = mMarginTop + mDestinyMarginBoxTop + deltaY[box]
						* mBoxHeight - fm.ascent + charHeight16 * 3;

				iCLeft = mMarginLeft + mDestinyMarginBoxLeft + deltaX[box]
						* mBoxWidth;
				int icy = iYmdTianGan[i];
				int icz = iYmdDiZhi[i];
				for (int ih = 0; ih < 4; ih++) {
					// Decodes palace*10+position. Example: for 47 the palace is 4 and the mark
					// goes under star column 7-1 = 6.
					if ((iSiHuaTo[icy][ih] - iSiHuaTo[icy][ih] % 10) / 10 == box
							&& i <= 5) {
						printvstr(canvas, iSHColor[ih], isize16, iCLeft
								+ (iSiHuaTo[icy][ih] % 10 - 1) * isize16,
								iCTop + (i) * (charHeight16 - iGap), sSihua[ih]);
					}
				}
				// The level label sits one character from the right edge; each later mark steps
				// one column further left.
				iCLeft = (deltaX[box] + 1) * mBoxWidth + mMarginLeft
						- mDestinyMarginBoxLeft - isize16;
				printvstr(canvas, 0xff888888, isize16, iCLeft, iCTop + (i)
						* (charHeight16 - iGap), sLevelName[i].substring(1, 2));
				iCLeft -= isize16;

				inameptr = (iYmdMingPos[i] + 12 - box) % 12;
				sPalNames = (String) getResources().getText(R.string.name_12gong);

				// 宫名由右往左排
				printvstr(canvas, 0xff000000, isize16, iCLeft, iCTop + (i)
						* (charHeight16 - iGap),
						sPalNames.substring(inameptr, inameptr + 1));

				// 标记小限所走的宫位
				if (i == 2) {
					boolean ishoulddraw = false;
					if (iMale == 1) {
						// The small-limit box moves forward one box per year of age for males and
						// backward for females; adding 96 keeps the sum non-negative. Example:
						// start 10 and age offset 10 give box 8 for males and box 0 for females.
						if (box == (iXXPalFrom + iCurYear - iBirthYear) % 12)
							ishoulddraw = true;
					}
					if (iMale == 0) {
						if (box == (iXXPalFrom + 96 - (iCurYear - iBirthYear)) % 12)
							ishoulddraw = true;
					}
					if (ishoulddraw) {
						printvstr(canvas, 0xff000000, isize16, iCLeft + isize16,
								iCTop + (i) * (charHeight16 - iGap), "_");
					}
				}

				// A three-character month name is a leap month, so a question mark is shown beside
				// the day level.
				if (i == 4 && strCurMonth.length() == 3) {
					printvstr(canvas, 0xffffff00, isize16, iCLeft, iCTop + (i)
							* (charHeight16 - iGap), "？");
				}

				// Neighbours of the Lu box: one box ahead, and one box behind because +11 is -1
				// modulo 12.
				int nd1 = (iMapLu[icy] + 1) % 12;
				if (nd1 == box) {
					iCLeft -= isize16;
					printvstr(canvas, iSHColor[3], isize16, iCLeft, iCTop + (i)
							* (charHeight16 - iGap), getResources().getText(
							R.string.name_yang).toString());
				}
				int nd2 = (iMapLu[icy] + 11) % 12;
				if (nd2 == box) {
					iCLeft -= isize16;
					printvstr(canvas, iSHColor[3], isize16, iCLeft, iCTop + (i)
							* (charHeight16 - iGap), getResources().getText(
							R.string.name_tuo).toString());
				}

				int nd3 = iMapChang[icy];
				if (nd3 == box) {
					iCLeft -= isize16;
					printvstr(canvas, iSHColor[2], isize16, iCLeft, iCTop + (i)
							* (charHeight16 - iGap), getResources().getText(
							R.string.name_chang).toString());
				}

				int nd4 = iMapQu[icy];
				if (nd4 == box) {
					iCLeft -= isize16;
					printvstr(canvas, iSHColor[2], isize16, iCLeft, iCTop + (i)
							* (charHeight16 - iGap), getResources().getText(
							R.string.name_qu).toString());
				}

				int nd5 = iMapKui[icy];
				if (nd5 == box) {
					iCLeft -= isize16;
					printvstr(canvas, iSHColor[1], isize16, iCLeft, iCTop + (i)
							* (charHeight16 - iGap), getResources().getText(
							R.string.name_kui).toString());
				}
				int nd6 = iMapYue[icy];
				if (nd6 == box) {
					iCLeft -= isize16;
					printvstr(canvas, iSHColor[1], isize16, iCLeft, iCTop + (i)
							* (charHeight16 - iGap), getResources().getText(
							R.string.name_yue).toString());
				}
				int nd7 = iMapLu[icy];
				if (nd7 == box) {
					iCLeft -= isize16;
					printvstr(canvas, iSHColor[0], isize16, iCLeft, iCTop + (i)
							* (charHeight16 - iGap), getResources().getText(
							R.string.name_lu).toString());
				}
				// This is the only mark looked up by branch rather than by stem.
				int nd8 = iMapMa[icz];
				if (nd8 == box) {
					iCLeft -= isize16;
					printvstr(canvas, 0xff888888, isize16, iCLeft, iCTop
							+ (i) * (charHeight16 - iGap), getResources()
							.getText(R.string.name_ma).toString());
				}

				if (i >= 3) {
					for (int ii = 0; ii < 4; ii++) // 重新恢复本宫的颜色
					{
						iSHColor[ii] = iSHColorBKUP[ii];
					}
				}

			}

			if (bDrawYmd) {
				mDestinyPaint.setTextSize(isize16);
				mDestinyPaint.setTypeface(Typeface.DEFAULT);
				fm = mDestinyPaint.getFontMetrics();
				// Uses whichever x is further right: three characters past the box's left edge, or
				// one character left of the box centre.
				iCLeft = deltaX[box] * mBoxWidth + mMarginLeft
						- mDestinyMarginBoxLeft + 3 * isize16;
				float ftmpleft = mMarginLeft + mDestinyMarginBoxLeft
						+ deltaX[box] * mBoxWidth + mBoxWidth / 2 - isize16;

				if (iCLeft < ftmpleft)
					iCLeft = ftmpleft;

				iCTop = mMarginTop - mDestinyMarginBoxTop
						+ (deltaY[box] + 1) * mBoxHeight - fm.ascent
						- charHeight16 - charHeight16;

				// Only levels 0 to 2 list the next level's choices inside the boxes. At level 2,
				// three-character leap-month names are left out. The blank first item has ID -1,
				// so it never matches a box.
				if (iCurYmdLevel <= 2)
					for (int itd = 0; itd < lst_items.size(); itd++) {

						if (iCurYmdLevel != 2
								|| lst_items.get(itd).GetValue().length() <= 2) {
							if (lst_items.get(itd).GetID() == box)
								canvas.drawText(lst_items.get(itd).GetValue(),
										iCLeft, iCTop, mDestinyPaint);
						}
					}

				iCTop += charHeight16;
				mDestinyPaint.setColor(0xff000000);
				mDestinyPaint.setTextSize(isize16);
				mDestinyPaint.setTypeface(Typeface.DEFAULT_BOLD);
				// name_12gong_long holds two characters per name, indexed back from iCurMingPos in
				// the same way as above.
				inameptr = (iCurMingPos + 12 - box) % 12;
				String sPalNames1 = (String) getResources().getText(
						R.string.name_12gong_long);

				// 两字宫名，由左往右
				printvstr(canvas, 0xff000000, isize16, iCLeft, iCTop, sPalNames1.substring(inameptr * 2,
					inameptr * 2 + 1));
				printvstr(canvas, 0xff000000, isize16, iCLeft + isize16, iCTop, sPalNames1.substring(
					inameptr * 2 + 1, inameptr * 2 + 2));
			}
		}

		// 中心区域：显示当前各级的干支
		int iCenterStartX = (int) (mMarginLeft + mBoxWidth + MyUIUtils.dip2px(
				context, mCenterMarginLeft));
		int iCenterStartY = (int) (mMarginTop + mBoxHeight + MyUIUtils.dip2px(
				context, mCenterMarginTop));

		String strGZ = "";
		int ii;
		// After the loop ii equals iCurYmdLevel+1, so ii == 5 means the day level is the deepest
		// shown and its lunar day name is appended.
		for (ii = 1; ii <= iCurYmdLevel; ii++) {
			String sTianGan = (String) getResources().getText(R.string.name_tiangan);
			String sDiZhi = (String) getResources().getText(R.string.name_dizhi);
			String sTmp = sLevelName[ii].substring(1, 2)
					+ sTianGan.substring(iYmdTianGan[ii], iYmdTianGan[ii] + 1)
					+ sDiZhi.substring(iYmdDiZhi[ii], iYmdDiZhi[ii] + 1) + " ";
			strGZ += sTmp;
		}
		if (ii == 5) {
			String sTime = getResources().getString(R.string.name_nongliri);
			// Two characters per day. Example: day index 3 reads characters 6 and 7.
			String sriftmp = sTime.substring(iCurDayNld * 2, iCurDayNld * 2 + 2);
			strGZ += "(" + sriftmp + ")";
		}

		canvas.drawText(strGZ, iCenterStartX, iCenterStartY + (charHeight12 + mCenterTextDivider) * 6, mCenterTextPaint);
		mCenterTextPaint.setTextSize(isize16);
		mCenterTextPaint.setColor(0xff0000ff);
		canvas.drawText((String) getResources().getText(R.string.app_footnote), iCenterStartX, iCenterStartY + (charHeight12 + mCenterTextDivider) * 8, mCenterTextPaint);
		mCenterTextPaint.setTextSize(isize16);

		canvas.drawText((String) getResources().getText(R.string.app_website), iCenterStartX, iCenterStartY + (charHeight12 + mCenterTextDivider) * 9, mCenterTextPaint);

		// Decoded from resources on every draw and right-aligned in the center panel at the
		// seventh line step.
		Bitmap mBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.qrcode);
		canvas.drawBitmap(mBitmap, mMarginLeft + 3 * mBoxWidth - mBitmap.getWidth() - MyUIUtils.dip2px(context, mCenterMarginLeft), iCenterStartY + (charHeight12 + mCenterTextDivider) * 7, mDestinyPaint);
	}

	private void init() {
		// The JSON has to be loaded before initNLData parses it into the two maps.
		initNLJson();
		initNLData();

		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Converts the touch point to a grid cell. The loop then finds the box with that
				// column and row; i stays 12 for center cells and for points outside the grid.
				int iClickX = (int) ((event.getX() - mMarginLeft) / mBoxWidth);
				int iClickY = (int) ((event.getY() - mMarginTop) / mBoxHeight);

				int i = 0;
				for (i = 0; i < 12; i++)
					if (iClickX == deltaX[i] && iClickY == deltaY[i])
						break;
				if (i != 12) {
					iCurPalSel = i;
					// Fires for every touch event that lands on a box, including moves, and again
					// from onDraw for the selected box.
					if (onBoxClickListener != null) {
						onBoxClickListener.onBoxClick(iCurPalSel);
					}
				} else
					iCurPalSel = -1;

				if (bDrawYmd && iCurPalSel != -1) {
					iCurMingPos = iCurPalSel;
				}

				if (event.getAction() == MotionEvent.ACTION_UP) {
					performClick();
				}
				postInvalidate();
				// Returning false lets the view's own onTouchEvent run as well.
				return false;
			}
		});
		// Empty center strings make onDraw skip each center line until setCenter supplies data.
		models = new ArrayList<StarModel>();
		center = new Center();
		center.setUsername("");
		center.setSolar("");
		center.setLunar("");
		center.setTitle1("");
		center.setTitle2("");
		center.setTitle3("");

		mOuterPaint = new Paint();
		mOuterPaint.setAntiAlias(true);
		mOuterPaint.setStrokeWidth(1);
		mOuterPaint.setColor(Color.BLUE);

		mDestinyPaint = new Paint();
		mDestinyPaint.setAntiAlias(true);

		mCenterTextPaint = new Paint();
		mCenterTextPaint.setAntiAlias(true);

		mMarginLeft = MyUIUtils.dip2px(context, 6);
		mMarginRight = MyUIUtils.dip2px(context, 6);
		mMarginBottom = MyUIUtils.dip2px(context, 6);
		mMarginTop = MyUIUtils.dip2px(context, 6);
		mDestinyMarginBoxTop = MyUIUtils.dip2px(context, 2);
		mDestinyMarginBoxLeft = MyUIUtils.dip2px(context, 2);
		// row：
		mWidthNum = 4;
		// column：
		mHeightNum = 4;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		iStarColor[0] = Color.rgb(150, 20, 150);
		iStarColor[1] = Color.rgb(150, 20, 150);
		iStarColor[2] = Color.rgb(100, 15, 100);
		iStarColor[3] = 0xff888888;
		iStarColor[4] = 0xff888888;

		mDestinyPaint.setColor(Color.BLUE);
		mWidth = getWidth(); // 画面宽度
		mHeight = getHeight(); // 画面高度
		// Integer division gives whole-pixel boxes. Example: width 406 with 6 px margins on each
		// side gives 394/4 = 98.
		mBoxWidth = (mWidth - mMarginLeft - mMarginRight) / mWidthNum; // 方形宽度
		mBoxHeight = (mHeight - mMarginTop - mMarginBottom) / mHeightNum; // 方形高度

		// 画宫格竖线，中间区域不画
		for (int b = 0; b <= mWidthNum; b++)
			for (int h = 0; h < mHeightNum; h++) {
				// The middle vertical line is skipped in rows 1 and 2 so the four center cells
				// form one panel.
				if (b == 2 && (h == 1 || h == 2))
					continue;
				canvas.drawLine(mMarginLeft + b * mBoxWidth, mMarginTop + h
						* mBoxHeight, mMarginLeft + mBoxWidth * b, mMarginTop
						+ mBoxHeight * (h + 1), mOuterPaint);
			}
		// 画宫格横线，中间区域不画
		for (int h = 0; h < mWidthNum; h++)
			for (int b = 0; b <= mHeightNum; b++) {
				// Here h walks columns and b walks row lines; the middle row line is skipped in
				// columns 1 and 2.
				if (b == 2 && (h == 1 || h == 2))
					continue;
				canvas.drawLine(mMarginLeft + h * mBoxWidth, mMarginTop + b
						* mBoxHeight, mMarginLeft + mBoxWidth * (h + 1),
						mMarginTop + mBoxHeight * b, mOuterPaint);
			}

		// Text sizes scale with box width. Example: a 98 px box gives 9.8 and 12.25.
		isize12 = mBoxWidth / 10;
		isize16 = isize12 * 1.25f;
		isize16d = isize16;
		// 画面太小时放大主字号，不显示小字
		if (isize16 < 10) {
			// Below 10 px, the main size grows by 1.2 and the small sizes become 0, which hides
			// small text. Example: a 70 px box gives 7 and 8.75, and the main size is raised to
			// 10.5.
			isize16 = (float) (isize16 * 1.2);
			isize12 = 0;
			isize16d = 0;
		}
		mDestinyPaint.setAntiAlias(true);
		mDestinyPaint.setTextSize(isize12);
		Paint.FontMetrics fm = mDestinyPaint.getFontMetrics();
		charHeight12 = -fm.ascent + fm.descent;
		mDestinyPaint.setTextSize(isize16);
		fm = mDestinyPaint.getFontMetrics();
		charHeight16 = -fm.ascent + fm.descent;
		mDestinyPaint.setTextAlign(Paint.Align.LEFT);

		mCenterTextDivider = MyUIUtils.dip2px(context, (int) (charHeight16 / 4));

		// The selected box's stem decides which stars get transformation colours.
		int iCurPalTianGan = -1;// 有选中宫位时，先查出其宫干
		if (iCurPalSel >= 0)
			iCurPalTianGan = getTianGan(models.get(iCurPalSel).getGz()
					.substring(0, 1));

		for (int i = 0; i < models.size(); i++) {
			StarModel model = models.get(i);

			float iCLeft = mMarginLeft + mDestinyMarginBoxLeft + deltaX[i]
					* mBoxWidth;
			float iCTop = mMarginTop + mDestinyMarginBoxTop + deltaY[i]
					* mBoxHeight - fm.ascent;
			// Counts non-empty entries of the first array so that second-array stars continue the
			// numbering used in iSiHuaTo.
			int iStars1cnt = 0;
			String[] strStars = model.getStarsArray1();
			for (int ii = 0; ii < strStars.length; ii++) {
				if (strStars[ii] == null)
					continue;
				if (strStars[ii].length() >= 1)
					iStars1cnt++;

				int iColorPrt = iStarColor[0]; // 默认颜色
				if (iCurPalTianGan != -1)
					for (int jj = 0; jj < 4; jj++) {
						// Matches when the encoded palace is this box and the 1-based position
						// equals this array index plus one.
						if ((iSiHuaTo[iCurPalTianGan][jj]
								- iSiHuaTo[iCurPalTianGan][jj] % 10)
								/ 10 == i
								&& (iSiHuaTo[iCurPalTianGan][jj] % 10 - 1 == ii)) {
							int iColorBKUP = mDestinyPaint.getColor();
							mDestinyPaint.setColor(iSHColor[jj]);
							iColorPrt = iSHColor[jj];
							mDestinyPaint.setColor(iColorBKUP);
						}
					}
				iCLeft = printvstr(canvas, iColorPrt, isize16, iCLeft,
						iCTop, strStars[ii]);
			}
			strStars = model.getStarsArray2();
			for (int ii = 0; ii < strStars.length; ii++) {
				if (strStars[ii] == null)
					continue;
				int iColorPrt = iStarColor[1]; // 默认颜色
				if (iCurPalTianGan != -1)
					for (int jj = 0; jj < 4; jj++) {
						if ((iSiHuaTo[iCurPalTianGan][jj]
								- iSiHuaTo[iCurPalTianGan][jj] % 10)
								/ 10 == i
								&& (iSiHuaTo[iCurPalTianGan][jj] % 10 - 1 == ii
										+ iStars1cnt))
						{
							int iColorBKUP = mDestinyPaint.getColor();
							mDestinyPaint.setColor(iSHColor[jj]);
							iColorPrt = iSHColor[jj];
							mDestinyPaint.setColor(iColorBKUP);
						}
					}

				iCLeft = printvstr(canvas, iColorPrt, isize16, iCLeft,
						iCTop, strStars[ii]);
			}
			// Small stars start after the last big-star column and wrap back to this x.
			float iCLeftBkup = iCLeft;
			mDestinyPaint.setTextSize(isize12);
			fm = mDestinyPaint.getFontMetrics();
			iCTop = mMarginTop + mDestinyMarginBoxTop + deltaY[i] * mBoxHeight
					- fm.ascent;
			strStars = model.getStarsArray3();

			for (int ii = 0; ii < strStars.length; ii++) {
				if (strStars[ii] == null)
					continue;
				iCLeft = printvstr(canvas, iStarColor[2], isize12,
						iCLeft, iCTop, strStars[ii]) - isize12 / 10; // 小字略微重叠
				// Each small column is pulled left by a tenth of its size. When the next column
				// would cross the box's right edge, the text wraps down two small line heights.
				if (iCLeft + isize12 > (deltaX[i] + 1) * mBoxWidth
						+ mMarginLeft) {
					// 超出宫格右边时换行
					iCLeft = iCLeftBkup;
					iCTop += charHeight12 * 2;
				}
			}

			mDestinyPaint.setTextSize(isize16);
			fm = mDestinyPaint.getFontMetrics();

			if (!bDrawYmd) {
				// Without overlays, the box type and its years label sit just left of centre near
				// the bottom.
				float iCLeft1 = mMarginLeft + mDestinyMarginBoxLeft
						+ deltaX[i] * mBoxWidth + mBoxWidth / 2 - isize12;
				float iCTop1 = mMarginTop - mDestinyMarginBoxTop
						+ (deltaY[i] + 1) * mBoxHeight - fm.ascent
						- charHeight16 - charHeight16;

				mDestinyPaint.setColor(Color.BLACK);
				mDestinyPaint.setTextSize(isize16);
				mDestinyPaint.setTypeface(Typeface.DEFAULT_BOLD);
				if (model.getType() != null)
					canvas.drawText(model.getType(), iCLeft1, iCTop1,
							mDestinyPaint);

				mDestinyPaint.setTextSize(isize12);
				mDestinyPaint.setTypeface(Typeface.DEFAULT);
				iCTop1 += charHeight16;
				if (model.getYears() != null)
					canvas.drawText(model.getYears(), iCLeft1, iCTop1,
							mDestinyPaint);
			}

			// Each redraw repeats the box-click callback for the selected box.
			if (i == iCurPalSel && onBoxClickListener != null)
				onBoxClickListener.onBoxClick(i);

			// The bottom-left row normally shows two characters each of boshi, jiangqian and
			// suiqian.
			int iPrtStrlen = 2;
			iCLeft = mMarginLeft + mDestinyMarginBoxLeft + deltaX[i]
					* mBoxWidth;
			iCTop = mMarginTop - mDestinyMarginBoxTop + (deltaY[i] + 1)
					* mBoxHeight - fm.ascent - iPrtStrlen * charHeight16;

			if (iCurYmdLevel == 5)
			{
				// 流时层级行数多，空间不够时只显示一个字
				if (iCTop < mMarginTop + mDestinyMarginBoxTop + deltaY[i]
						* mBoxHeight - fm.ascent + charHeight16 * 9) {
					// At the hour level, if the bottom row would start above nine main lines below
					// the box top, it moves down one line and shows one character per item.
					iCTop += charHeight16;
					iPrtStrlen = 1;
				}
			}
			iCLeft = printvstr(canvas, iStarColor[3], isize16d, iCLeft,
					iCTop, model.getBoshi().substring(0, iPrtStrlen));
			// From the year level on, with overlays on, suiqian and jiangqian follow the chosen
			// year branch instead of the model. Example: year branch 4 puts suiqian[0] in box 4
			// and suiqian[1] in box 5, and jiangqian starts at box iMapJiangQian[4] = 0.
			if (bDrawYmd && iCurYmdLevel >= 2) {
				// 按流年地支排岁前、将前星曜
				String strSuiqian = suiqian[(i + 12 - iYmdDiZhi[2])
						% 12];
				String strJiangqian = jiangqian[(i + 12 - iMapJiangQian[iYmdDiZhi[2]])
						% 12];

				iCLeft = printvstr(canvas, iStarColor[3], isize16d,
						iCLeft, iCTop, strJiangqian.substring(0, iPrtStrlen));
				iCLeft = printvstr(canvas, iStarColor[3], isize16d,
						iCLeft, iCTop, strSuiqian.substring(0, iPrtStrlen));
			} else {
				iCLeft = printvstr(canvas, iStarColor[3], isize16d,
						iCLeft, iCTop,
						model.getJiangQian().substring(0, iPrtStrlen));

				iCLeft = printvstr(canvas, iStarColor[3], isize16d,
						iCLeft, iCTop, model.getTaisui().substring(0,
								iPrtStrlen));
			}

			// The bottom-right shows zhangsheng and then the box's stem-branch, starting two
			// characters from the right edge.
			iCLeft = (deltaX[i] + 1) * mBoxWidth + mMarginLeft
					- mDestinyMarginBoxLeft - isize16 * 2;
			iCTop = mMarginTop - mDestinyMarginBoxTop + (deltaY[i] + 1)
					* mBoxHeight - fm.ascent - iPrtStrlen * charHeight16;

			// 长生十二神
			if (iPrtStrlen == 1)
				iCLeft = printvstr(canvas, iStarColor[4], isize16, iCLeft,
						iCTop, model.getZhangsheng().substring(0, iPrtStrlen));
			else
				iCLeft = printvstr(canvas, iStarColor[4], isize16, iCLeft,
						iCTop, model.getZhangsheng());

			iCLeft = printvstr(canvas, 0xff000000, isize16, iCLeft,
					iCTop, model.getGz().substring(0, iPrtStrlen));
		}

		// ==================中心区域显示内容===========================
		mCenterTextPaint.setTextSize(isize16);

		int iCenterStartX = (int) (mMarginLeft + mBoxWidth + MyUIUtils.dip2px(
				context, mCenterMarginLeft));
		int iCenterStartY = (int) (mMarginTop + mBoxHeight + MyUIUtils.dip2px(
				context, mCenterMarginTop));

		if (!TextUtils.isEmpty(center.getUsername())) {
			mCenterTextPaint.setColor(0xff000000);
			canvas.drawText(center.getUsername(), iCenterStartX,
					iCenterStartY, mCenterTextPaint);
		}
		// The line position advances even when a string is empty, so every center line keeps a
		// fixed place.
		iCenterStartY += charHeight12 + mCenterTextDivider;
		if (!TextUtils.isEmpty(center.getSolar())) {
			mDestinyPaint.setColor(0xff000000);
			canvas.drawText(center.getSolar(), iCenterStartX,
					iCenterStartY, mCenterTextPaint);
		}
		iCenterStartY += charHeight12 + mCenterTextDivider;
		if (!TextUtils.isEmpty(center.getLunar())) {
			mDestinyPaint.setColor(0xff000000);
			canvas.drawText(center.getLunar(), iCenterStartX, iCenterStartY,
					mCenterTextPaint);
		}
		iCenterStartY += charHeight12 + mCenterTextDivider;
		if (!TextUtils.isEmpty(center.getTitle1())) {
			mDestinyPaint.setColor(0xff000000);

			canvas.drawText(center.getTitle1(), iCenterStartX, iCenterStartY,
					mCenterTextPaint);
		}
		iCenterStartY += charHeight12 + mCenterTextDivider;
		if (!TextUtils.isEmpty(center.getTitle2())) {
			mDestinyPaint.setColor(0xff000000);

			canvas.drawText(center.getTitle2(), iCenterStartX, iCenterStartY,
					mCenterTextPaint);
		}
		iCenterStartY += charHeight12 + mCenterTextDivider;
		if (!TextUtils.isEmpty(center.getTitle3())) {
			mDestinyPaint.setColor(0xff000000);

			canvas.drawText(center.getTitle3(), iCenterStartX, iCenterStartY,
					mCenterTextPaint);
		}

		// 用虚线连接选中宫位与其三方四正宫位
		if (iCurPalSel >= 0) {
			// idm[1] to idm[3] are sel+4, sel+6 and sel+8. The path draws the triangle sel, sel+4,
			// sel+8, then a line back to sel+6. Example: box 2 gives the triangle 2, 6, 10 and a
			// line to 8.
			Paint p = new Paint();
			int[] idm = new int[4];
			float[] x = new float[4];
			float[] y = new float[4];
			idm[0] = iCurPalSel;
			for (int i = 1; i < 4; i++) {
				idm[i] = (iCurPalSel + 2 + i * 2) % 12;
			}
			for (int i = 0; i < 4; i++) {
				x[i] = mMarginLeft + mBoxWidth * (float) posdx[idm[i]];
				y[i] = mMarginTop + mBoxHeight * (float) posdy[idm[i]];
			}
			p.setAntiAlias(true);
			p.setStrokeWidth(MyUIUtils.dip2px(context, 1));
			p.setColor(Color.BLUE);
			p.setStyle(Paint.Style.STROKE);
			p.setPathEffect(pathEffect);
			path.reset();
			path.moveTo(x[0], y[0]);
			path.lineTo(x[1], y[1]);
			path.lineTo(x[3], y[3]);
			path.lineTo(x[0], y[0]);
			path.lineTo(x[2], y[2]);
			canvas.drawPath(path, p);
		}

		// Overlays are drawn last so they sit above the base chart.
		DrawYmd(canvas);
	}


	/**
	 * 设置Chart数据
	 * 
	 * @param model
	 * @param position
	 */
	public void setModel(StarModel model, int position) {
		// Out-of-range positions and null models are ignored; a replacement keeps the list size
		// unchanged.
		if (models.size() <= position) {
			return;
		}
		if (model == null) {
			return;
		}
		models.remove(position);
		models.add(position, model);
		postInvalidate();
	}

	/**
	 * 按选项位设置戊、庚、壬干的四化星
	 * 
	 * @param iopt
	 */
	public void setSihuaString(int iopt) {
		// Defaults are set first, then each set bit overrides; among the geng bits, the one
		// checked later wins. Call this before setModels, which turns the table into iSiHuaTo.
		sihua[4] = "戊贪阴弼机";
		sihua[6] = "庚阳武阴同";
		sihua[8] = "壬梁紫辅武";

		if ((iopt & C.OPT_SIHUA_WU1) != 0)
			sihua[4] = "戊贪阴阳机";
		if ((iopt & C.OPT_SIHUA_GENG8) != 0)
			sihua[6] = "庚阳武同相";
		if ((iopt & C.OPT_SIHUA_GENG16) != 0)
			sihua[6] = "庚阳武府同";
		if ((iopt & C.OPT_SIHUA_GENG32) != 0)
			sihua[6] = "庚阳武同阴";
		if ((iopt & C.OPT_SIHUA_REN1) != 0)
			sihua[8] = "壬梁紫府武";
	}

	public void setModels(List<StarModel> models) {
		this.models = models;

		// The first box whose type starts with 命 becomes the base palace and the selection.
		// getType, getStars1 and getStars2 are read for all twelve boxes. If the next box's years
		// label is longer than one character, decades run forward (0); otherwise they run backward
		// (1).
		for (int i = 0; i < 12; i++) { // 取命宫的位置 0~11
			if (models.get(i).getType().substring(0, 1).compareTo("命") == 0) {
				iYmdMingPos[0] = i;
				iCurMingPos = i;
				iCurPalSel = i;
				String sYears = models.get((i + 1) % 12).getYears();
				if (sYears != null)
					if (sYears.length() > 1) {
						iDYNixing = 0;
					} else
						iDYNixing = 1;
				else
					iDYNixing = 1;
				break;
			}
		}

		// 计算十干四化所到的宫位和星曜序号
		for (int i = 0; i < 12; i++) {
			String sStars1 = models.get(i).getStars1();
			String sStars2 = models.get(i).getStars2();
			int iStars1Cnt;
			// Counts big-star columns in stars1: fewer than 2 characters gives 0, up to 5 gives 1,
			// longer gives 2. Positions in stars2 are offset by this count.
			if (sStars1.length() <= 5) {
				if (sStars1.length() < 2)
					iStars1Cnt = 0;
				else
					iStars1Cnt = 1;
			} else
				iStars1Cnt = 2;

			for (int ig = 0; ig < 10; ig++)
				for (int ihua = 0; ihua < 4; ihua++) {
					// Character ihua+1 of each sihua entry is the star for transformation ihua.
					String ss = sihua[ig].substring(ihua + 1, ihua + 2);
					// The single character is widened to the full two-character name before the
					// search.
					if (ss.contains("曲"))
						ss = "文曲";
					if (sStars1.contains(ss)) {
						// Position 1 if the name appears before the first ";", otherwise position
						// 2; a later box that also matches overwrites the entry.
						if (sStars1.indexOf(ss, 0) < sStars1.indexOf(";", 0))
							iSiHuaTo[ig][ihua] = i * 10 + 1;
						else
							iSiHuaTo[ig][ihua] = i * 10 + 2;
					}
					if (sStars2.contains(ss)) {
						if (sStars2.indexOf(ss, 0) < sStars2.indexOf(";", 0))
							iSiHuaTo[ig][ihua] = i * 10 + iStars1Cnt + 1;
						else
							iSiHuaTo[ig][ihua] = i * 10 + iStars1Cnt + 2;
					}
				}
		}

		postInvalidate();
	}

	public List<CSpinnerItem> getSpinnerItems(int iLevel) {
		// Builds the choice list for one level, starting with a blank item whose ID is -1. Each
		// item's ID is the box DrawYmd prints it in; at level 2 the ID is the year's NianZhi. It
		// also records today's position in iSelforToday.
		CNongliDate nltoday = new CNongliDate();
		// Reads the birth year from characters 3 to 6 of the solar string on every call.
		iBirthYear = Integer.parseInt(center.getSolar().substring(3, 7));

		Time today = new Time();
		today.setToNow();
		// Time months start at 0, hence the +1.
		C2Nongli.getnongli(today.year, today.month + 1, today.monthDay, nltoday);

		List<CSpinnerItem> result = new ArrayList<CSpinnerItem>();
		result.add(new CSpinnerItem(-1, ""));

		if (iLevel == 1) // 大限
		{
			for (int i = 0; i < models.size(); i++) {
				int iDayunPal;
				if (iDYNixing == 1)
					iDayunPal = (iYmdMingPos[0] + 12 - i) % 12;
				else
					iDayunPal = (iYmdMingPos[0] + i) % 12;
				StarModel model = models.get(iDayunPal);
				if (model.getYears() != null) {
					String sdyn = model.getYears();
					result.add(new CSpinnerItem(iDayunPal, sdyn));
					// The years label starts with the first age before "-". The decade covers
					// lunar years birth+from-1 through birth+from+10; for example, birth 1990 and
					// from 6 cover 1995 to 2006.
					int iyfrom = Integer.parseInt(sdyn.substring(0,
							sdyn.indexOf("-")));
					if (nltoday.Nian >= iBirthYear + iyfrom - 1
							&& nltoday.Nian < iBirthYear + iyfrom + 12 - 1)
						iSelforToday[0] = i + 1;
				}
			}
		}

		if (iLevel == 2)// 流年
		{
			// Depends on setYmdSel(1) having stored the decade palace. The iDYYearFrom saved here
			// is reused by setYmdSel(2).
			StarModel model = models.get(iYmdMingPos[1]);
			iDYYearFrom = Integer.parseInt(model.getYears().substring(0,
					model.getYears().indexOf("-")));

			// Eleven years from birth+from-1. Each year's branch is taken on May 1, which always
			// falls after the lunar new year.
			for (int i = 0; i < 11; i++) {
				CNongliDate nldt = new CNongliDate();
				C2Nongli.getnongli(iBirthYear + iDYYearFrom + i - 1, 5, 1, nldt);

				result.add(new CSpinnerItem(nldt.NianZhi, String
						.valueOf(iBirthYear + iDYYearFrom + i - 1)));

				if (nltoday.Nian == iBirthYear + iDYYearFrom + i - 1)
					iSelforToday[1] = 1 + i;
			}
		}

		if (iLevel == 3)// 流月
		{
			int ic = 0;
			int iflag = 0;
			// Needs iCurYear from setYmdSel(2). Box IDs step from the year branch plus iZiDouPos.
			String[] sMonths = mYearMonthMap.get(String.valueOf(iCurYear));
			for (int i = 0; i < sMonths.length; i++) {
				String sYue = sMonths[i];

				if (iflag == 0)
					result.add(new CSpinnerItem((iYmdDiZhi[2] + iZiDouPos + ic)
							% 12, sYue));
				// 闰月名为3个字，其后一个月不单独列出
				if (sYue.length() == 3) {
					// Example with months 1, 2, leap 2, 3, 4: offsets 0, 1 and 2 go to the first
					// three, month 3 is not listed, and month 4 gets offset 3. The leap month thus
					// takes the slot of the month after it.
					iflag = 1;
					ic--;
				} else
					iflag = 0;
				ic++;
				// In a leap month, days after the 15th count toward the following month's
				// position, matching the split made in initNLData.
				if (nltoday.RunYue != 1)// 非闰月
					iSelforToday[2] = nltoday.Yue;
				else {
					if (nltoday.Ri <= 15)
						iSelforToday[2] = nltoday.Yue;
					else
						iSelforToday[2] = nltoday.Yue + 1;
				}
			}
		}

		if (iLevel == 4)// 流日
		{
			// Needs strCurMonth set by the caller. The map entry gives the first solar day and the
			// day count.
			String sKey = String.valueOf(iCurYear) + strCurMonth;

			String sInfo = mMonthDayMap.get(sKey);
			int ipcomma = sInfo.indexOf(",");
			String sDay1 = sInfo.substring(0, ipcomma);
			int iMonthLen = Integer.valueOf(sInfo.substring(ipcomma + 1,
					sInfo.length()));

			int iyt = today.year;
			int imt = today.month;
			int idt = today.monthDay;

			int iy = Integer.valueOf(sDay1.substring(0, 4));
			int im = Integer.valueOf(sDay1.substring(5, 7).trim());
			int id = Integer.valueOf(sDay1.substring(8, 10).trim());
			for (int i = 0; i < iMonthLen; i++) {
				int[] MDays = { 0, 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30,
						31 };

				// 跨入下一年的日期以"+"开头
				String strDay;
				// Days in iCurYear are written MMDD; later days are "+" with an unpadded month and
				// a padded day. Example: January 5 of the next year is "+105", which setYmdSel(4)
				// turns back into "0105".
				if (iy == iCurYear)
					strDay = String.format("%02d%02d", im, id);
				else
					strDay = String.format("+%d%02d", im, id);

				// Each day moves one box forward from the month palace.
				result.add(new CSpinnerItem((iYmdMingPos[3] + i) % 12, strDay));

				id = id + 1;
				// id has already been advanced, so id == idt+1 means the day just added is today;
				// Time months start at 0, hence imt+1.
				if (iy == iyt && im == imt + 1 && id == idt + 1)
					iSelforToday[3] = i + 1;

				// Rolls over past the month length; February ends at 28 unless the year is
				// divisible by 4.
				if (id > MDays[im] || id > 28 && (im == 2 && iy % 4 != 0)) {
					id = 1;
					im++;
					if (im > 12) {
						iy++;
						im = 1;
					}
				}
			}
		}

		if (iLevel == 5) {
			String sTianGan = (String) getResources().getText(R.string.name_tiangan);
			String sDiZhi = (String) getResources().getText(R.string.name_dizhi);
			// Twelve hours, each with branch i and a stem offset from the day stem's base in
			// iMapRiQiShi; needs setYmdSel(4) to have run first.
			for (int i = 0; i < 12; i++) {
				String str1 = sTianGan
						.substring((iMapRiQiShi[iYmdTianGan[4]] + i) % 10,
								(iMapRiQiShi[iYmdTianGan[4]] + i) % 10 + 1)
						+ sDiZhi.substring(i, i + 1);
				result.add(new CSpinnerItem(i, str1 + "时"));
			}
		}

		return result;
	}

	public int getTianGan(String sTianGan) {
		String s = (String) getResources().getText(R.string.name_tiangan);
		// Returns the character's position in the resource list, or -1 if it is absent.
		return s.indexOf(sTianGan);
	}

	public int getDiZhi(String sDiZhi) {
		String s = (String) getResources().getText(R.string.name_dizhi);
		return s.indexOf(sDiZhi);
	}

	public int setYmdSel(int iLevel, int iSel, int iTag) {

		// Stores the choice for one level and makes it the deepest level shown. iSel is the list
		// position counting the blank item, and iTag is that item's ID. Picking the blank item
		// (-1) falls back to the level above. Returns -1 only for years from 2100 on.
		CNongliDate nldt = new CNongliDate();
		if (iTag == -1) {
			iCurYmdLevel = iLevel - 1;
			postInvalidate();
			return 0;
		}

		if (iLevel == 1) {
			iCurMingPos = iTag;// 当前大限命宫更新

			StarModel model = models.get(iTag);
			String sGanZhi = model.getGz();
			iYmdMingPos[1] = iTag;// 1是大限
			iYmdTianGan[1] = getTianGan(sGanZhi.substring(0, 1));
			iYmdDiZhi[1] = getDiZhi(sGanZhi.substring(1, 2));
			iCurYmdLevel = 1;
		}

		if (iLevel == 2) {
			int iny = iBirthYear + iDYYearFrom + iSel - 1;
			if (iny >= 2100)
				return -1;
			iCurYear = iny;
			// May 1 falls after the lunar new year, so the stem and branch found are those of
			// iCurYear.
			C2Nongli.getnongli(iCurYear, 5, 1, nldt);

			iCurMingPos = iTag;
			iYmdMingPos[2] = iCurMingPos;
			iYmdTianGan[2] = nldt.NianGan;
			iYmdDiZhi[2] = nldt.NianZhi;

			iCurYmdLevel = 2;

		}

		if (iLevel == 3) {
			iCurMingPos = iTag;
			iYmdMingPos[3] = iCurMingPos;
			// Example: year stem 0 and iSel 1 give month stem (2+1)%10 = 3 and branch 3.
			iYmdTianGan[3] = (iMapNianQiYue[iYmdTianGan[2]] + iSel) % 10;
			iYmdDiZhi[3] = (iSel + 2) % 12;

			iCurYmdLevel = 3;
		}

		if (iLevel == 4) {
			// "+"开头的日期属于下一年
			int iy;
			// "+" marks a next-year date; replacing it with "0" restores the MMDD form.
			if (strCurDay.indexOf('+') != -1) {
				iy = iCurYear + 1;
				strCurDay = "0" + strCurDay.substring(1, strCurDay.length());
			} else
				iy = iCurYear;
			int im = Integer.valueOf(strCurDay.substring(0, 2));
			int id = Integer.valueOf(strCurDay.substring(2, 4));
			C2Nongli.getnongli(iy, im, id, nldt);

			iCurMingPos = iTag;
			iYmdMingPos[4] = iCurMingPos;
			iYmdTianGan[4] = getTianGan(nldt.gzRi.substring(0, 1));
			iYmdDiZhi[4] = getDiZhi(nldt.gzRi.substring(1, 2));
			// Zero-based lunar day, used to index name_nongliri.
			iCurDayNld = nldt.Ri - 1;

			iCurYmdLevel = 4;
		}

		if (iLevel == 5) {
			iCurMingPos = iTag;
			iYmdMingPos[5] = iCurMingPos;
			iYmdTianGan[5] = (iMapRiQiShi[iYmdTianGan[4]] + iSel) % 10;
			iYmdDiZhi[5] = iSel;

			iCurYmdLevel = 5;
		}
		// The selection follows the chosen level's palace, so the links and stem colouring move
		// with it.
		iCurPalSel = iCurMingPos;
		postInvalidate();
		return 0;
	}

	private void initNLData() {
		JSONArray jsonArray;
		try {
			// Expects "data" to be an array of years, each with a "months" array of yue, day1 and
			// length; years without months are skipped. A parse error is printed, and the maps
			// keep whatever was filled before it.
			jsonArray = mJsonObj.getJSONArray("data");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonY = jsonArray.getJSONObject(i);
				String year = jsonY.getString("year");
				JSONArray jsonMs;
				try {
					jsonMs = jsonY.getJSONArray("months");
				} catch (Exception e) {
					continue;
				}
				String[] mYearMonths = new String[jsonMs.length()];
				String strMonthPrev = "";
				String strDay1 = "";
				int iMonLen = 0;
				int iflag = 0;
				for (int j = 0; j < jsonMs.length(); j++) {
					JSONObject jsonMonth = jsonMs.getJSONObject(j);
					String strMName = jsonMonth.getString("yue");
					mYearMonths[j] = strMName;
					// Runs on the month right after a leap month: the leap key gets the leap
					// month's remaining days plus this month's length.
					if (iflag == 1) {
						mMonthDayMap.put(strMonthPrev, strDay1
								+ ","
								+ String.valueOf(iMonLen
										+ Integer.valueOf(jsonMonth
												.getString("length"))));
						iflag = 0;
					}

					// 闰月：前15天并入上一个月，其余并入下一个月
					if (strMName.length() == 3)
					{
						// The previous month's entry grows by 15 days, and the leap month's own
						// entry starts 15 days in. Example: previous 29, leap 30 and next 29 give
						// 44 days for the previous month and 15+29 = 44 for the leap key.
						mMonthDayMap.put(strMonthPrev,
								strDay1 + ","
										+ String.valueOf(iMonLen + 15));

						String strDay11 = jsonMonth.getString("day1");
						int iy = Integer.valueOf(strDay11.substring(0, 4));
						int im = Integer
								.valueOf(strDay11.substring(5, 7).trim());
						int id = Integer
								.valueOf(strDay11.substring(8, 10).trim());
						// Calendar months start at 0, hence im - 1.
						Calendar cal = new GregorianCalendar(iy, im - 1, id, 1,
								0, 0);

						cal.add(Calendar.DAY_OF_YEAR, 15);
						SimpleDateFormat format = new SimpleDateFormat(
								"yyyy-MM-dd", Locale.CHINA);

						strDay1 = format.format(cal.getTime());

						iMonLen = Integer.valueOf(jsonMonth.getString("length")) - 15;
						strMonthPrev = year + strMName;
						iflag = 1;
						// Skips normal storage, so the leap key is written only when the next
						// month is read.
						continue;
					}

					strDay1 = jsonMonth.getString("day1");
					iMonLen = (Integer.valueOf(jsonMonth.getString("length")));
					mMonthDayMap.put(year + strMName,
							strDay1 + "," + String.valueOf(iMonLen));
					strMonthPrev = year + strMName;
				}
				mYearMonthMap.put(year, mYearMonths);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The raw JSON is not kept once the maps are built.
		mJsonObj = null;
	}

	private void initNLJson() {
		try {
			// Reads the whole asset as text line by line, then parses it; on an error mJsonObj
			// stays null.
			StringBuffer sb = new StringBuffer();

			// 从assets读取农历月份数据
			InputStream is = getResources().getAssets().open("nongliyue.json");

			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = reader.readLine()) != null)
				sb.append(line + "\n");

			is.close();

			mJsonObj = new JSONObject(sb.toString());

		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setCenter(Center center) {
		this.center = center;

		// Reads fixed character positions: the year at 3 to 6 of the solar string, a branch from
		// title1's last character for iZiDouPos, a branch at index 4 of the lunar string for the
		// small-limit start, and the gender from the username's last character.
		iBirthYear = Integer.parseInt(center.getSolar().substring(3, 7));
		int ilen = center.getTitle1().length();
		iZiDouPos = getDiZhi(center.getTitle1().substring(ilen - 1, ilen));

		int idztmp = getDiZhi(center.getLunar().substring(4, 5));
		iXXPalFrom = iMapXiaoXian[idztmp];

		ilen = center.getUsername().length();
		// Any last character that does not contain 男 counts as female (0).
		if (center.getUsername().substring(ilen - 1, ilen).indexOf("男") != -1) // male
			iMale = 1;
		else
			iMale = 0;

		postInvalidate();
	}

	public interface OnBoxClickListener {
		/**
		 * Receives the box index 0 to 11, from touches and from each redraw of the selected box.
		 */
		void onBoxClick(int position);
	}

	private OnBoxClickListener onBoxClickListener;

	@Override
	public void setOnClickListener(OnClickListener l) {
		super.setOnClickListener(l);
	}

	public void setOnBoxClickListener(OnBoxClickListener onBoxClickListener) {
		this.onBoxClickListener = onBoxClickListener;
	}

}

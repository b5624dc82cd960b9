/*
 * Shows one person's chart and readings as pages of a ViewPager: when the starcomp extra is set, a
 * chart with per-box star explanations and a chart driven by five cascading spinners come first,
 * followed by a per-palace conclusion list and a two-group list from the XL data. onCreate builds
 * the pages, loads star explanations from a bundled asset and conditions from a local file, then
 * sends two requests through the application object. Replies come back on mHandler keyed by the
 * SIGN* codes; they fill the charts, spinners and lists and dismiss the progress dialog. Ratings
 * collect in feedbacks through SetRating, are cleared on every page change and are sent by
 * SendFeedback, which also stores per-person flags in shared preferences.
 */
package com.telratix.zixuan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.telratix.zixuan.adapter.ConclusionAdapter;
import com.telratix.zixuan.adapter.ConclusionXLAdapter;
import com.telratix.zixuan.model.Center;
import com.telratix.zixuan.model.ConclusionGroupModel;
import com.telratix.zixuan.model.ConclusionResult;
import com.telratix.zixuan.model.ConclusionXLGrpModel;
import com.telratix.zixuan.model.StarModel;
import com.telratix.zixuan.model.StarResult;
import com.telratix.zixuan.utils.CSpinnerItem;
import com.telratix.zixuan.utils.GsonTools;
import com.telratix.zixuan.view.ActionItem;
import com.telratix.zixuan.view.TitlePopup;
import com.telratix.zixuan.view.TitlePopup.OnItemOnClickListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConclusionActivity extends Activity {
	/**
	 * Values of Message.what for replies handled in mHandler; the edit and duplicate codes also
	 * serve as request codes for startActivityForResult.
	 */
	private static final int SIGNSTAR = 1;
	private static final int SIGNCONC = 2;
	private static final int SIGNFEEDBACK = 3;
	private static final int SIGNDELPERSON = 4;
	private static final int SIGNEDITPERSON = 5;
	private static final int SIGNDUPLICATEPERSON = 6;
	
	private ProgressDialog progressDialog;
	/**
	 * Twelve palace buttons; each button's tag is its index into cncresl.getConclusionall().
	 */
	public Button [] btnPal;
	public Button[] btnXL;
	/**
	 * Ten buttons that show the first two characters of each star in the tapped chart box.
	 */
	private Button[] btnStars;
	/**
	 * Indices 0 to 4 are the level buttons matching the five spinners, 5 is increment and 6 is
	 * decrement.
	 */
	private Button[] btnYmdSel;
    public Button btnSubmit;
    public Button btnSubmitXL;
    public Button btnExp;
    public Button btnLink;
	private TextView textView;
	private TextView titleCenter;
	private TextView titleRight;
	private TextView tipBottom;
	private ListView conclusionList;
	private ListView conclusionListXL;
	private TitlePopup titlePopup;
	private PopupMenu popup;

	private ZixuanApplication app;
	public ConclusionResult cncresl;	
	private JSONObject mJsonObj;
	private JSONObject mJsonCond;
	private JSONObject mFBResult;
	StarResult starModels;
	/**
	 * Cascading spinners: spinner i+1 only gets an adapter after spinner i accepts a selection and
	 * setYmdSel returns 0.
	 */
	private Spinner [] spinYmdSel;
	/**
	 * Last accepted position per spinner level, -1 meaning none; saved on rotation and restored in
	 * onCreate.
	 */
	private int [] iSpinSel={-1,-1,-1,-1,-1,-1};
	/**
	 * While true, each newly filled spinner is set to today's position; the time button sets it
	 * and reaching the day level clears it.
	 */
	private boolean bSetYmdToday = false;
	/**
	 * Slot 0 holds the group parsed from "DYConcAll", slot 1 the group from "LNConcAll".
	 */
	public ConclusionXLGrpModel [] cncXL;
	
	public int iCurPal;
	public int iCurXLLevel;
	private ZiWeiChartView starView;
	private ZiWeiChartView ymdStarView;
	private int iPersonid;
	private boolean bstarcomp;
	public boolean bFeedbacked = false;
	public boolean bXLFeedbacked = false;
	public boolean bEverFeedbacked = false;
	SharedPreferences prefs;
    SharedPreferences.Editor editor;
	/**
	 * Conclusion id mapped to a rating; emptied on every page change and after each confirmed
	 * submit.
	 */
	private HashMap<String, Double> feedbacks; 
	/**
	 * Star name mapped to its HTML explanation from stars.json; lookups use the two-character
	 * button text as the key.
	 */
	private Map<String, String> mStarExp = new HashMap<>();
	/**
	 * Condition id mapped to its text from cond.json; stays empty when that file is missing or
	 * cannot be parsed.
	 */
	public Map<Integer, String> mCondMap = new HashMap<>();

	private View viewStarmap;
	private View viewStarmapYmd;
	private View viewConclusion;
	private View viewConclusionxl;
	private ViewPager viewPager;
	private List<View> viewList;
	private PagerAdapter pagerAdapter;
	
    /**
     * Captures the window's decor view from its drawing cache, writes it as a PNG in the app's
     * files directory, and offers it through a share chooser. Returns false only when PNG
     * compression reports failure; a null bitmap or a caught exception still returns true.
     */
    public boolean SharePng(View view){
        //从控制器中获取其缓存的Bitmap,设置是否可用       
        getWindow().getDecorView().setDrawingCacheEnabled(true);
        getWindow().getDecorView().buildDrawingCache();
        //从控制器中获取其缓存的Bitmap
        Bitmap bmp = getWindow().getDecorView().getDrawingCache();
        if(bmp!=null){
            try{
	        	File fileDir = new File(getFilesDir(), "");
	        	// Deleting every earlier "screens" file first leaves at most one screenshot in the
	        	// files directory.
	        	File[] childFiles = fileDir.listFiles(); 
	        	for(int i=0;i < childFiles.length;i++){
	               if(childFiles[i].getName().startsWith("screens"))
	                  childFiles[i].delete();
	        	}
            	// The file name uses minutes and seconds, so a capture at 10:07:42 is written as
            	// screens0742.png.
            	SimpleDateFormat formatter = new  SimpleDateFormat("mmss");
            	Date date =  new Date(System.currentTimeMillis());
            	String strfname = "screens" + formatter.format(date)+".png";
            	File file = new File(getFilesDir(), strfname);
                FileOutputStream fos = new FileOutputStream(file);
                //采用压缩转档方法
                boolean bSuccess = bmp.compress(Bitmap.CompressFormat.PNG,100, fos);
                if(!bSuccess){
                	fos.close();
                	Toast.makeText(this,  getString(R.string.share_fail), Toast.LENGTH_SHORT).show();
                	return false;
                }
                //调用flush()方法，更新BufferStream
                fos.flush();
                //结束OutputStream
                fos.close();
                
                // The file is shared as a content URI resolved through the FileProvider registered
                // under this authority.
                Uri uri = FileProvider.getUriForFile(view.getContext(), "com.telratix.zixuan.FileProvider", file);
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Without the read grant, the receiving app could not open the content URI.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setType("image/*");
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				Intent chooserIntent = Intent.createChooser(intent, "请选择");
				try {
					view.getContext().startActivity(chooserIntent);
				} catch (ActivityNotFoundException ex) {
				    ex.printStackTrace();
				}
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

	public void SetRating(String cid, Double rating){
		feedbacks.put(cid, rating);
	}
	
	/**
	 * Returns -1 for ids that have no rating, because unboxing a missing Double would throw.
	 */
	public double GetRating(String cid){
		if(feedbacks.get(cid)==null) return -1;
		return feedbacks.get(cid);
	}
	
	/**
	 * Binds the static chart and its ten star buttons; tapping a box refills the buttons and shows
	 * the first star's explanation.
	 */
	private void initViewStarmap(View v){
		starView = (ZiWeiChartView)v.findViewById(R.id.my_view);
		textView = (TextView)v.findViewById(R.id.bottom_textview);
		btnStars = new Button[10];
		btnStars[0] = (Button)v.findViewById(R.id.star1);
		btnStars[1] = (Button)v.findViewById(R.id.star2);
		btnStars[2] = (Button)v.findViewById(R.id.star3);
		btnStars[3] = (Button)v.findViewById(R.id.star4);
		btnStars[4] = (Button)v.findViewById(R.id.star5);
		btnStars[5] = (Button)v.findViewById(R.id.star6);
		btnStars[6] = (Button)v.findViewById(R.id.star7);
		btnStars[7] = (Button)v.findViewById(R.id.star8);
		btnStars[8] = (Button)v.findViewById(R.id.star9);
		btnStars[9] = (Button)v.findViewById(R.id.star10);
		textView.setMovementMethod(LinkMovementMethod.getInstance());   
		
		starView.setOnBoxClickListener(new ZiWeiChartView.OnBoxClickListener() {  
			public void onBoxClick(int index) {
				int ip = 0;
				if(starModels==null) return;
				// Only indexes below 12 fill buttons. For index 12, ip stays 0 and the hiding loop
				// skips every button, so the buttons from the previous tap stay visible.
				if(index < 12){ //场景1 9点击，按钮显示
					// The three star arrays of the box are shown in order; null and empty names
					// are skipped and take no button.
					String tempS1[] = starModels.getStars().get(index).getStarsArray1();
					for(int i=0;i<tempS1.length;i++){
						if(tempS1[i] == null) continue;
						if(tempS1[i].length() == 0) continue;
		            	btnStars[ip].setText(tempS1[i].substring(0,2));
		            	btnStars[ip].setVisibility(View.VISIBLE);
		            	ip++;
					}
					String tempS2[] = starModels.getStars().get(index).getStarsArray2();
					for(int i=0;i<tempS2.length;i++){
						if(tempS2[i] == null) continue;
						if(tempS2[i].length() == 0) continue;
		            	btnStars[ip].setText(tempS2[i].substring(0,2));
		            	btnStars[ip].setVisibility(View.VISIBLE);
		            	ip++;
					}
					String tempS3[] = starModels.getStars().get(index).getStarsArray3();
					for(int i=0;i<tempS3.length;i++){
						if(tempS3[i] == null) continue;
						if(tempS3[i].length() == 0) continue;
						// Only the third array stops at ten entries.
						if(ip >= 10) continue;
		            	btnStars[ip].setText(tempS3[i].substring(0,2));
		            	btnStars[ip].setVisibility(View.VISIBLE);
		            	ip++;
					}
				}
				//按钮显示
		        for (int i = 0; i < ip; i++) {
		        	  // Each tap replaces the listeners of the buttons it filled.
		        	  btnStars[i].setOnClickListener(new OnClickListener() {
							String explaination;
							
							@Override
							public void onClick(View arg0) {
								String star = ((Button)arg0).getText().toString();
								// An explanation is wrapped in an HTML head that declares UTF-8
								// before Html.fromHtml; a missing explanation clears the text
								// view.
								explaination = mStarExp.get(star);
								if (explaination != null){
									if(explaination.length()!=0)
									  explaination = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /></head>" + explaination + "</html>";
									else textView.setText("");
									textView.setText(Html.fromHtml(explaination));
									// Resets the scroll so that a new explanation starts at its
									// top.
									textView.scrollTo(0, 0);
								}
								else
									textView.setText("");
							}
						});
				}
				//剩余按钮隐藏
				for(;ip<10;ip++)
					if(index!=12) btnStars[ip].setVisibility(View.INVISIBLE);
				// Clicking button 0 shows the first star's explanation right away.
				btnStars[0].performClick();
			}}); 	
	}
	
	/**
	 * Wires the date-driven chart. Tags 0 to 4 on the level buttons and spinners let the shared
	 * listeners know their level, and the level buttons start disabled.
	 */
	private void initViewStarmapYmd(View v){
		ymdStarView = (ZiWeiChartView)v.findViewById(R.id.my_view);
		btnYmdSel = new Button[10];
		btnYmdSel[0] = (Button)v.findViewById(R.id.ymdsel1);
		btnYmdSel[1] = (Button)v.findViewById(R.id.ymdsel2);
		btnYmdSel[2] = (Button)v.findViewById(R.id.ymdsel3);
		btnYmdSel[3] = (Button)v.findViewById(R.id.ymdsel4);
		btnYmdSel[4] = (Button)v.findViewById(R.id.ymdsel5);
		btnYmdSel[5] = (Button)v.findViewById(R.id.ymdselinc);
		btnYmdSel[6] = (Button)v.findViewById(R.id.ymdseldec);
		spinYmdSel = new Spinner[5];
		spinYmdSel[0] = (Spinner)v.findViewById(R.id.level_sel_yun);
		spinYmdSel[1] = (Spinner)v.findViewById(R.id.level_sel_nian);
		spinYmdSel[2] = (Spinner)v.findViewById(R.id.level_sel_yue);
		spinYmdSel[3] = (Spinner)v.findViewById(R.id.level_sel_ri);
		spinYmdSel[4] = (Spinner)v.findViewById(R.id.level_sel_shi);
		for(int i=0;i<=4;i++){
			btnYmdSel[i].setTag(i);
			spinYmdSel[i].setTag(i);
			btnYmdSel[i].setEnabled(false);
		}
		ymdStarView.setOnBoxClickListener(new ZiWeiChartView.OnBoxClickListener() {  
			public void onBoxClick(int index) {
				if(starModels==null) return;
			}
	    });
		ymdStarView.setOnLongClickListener(new OnLongClickListener() {			
			@Override
			public boolean onLongClick(View v) {
				// Long press with no palace selected (iCurPalSel is -1) shares a screenshot of
				// this page.
				if(ymdStarView.iCurPalSel == -1) //时间控制星图，且非某个宫，长按到星图则分享截屏
				   SharePng(viewStarmapYmd);
				// At levels 0 to 2, selects the item in the current level's spinner whose id
				// equals the selected palace. For example, at level 1 with palace 5 selected, the
				// item with GetID() 5 is chosen, which fires that spinner's cascade listener.
				if(ymdStarView.iCurYmdLevel>=3) return false;
				for(int i = 0; i<spinYmdSel[ymdStarView.iCurYmdLevel].getCount();  i++){
					 @SuppressWarnings("unchecked")
					ArrayAdapter<CSpinnerItem> adapter = (ArrayAdapter<CSpinnerItem>)spinYmdSel[ymdStarView.iCurYmdLevel].getAdapter();
					 if(adapter.getItem(i).GetID() == ymdStarView.iCurPalSel){
						 spinYmdSel[ymdStarView.iCurYmdLevel].setSelection(i);
					 } 
				}
				return false;
			}
		});
		for (int i = 0; i < 5; i++) {
			btnYmdSel[i].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					int btnidx = (Integer)arg0.getTag();
					//用户点击时辰按钮且spn没有被选择，则初始化为今日
					if(btnidx==4 && spinYmdSel[3].getSelectedItemPosition() == -1){
						bSetYmdToday = true;
						spinYmdSel[0].setSelection(ymdStarView.iSelforToday[0]);
					}
					else{
						// Otherwise the chart switches to that level, centering and selecting the
						// stored position for it, then redraws.
						ymdStarView.iCurYmdLevel = btnidx;
						ymdStarView.iCurMingPos = ymdStarView.iYmdMingPos[btnidx];
						ymdStarView.iCurPalSel = ymdStarView.iYmdMingPos[btnidx];
						ymdStarView.postInvalidate();
					}
				}
			});
			Log.i("restore","try to set OnItemSelectedListener now");
			spinYmdSel[i].setOnItemSelectedListener( new OnItemSelectedListener(){
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                	@SuppressWarnings("unused")
					int iSelID = ((CSpinnerItem)arg0.getSelectedItem()).GetID();
                	// iptr is one past this spinner's level, so it is both the index of the next
                	// spinner and the level number passed to setYmdSel.
                	int iptr = (Integer)(arg0.getTag()) + 1;
        			// Position 0 is not accepted: if a position was stored earlier it is
        			// reselected, and that fires this listener again with the stored position.
        			if(spinYmdSel[iptr-1].getSelectedItemPosition() == 0){
        				if(iSpinSel[iptr-1]>0)
        					spinYmdSel[iptr-1].setSelection(iSpinSel[iptr-1]);
        			}else{
	        			// A changed selection invalidates all deeper levels; for example, changing
	        			// level 1 (iptr 2) resets iSpinSel[2] to iSpinSel[4] to -1.
	        			if(spinYmdSel[iptr-1].getSelectedItemPosition()!=iSpinSel[iptr-1])
	        				for(int j=iptr; j<=4; j++)
	        					iSpinSel[j] = -1;
	        			// A choice at level 1 or deeper records "ymdknowhow"; the SIGNSTAR handler
	        			// reads it and then skips auto-selecting position 2 at level 0.
	        			if(iptr>1){
	        				editor = prefs.edit();
	        				editor.putBoolean("ymdknowhow", true);
	        				editor.commit();		
	        			}
        			}
        			// Every deeper spinner is emptied and disabled here; only the next one is
        			// rebuilt below, and only when setYmdSel succeeds.
        			for(int j = iptr;j<=4;j++){
        				spinYmdSel[j].setAdapter(null);
        				spinYmdSel[j].setEnabled(false);
        				btnYmdSel[j].setEnabled(false);
        			}
        			// Position 0 at level 0 keeps the time button usable so the today cascade can
        			// still start.
        			if(iptr==1 && spinYmdSel[0].getSelectedItemPosition() == 0) btnYmdSel[4].setEnabled(true);
        			// The month level (iptr 3) stores its value text in the chart, and the day
        			// level (iptr 4) does the same on the next check.
        			if(iptr == 3)
						ymdStarView.strCurMonth = ((CSpinnerItem)arg0.getSelectedItem()).GetValue();
    				if(iptr == 4)
    					ymdStarView.strCurDay = ((CSpinnerItem)arg0.getSelectedItem()).GetValue();
					// Position minus one is passed with the item id. A return of 0 builds the next
					// spinner from getSpinnerItems(level + 2); for example, tag 1 fills
					// spinYmdSel[2] from getSpinnerItems(3).
					if(ymdStarView.setYmdSel(iptr, spinYmdSel[iptr-1].getSelectedItemPosition()-1, ((CSpinnerItem)arg0.getSelectedItem()).GetID())==0){
        				if(((CSpinnerItem)arg0.getSelectedItem()).GetID()!= -1 && iptr<=4){
        					@SuppressWarnings("unchecked")
							ArrayAdapter<CSpinnerItem> adapter = new ArrayAdapter<CSpinnerItem> (ConclusionActivity.this,R.layout.spinner_item,ymdStarView.getSpinnerItems((Integer)(arg0.getTag())+2));
        	        		spinYmdSel[iptr].setAdapter(adapter);
        	        		spinYmdSel[iptr].setEnabled(true);
        					btnYmdSel[iptr].setEnabled(true);     
        					// During the today cascade, levels 1 and 2 preset the next spinner to
        					// today. At iptr 3 the day is preset and the flag is cleared, so the
        					// last spinner is left for the user.
        					if(bSetYmdToday){
        						if(iptr<=2)
        							spinYmdSel[iptr].setSelection(ymdStarView.iSelforToday[iptr]);
        						if(iptr==3){
        							spinYmdSel[iptr].setSelection(ymdStarView.iSelforToday[iptr]);
        							bSetYmdToday = false;
        						}
        					}
        					if(iptr==4){
        						// Spinner does not call onItemSelected when the same item is
        						// chosen again, so touching the last spinner re-sends its current
        						// item as level 5.
        						spinYmdSel[4].setOnTouchListener(new OnTouchListener(){
        					        @Override
        					        public boolean onTouch(View arg0, MotionEvent arg1) {  
        		    					int iptr = 5;
        					        	ymdStarView.setYmdSel(iptr, spinYmdSel[iptr-1].getSelectedItemPosition()-1, ((CSpinnerItem)spinYmdSel[iptr-1].getSelectedItem()).GetID());
        					        	return false;
        					        } 
        						});
        					}
        				}
						// The position is stored only after setYmdSel has accepted it.
						iSpinSel[iptr-1] = spinYmdSel[iptr-1].getSelectedItemPosition();
        				Log.i("restore","OnItemSelectedListener finished");
        			}  
                }
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
		}
		btnYmdSel[5].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Increment and decrement move the spinner one index above the current level; for
				// example, at level 2 they move spinYmdSel[1]. At level 0 they do nothing.
				int btnidx = ymdStarView.iCurYmdLevel - 1;
				if(btnidx<0||btnidx>4) return;
				if(spinYmdSel[btnidx].getSelectedItemPosition() + 1 < spinYmdSel[btnidx].getCount())
					spinYmdSel[btnidx].setSelection(spinYmdSel[btnidx].getSelectedItemPosition() + 1);
			}
		});
		btnYmdSel[6].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				int btnidx = ymdStarView.iCurYmdLevel - 1;
				if(btnidx<0||btnidx>4) return;
				// Stops at position 1 so the button never reaches position 0, which the cascade
				// listener rejects.
				if(spinYmdSel[btnidx].getSelectedItemPosition() > 1)
					spinYmdSel[btnidx].setSelection(spinYmdSel[btnidx].getSelectedItemPosition() - 1);
			}
		});
	}
	
	/**
	 * Binds the per-palace list and the feedback button; a palace click sets iCurPal and shows
	 * that palace's conclusions through a new ConclusionAdapter.
	 */
	private void initViewConc(View v){
		conclusionList = (ListView)v.findViewById(R.id.conclusions_listview);
		btnPal = new Button[12];
		btnPal[0] = (Button)v.findViewById(R.id.gongsel1);
		btnPal[1] = (Button)v.findViewById(R.id.gongsel2);
		btnPal[2] = (Button)v.findViewById(R.id.gongsel3);
		btnPal[3] = (Button)v.findViewById(R.id.gongsel4);
		btnPal[4] = (Button)v.findViewById(R.id.gongsel5);
		btnPal[5] = (Button)v.findViewById(R.id.gongsel6);
		btnPal[6] = (Button)v.findViewById(R.id.gongsel7);
		btnPal[7] = (Button)v.findViewById(R.id.gongsel8);
		btnPal[8] = (Button)v.findViewById(R.id.gongsel9);
		btnPal[9] = (Button)v.findViewById(R.id.gongsel10);
		btnPal[10] = (Button)v.findViewById(R.id.gongsel11);
		btnPal[11] = (Button)v.findViewById(R.id.gongsel12);
        btnSubmit = (Button)v.findViewById(R.id.feedback);
        btnSubmit.setOnClickListener(new OnClickListener(){
    		@Override
    		public void onClick(View arg0) {
    			ShowEnsureDlg();
    		}});
		for (int i = 0; i < 12; i++) {
			// Palace buttons stay disabled until conclusions arrive, unless this person's feedback
			// flag was already stored; button 0 is enabled either way.
			if(!bFeedbacked) btnPal[i].setEnabled(false);
			btnPal[i].setTag(i);
			btnPal[i].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if(cncresl==null) return;
					Button b = (Button)arg0;
					int iTag = (Integer)b.getTag();
					iCurPal = iTag;
					ConclusionGroupModel model = cncresl.getConclusionall().get(iTag);
					ConclusionAdapter tAdapter = new ConclusionAdapter(model.getConclusions(),ConclusionActivity.this);
					conclusionList.setAdapter(tAdapter);
				}
			});
		}
		iCurPal = 0;
		btnPal[0].setEnabled(true);
		// Submit starts disabled; once a submit is confirmed, ShowEnsureDlg disables it again.
		btnSubmit.setEnabled(false);
		tipBottom = (TextView)v.findViewById(R.id.textViewTips);
	}

	/**
	 * Binds the two XL groups the same way, with the tag indexing cncXL, plus a help button that
	 * opens HelpActivity on a fixed page address.
	 */
	private void initViewConcXL(View v){
		conclusionListXL = (ListView)v.findViewById(R.id.conclusionxl_listview);
		btnXL = new Button[2];
		btnXL[0] = (Button)v.findViewById(R.id.dayunfx);
		btnXL[1] = (Button)v.findViewById(R.id.liunianfx);
		btnExp = (Button)v.findViewById(R.id.shuoming);
		btnLink = (Button)v.findViewById(R.id.minglishi);
		btnLink.setEnabled(false);
        btnSubmitXL = (Button)v.findViewById(R.id.feedbackxl);
        btnSubmitXL.setOnClickListener(new OnClickListener(){
    		@Override
    		public void onClick(View arg0) {
    			ShowEnsureDlgXL();
    		}});
		for (int i = 0; i < 2; i++) {
			// Level buttons other than 0 stay disabled unless XL feedback was already stored for
			// this person.
			if(!bXLFeedbacked) btnXL[i].setEnabled(false);
			btnXL[i].setTag(i);
			btnXL[i].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if(cncresl==null) return;
					Button b = (Button)arg0;
					int iTag = (Integer)b.getTag();
					iCurXLLevel = iTag;
					ConclusionXLAdapter tAdapter = new ConclusionXLAdapter(cncXL[iTag].getConclusions(),ConclusionActivity.this);
					conclusionListXL.setAdapter(tAdapter);
				}
			});
		}
		iCurXLLevel = 0;
		btnXL[0].setEnabled(true);
		btnSubmitXL.setEnabled(false);
		btnExp.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent helpIntent = new Intent(ConclusionActivity.this,HelpActivity.class);
				helpIntent.putExtra("url", "https://www.help-site.example/help.htm");
				startActivity(helpIntent);
			}
		});
	}
	
    /**
     * Builds the title menu with delete, edit and duplicate. Clicks are dispatched by comparing
     * item titles with the same string resources, so the order of the items does not matter.
     */
    private void initPopupMenu() {
        titlePopup = new TitlePopup(this, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        // 给标题栏菜单添加条目
        titlePopup.addAction(new ActionItem(this, getString(R.string.deleteperson), R.drawable.menu_deleteperson));
        titlePopup.addAction(new ActionItem(this, getString(R.string.editperson), R.drawable.menu_editperson));
        titlePopup.addAction(new ActionItem(this, getString(R.string.duplicateperson), R.drawable.menu_helpsupport));
        // 给标题栏菜单条目设置点击监听器
        titlePopup.setItemOnClickListener(new OnItemOnClickListener() {
            @Override
            public void onItemClick(ActionItem item, int position) {
                if (item.getmTitle().toString().trim().equals(getString(R.string.deleteperson))) {
                	AlertDialog.Builder builder = new AlertDialog.Builder(ConclusionActivity.this);  
                	builder.setMessage(getString(R.string.suretodel));  
                	builder.setTitle(R.string.ensuredel);  
                	builder.setPositiveButton(getString(R.string.ensureyes), new DialogInterface.OnClickListener() {  
                		public void onClick(DialogInterface dialog, int which) {
    		    			// This fixed person id is refused for all three actions with a toast.
    		    			if(iPersonid == 789){
    		    				dialog.dismiss();
    		    				Toast.makeText(ConclusionActivity.this, getString(R.string.donotdel789), Toast.LENGTH_SHORT).show();
    		    			}else{
    		    				dialog.dismiss();
    		    				StringBuffer param_json = new StringBuffer(128);
    		    				String request = "deleteperson";
    		    				// The delete reply comes back on mHandler as SIGNDELPERSON.
    		    				param_json.append("\"request\":\"" + request + "\",\"personid\":" + iPersonid);
    		    				int signflag = SIGNDELPERSON;
    		    				app.SendRequest(param_json.toString(), mHandler, signflag, 0, 0);
    		    			}
    		    		}});
    		    		builder.setNegativeButton(getString(R.string.ensureno), new DialogInterface.OnClickListener() {  
    		    			public void onClick(DialogInterface dialog, int which) {
    		    				dialog.dismiss();
    		    			}  
    		    		});  
                    builder.create().show(); 
                }
                if (item.getmTitle().toString().trim().equals(getString(R.string.editperson))) {
                	AlertDialog.Builder builder = new AlertDialog.Builder(ConclusionActivity.this);  
                	builder.setMessage(getString(R.string.suretoedit));  
                	builder.setTitle(R.string.ensureedit);  
                	builder.setPositiveButton(getString(R.string.ensureyes), new DialogInterface.OnClickListener() {  
                		public void onClick(DialogInterface dialog, int which) {
    		    			if(iPersonid == 789){
    		    				dialog.dismiss();
    		    				Toast.makeText(ConclusionActivity.this, getString(R.string.donotdel789), Toast.LENGTH_SHORT).show();
    		    			}else{
    		    				dialog.dismiss();
					    		// Edit and duplicate hand the id, name and birthday to
					    		// AddPersonActivity, set result 1 and close this screen.
					    		Intent addIntent = new Intent(ConclusionActivity.this,AddPersonActivity.class);
					    		addIntent.putExtra("action", "editperson");
					    		addIntent.putExtra("personid", iPersonid);
					    		addIntent.putExtra("name", starModels.getName().trim());
					    		addIntent.putExtra("birthday", starModels.getBirthday().trim());
			            		startActivityForResult(addIntent,SIGNEDITPERSON);
			            		setResult(1);
			            		finish();
    		    			}
    		    		}});
    		    		builder.setNegativeButton(getString(R.string.ensureno), new DialogInterface.OnClickListener() {  
    		    			public void onClick(DialogInterface dialog, int which) {
    		    				dialog.dismiss();
    		    			}  
    		    		});  
                    builder.create().show(); 
                		 
                }
                if (item.getmTitle().toString().trim().equals(getString(R.string.duplicateperson))) {
                	AlertDialog.Builder builder = new AlertDialog.Builder(ConclusionActivity.this);  
                	builder.setMessage(getString(R.string.suretodup));  
                	builder.setTitle(R.string.ensuredup);  
                	builder.setPositiveButton(getString(R.string.ensureyes), new DialogInterface.OnClickListener() {  
                		public void onClick(DialogInterface dialog, int which) {
    		    			if(iPersonid == 789){
    		    				dialog.dismiss();
    		    				Toast.makeText(ConclusionActivity.this, getString(R.string.donotdel789), Toast.LENGTH_SHORT).show();
    		    			}else{
    		    				dialog.dismiss();
					    		Intent addIntent = new Intent(ConclusionActivity.this,AddPersonActivity.class);
					    		addIntent.putExtra("action", "duplicateperson");
					    		addIntent.putExtra("personid", iPersonid);
					    		addIntent.putExtra("name", starModels.getName().trim());
					    		addIntent.putExtra("birthday", starModels.getBirthday().trim());
			            		startActivityForResult(addIntent,SIGNDUPLICATEPERSON);
			            		setResult(1);
			            		finish();
    		    			}
    		    		}});
    		    		builder.setNegativeButton(getString(R.string.ensureno), new DialogInterface.OnClickListener() {  
    		    			public void onClick(DialogInterface dialog, int which) {
    		    				dialog.dismiss();
    		    			}  
    		    		});  
                    builder.create().show(); 
                }
            }
        });
    }    
	
	/**
	 * Reads the person id, the starcomp flag and the start page from the intent. The feedback
	 * flags are loaded before the pages are built, because initViewConc and initViewConcXL read
	 * them. The progress dialog cannot be cancelled and stays up until a reply dismisses it or the
	 * activity finishes.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//View - star combines, list - conclusions
		app = (ZixuanApplication) this.getApplicationContext();
		Intent intent = getIntent();
		iPersonid = intent.getIntExtra("pid", 0);
		bstarcomp = intent.getBooleanExtra("starcomp", false);
		String startv = intent.getStringExtra("startview");
		feedbacks = new HashMap<>();

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);// 进度框以外无法点取消
		progressDialog.setMessage(getString(R.string.plswait));
		progressDialog.show();
		prefs = getSharedPreferences("myPrefs", MODE_PRIVATE); 
		bFeedbacked = prefs.getBoolean(String.valueOf(iPersonid)+"_fb", false);
		bXLFeedbacked = prefs.getBoolean(String.valueOf(iPersonid)+"_fbxl", false);
		bEverFeedbacked = prefs.getBoolean("everfeedbacked", false);		
		// 设置标题栏控件
        titleCenter = (TextView) findViewById(R.id.title_center);
        titleCenter.setText(getString(R.string.tConclusions));
        titleRight = (TextView) findViewById(R.id.title_right);
        titleRight.setText(getString(R.string.tMenu));
        titleRight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                titlePopup.show(v,1);
            }
        });
        initPopupMenu();
		// 实例化ViewPager
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		LayoutInflater inflater = getLayoutInflater();
		viewList = new ArrayList<View>();
		
		// With starcomp the page order is chart, date chart, conclusions, XL; without it, only the
		// last two pages exist.
		if(bstarcomp){
			titleCenter.setText(getString(R.string.tStarComp_Conc));
			viewStarmap = inflater.inflate(R.layout.view_starmap, null);
			viewList.add(viewStarmap);
			initViewStarmap(viewStarmap);
		}

		if(bstarcomp){
			viewStarmapYmd = inflater.inflate(R.layout.view_starmap_ymd, null);
			viewList.add(viewStarmapYmd);
			initViewStarmapYmd(viewStarmapYmd);
		}

		//在此添加后续page
		viewConclusion = inflater.inflate(R.layout.view_conclusion, null);
		viewList.add(viewConclusion);
		initViewConc(viewConclusion);
		viewConclusionxl = inflater.inflate(R.layout.view_conclusionxl, null);
		viewList.add(viewConclusionxl);
		initViewConcXL(viewConclusionxl);
		// All views are inflated up front; the adapter attaches and detaches them, and each view
		// is its own page key.
		pagerAdapter = new PagerAdapter(){
			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}
			@Override
			public int getCount() {
				return viewList.size();
			}
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView(viewList.get(position));
			}
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(viewList.get(position));
				return viewList.get(position);
			}
		};
		// 绑定适配器
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new OnMyPageChangeListener());
        // "C" opens the date chart at index 1 and "X" opens the XL page at index 3; both apply
        // only when the chart pages exist.
        if(startv.compareTo("C") == 0 && bstarcomp)  viewPager.setCurrentItem(1);
        if(startv.compareTo("X") == 0 && bstarcomp)  viewPager.setCurrentItem(3);
		//read star explanation from file
		readstarexp();
		readcond();
		getData();
		// 处理屏幕旋转的变量恢复
		if (savedInstanceState != null) {
			iSpinSel = savedInstanceState.getIntArray("spinneridx");
		}
	}
	
	/**
	 * Sends two requests only when starcomp is set; their replies reach mHandler as SIGNSTAR and
	 * SIGNCONC, in whatever order they arrive.
	 */
	private void getData() {
		int signflag;

		if (bstarcomp) {
			// 处理数据请求
			StringBuffer param_json = new StringBuffer(1024);
			String request = "starcomposition";
			param_json.append("\"request\":\"" + request + "\",\"personid\":" + iPersonid);
			signflag = SIGNSTAR;
			app.SendRequest(param_json.toString(), mHandler, signflag, 1, 1);

			StringBuffer param_jsonc = new StringBuffer(1024);
			request = "conclusion";
			param_jsonc.append("\"request\":\"" + request + "\",\"personid\":" + iPersonid);
			app.SendRequest(param_jsonc.toString(), mHandler, SIGNCONC, 1, 1);
		}
	}
	
	/**
	 * Reads the whole asset into memory and parses it; on an I/O or JSON error, mJsonObj stays
	 * null.
	 */
	private void initStarJson() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			InputStream is = getAssets().open("stars.json");
			byte[] buf = new byte[1024];
			int len;
			while ((len = is.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			mJsonObj = new JSONObject(out.toString());
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Fills mStarExp from the "stars" array of name and text pairs; a malformed entry stops the
	 * loop, and earlier entries are kept. The parsed object is dropped afterwards.
	 */
	private void readstarexp() {
		initStarJson();
		if (mJsonObj != null) {
			try {
				JSONArray jsonArray = mJsonObj.getJSONArray("stars");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject json = jsonArray.getJSONObject(i);
					String name = json.getString("name");
					String explanation = json.getString("text");
					mStarExp.put(name, explanation);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		mJsonObj = null;
	}
	/**
	 * Reads cond.json from the app's files directory through an absolute data path. A missing file
	 * or an I/O error is ignored silently and leaves mJsonCond null.
	 */
	private void initCondJson() {
		try {
			StringBuffer sb = new StringBuffer();
			FileInputStream input = new FileInputStream(new File(
					Environment.getDataDirectory().getAbsolutePath()
							+ "/data/com.telratix.zixuan/files/cond.json"));
			byte[] buf = new byte[1024];
			int len;
			while ((len = input.read(buf)) != -1) {
				sb.append(new String(buf, 0, len, "utf-8"));
			}
			input.close();
			mJsonCond = new JSONObject(sb.toString());
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Fills mCondMap from the "conditions" array of id and cond pairs, then drops the parsed
	 * object.
	 */
	private void readcond() {
		initCondJson();
		if (mJsonCond != null) {
			try {
				JSONArray jsonArray = mJsonCond.getJSONArray("conditions");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject json = jsonArray.getJSONObject(i);
					int id = json.getInt("id");
					String strcond = json.getString("cond");
					mCondMap.put(id, strcond);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		mJsonCond = null;
	}

	
	/**
	 * Created on the UI thread, so the replies handled here may touch views directly.
	 */
	@SuppressLint("HandlerLeak") private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SIGNSTAR:
					// A null reply shows an error and finishes. A result other than 0 does the
					// same; a null parse result does nothing here.
					starModels = null;
					if (msg.obj != null) {
						starModels = GsonTools.getStars((String)msg.obj);
					}else{
						Toast.makeText(ConclusionActivity.this, getString(R.string.commerror), Toast.LENGTH_SHORT).show();
						finish();
					}
					if(starModels != null){
						if(starModels.result == 0){
							Log.e("tes sv", "star.size=" + starModels.getStars().size());
							List<StarModel> starsNew = new ArrayList<StarModel>();
							// Only the first twelve star models go to both charts.
							for(int i=0;i<12;i++) starsNew.add(i, starModels.getStars().get(i));
							starView.setSihuaString(starModels.getPaipanOpt());
							ymdStarView.setSihuaString(starModels.getPaipanOpt());
						    starView.setModels(starsNew);
						    ymdStarView.setModels(starsNew);
						    ymdStarView.bDrawYmd = true;
		                    Center center = new Center();
		                    center.setUsername(starModels.getName().trim());//姓名
		                    center.setSolar(starModels.getBirthday().trim());//生日
		                    center.setLunar(starModels.getBirthdayc().trim());//农历
		                    center.setTitle1(starModels.getExtrainfo1().trim());//命格
		                    center.setTitle2(starModels.getExtrainfo2().trim());//五行局
		                    starView.setCenter(center);
		                    ymdStarView.setCenter(center);
		    				@SuppressWarnings("unchecked")
							ArrayAdapter<CSpinnerItem> adapter = new ArrayAdapter<CSpinnerItem> (ConclusionActivity.this,R.layout.spinner_item,ymdStarView.getSpinnerItems(1));
	        	    		spinYmdSel[0].setAdapter(adapter);
	        	    		boolean oldmode = prefs.getBoolean("ymdknowhow", false);
	        	    		// Until "ymdknowhow" is stored, position 2 is selected automatically,
	        	    		// and that runs the cascade listener.
	        	    		if(!oldmode) spinYmdSel[0].setSelection(2,true);
	        				btnYmdSel[0].setEnabled(true);
	        				btnYmdSel[4].setEnabled(true);
			                progressDialog.dismiss();
						}else{ 
							//返回
							Toast.makeText(ConclusionActivity.this, getString(R.string.commerror2), Toast.LENGTH_SHORT).show();
							finish();
						}
					}
					break;
				case SIGNFEEDBACK: //feedback
					if (msg.obj != null) {
						try {
							 // A feedback reply with a nonzero result stops here; only the JSON is
							 // parsed.
							 mFBResult = new JSONObject((String)msg.obj);
							 Integer result = mFBResult.getInt("result");
							 if(result!=0) break;
							 Integer points = mFBResult.getInt("points");
							 Integer pointsadd = mFBResult.getInt("pointsadd");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				case SIGNCONC: //conclusion
					// Same null and error handling as the star reply.
					cncresl=null;
					if (msg.obj != null) {
						cncresl = GsonTools.getConclusionResult((String)msg.obj);
					}else{
						Toast.makeText(ConclusionActivity.this, getString(R.string.commerror), Toast.LENGTH_SHORT).show();
						finish();
					}
					if(cncresl != null){
						if(cncresl.result == 0){
							
							cncXL = new ConclusionXLGrpModel[2];
							// Enables palace buttons from 0 up to and including the first one with
							// conclusions. For example, if palaces 0 and 1 are empty and palace 2
							// is not, buttons 0 to 2 are enabled; if all are empty, all twelve
							// are.
							for(int i = 0; i<12; i++){
								btnPal[i].setEnabled(true);
								ConclusionGroupModel model = cncresl.getConclusionall().get(i);
								if(!model.getConclusions().isEmpty())
									break;
							}
							btnPal[0].performClick();
							// With XL data, both groups are parsed from the same reply and group 0
							// is shown. Otherwise index 3, the XL page in the four-page order, is
							// removed and the adapter is notified.
							if(cncresl.withxl==1){
							  cncXL[0] = GsonTools.getConclusionXL((String)msg.obj, "DYConcAll", getApplicationContext());
							  cncXL[1] = GsonTools.getConclusionXL((String)msg.obj, "LNConcAll", getApplicationContext());
							  btnXL[0].performClick(); 
							}else{
								viewList.remove(3);      
								pagerAdapter.notifyDataSetChanged(); 
							}
	        				btnYmdSel[0].setEnabled(true);
	        				btnYmdSel[4].setEnabled(true);
			                progressDialog.dismiss();
						}else{
							Toast.makeText(ConclusionActivity.this, getString(R.string.commerror2), Toast.LENGTH_SHORT).show();
							finish();
						}
					}
					
					break;
				case SIGNDELPERSON:
	        	    if (msg.obj != null) {
						Toast.makeText(ConclusionActivity.this, getString(R.string.persondeleted), Toast.LENGTH_SHORT).show();
						setResult(1);
						finish();
	        	    }else{
	        	    	Toast.makeText(ConclusionActivity.this, getString(R.string.commerror), Toast.LENGTH_SHORT).show();
	        	    }
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Asks for confirmation before sending the conclusion ratings. bEverFeedbacked is set before
	 * SendFeedback because SendFeedback writes it to preferences.
	 */
	protected void ShowEnsureDlg() {
		  AlertDialog.Builder builder = new AlertDialog.Builder(this);  
		  builder.setMessage(R.string.ensurefb);  
		  builder.setTitle(R.string.ensuretitle);  
		  builder.setPositiveButton(getString(R.string.ensureyes), new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			    bEverFeedbacked = true;
				SendFeedback(0);
				bFeedbacked = true;
				btnSubmit.setEnabled(false);
    			feedbacks.clear();
			}});
		  builder.setNegativeButton(getString(R.string.ensureno), new DialogInterface.OnClickListener() {  
			  
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}  
		  });  
		  builder.create().show();  		
	}
	
	/**
	 * Same confirmation flow for the XL ratings, sent as feedback type 1.
	 */
	protected void ShowEnsureDlgXL() {
		  AlertDialog.Builder builder = new AlertDialog.Builder(this);  
		  builder.setMessage(R.string.ensurefb);  
		  builder.setTitle(R.string.ensuretitle);  
		  builder.setPositiveButton(getString(R.string.ensureyes), new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				bEverFeedbacked = true;
				SendFeedback(1);
				bXLFeedbacked = true;
				btnSubmitXL.setEnabled(false);
    			feedbacks.clear();
			}});
		  builder.setNegativeButton(getString(R.string.ensureno), new DialogInterface.OnClickListener() {  
			  
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}  
		  });  
		  builder.create().show();  		
	}
	
	/**
	 * Sends the current ratings with feedback type 0 or 1, then stores "<personid>_fb" or
	 * "<personid>_fbxl" as true. The flag is stored even when there are no ratings.
	 */
	private void SendFeedback(int iBMXL){
		String request;
		String strSuffix;
		if(iBMXL==0)
		    strSuffix = "fb";
		else
			strSuffix = "fbxl";			
		// post data to sever
		StringBuffer param_json = new StringBuffer(4096);
		StringBuffer cid_score = new StringBuffer(4096);
		Set<String>keys = feedbacks.keySet();		   
		for (Iterator<String>i=keys.iterator(); i.hasNext();) {
			String key = i.next();		   
			if(cid_score.toString().length() != 0) cid_score.append(",");
			// The id is written unquoted as a JSON number, and the score is the rating doubled and
			// truncated; for example, 3.5 gives 7 and 2.25 gives 4.
			cid_score.append("{\"cid\":" + key + ",\"score\":" + (int)(feedbacks.get(key)*2) + "}");
		}
		request = "feedback";
		param_json.append("\"request\":\"" + request + "\",\"personid\":" + iPersonid + ",\"fbtype\":" + iBMXL + ",\"feedback\":[" + cid_score.toString() + "]");
		int signflag = SIGNFEEDBACK;
		app.SendRequest(param_json.toString(), mHandler, signflag, 0, 0);
		editor = prefs.edit();
		editor.putBoolean(String.valueOf(iPersonid)+"_"+strSuffix, true);
		editor.putBoolean("everfeedbacked", bEverFeedbacked);
		editor.commit();
	}
	
	
	
	private class OnMyPageChangeListener implements
			ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
		@Override
		public void onPageSelected(int page) {
			// Switching pages discards any ratings that were not submitted.
			feedbacks.clear();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back without stored conclusion feedback sends both feedback types with the ratings
		// currently held, which also sets both per-person flags, then closes.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(bFeedbacked==false){
				SendFeedback(0);
				SendFeedback(1);
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putIntArray("spinneridx", iSpinSel);
		savedInstanceState.putInt("curlevel", ymdStarView.iCurYmdLevel);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
}

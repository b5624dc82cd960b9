/*
 * Shows a form that either registers a new user account or adds, edits or duplicates a person
 * record, holding a name, gender, birth date and time, a birthplace longitude and several chart
 * options. onCreate reads the "action" intent extra to pick the mode and prefills fields from
 * other extras. It loads province and city data from the citypos.json asset, first through
 * initJsonData and then initDatas, and the spinner listeners use that data to fill in the
 * longitude. The submit button validates the input, builds a JSON fragment and passes it to the
 * application's SendRequest with mHandler and the mode code. mHandler parses the reply and, when
 * the result is 0, finishes with RESULT_OK.
 */
package com.telratix.zixuan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.telratix.zixuan.utils.MyUIUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddPersonActivity extends BaseActivity {
	private Button btnComeback;    
	private Button btnSubmit;

	private TextView titleMenu; 
	private TextView titleCenter; 	
	private EditText name;
	private ToggleButton tbGender;
	private EditText email;
	private EditText password;
	private EditText repeatpwd;

	private TextView txtEMail;
	private TextView txtpwd;
	private TextView txtpwd2;
	private TextView txttip;

	private DatePicker dtpicker;
	private TimePicker tmpicker;
	private EditText longlitude;
	private Spinner mProvince;
	private Spinner mCity;

	private Spinner mTianDiRen;
	private Spinner mLeadmonth;
	private Spinner mHour0;
	private Spinner mStrength;
	private Spinner mHorsepos;
	private Spinner mWusihua;
	private Spinner mGengsihua;
	private Spinner mRensihua;

	private Spinner mCategory;
	/**
	 * Holds the parsed asset only between initJsonData and initDatas; initDatas sets it back to
	 * null.
	 */
	private JSONObject mJsonObj;
	private String[] mProvinceDatas;
	/**
	 * Maps each province name to its city names; provinces whose entry has no "cities" array have
	 * no key here.
	 */
	private Map<String,String[]> mCitisDatasMap = new HashMap<String,String[]>();
	/**
	 * Maps a city name to its longitude text; if two provinces share a city name, the one read
	 * later overwrites the earlier one.
	 */
	private Map<String,String> mCitisPosMap = new HashMap<String,String>();
	private String mCurrentProviceName;  
	private String mCurrentCityName;

	/**
	 * Holds one of REGISTER, ADDPERSON or EDITPERSON; the same value is later used as the Handler
	 * message code.
	 */
	private      int  action;
	/**
	 * Stays 0 unless the activity was opened with action "editperson", and is always sent as
	 * "personid".
	 */
	private      int  iOldPersonID;
	private      JSONObject  mRegResult;  
	/**
	 * These codes serve both as the form mode and as msg.what in mHandler, so each mode must keep
	 * its own distinct value.
	 */
	private      final static int REGISTER  = 1;
	private      final static int ADDPERSON = 2;
	private      final static int EDITPERSON = 3;
	private      ZixuanApplication  app ;
	/**
	 * Used only by mHandler to save the uid and password hash after a successful registration.
	 */
	SharedPreferences prefs;  
	SharedPreferences.Editor editor;

	/**
	 * Sets the first NumberPicker found to 50*fmulti dp wide and every later one to 45 dp; for
	 * example, fmulti 1.6 gives (int)80.0 = 80 dp for the first.
	 */
	private void resizePicker(FrameLayout tp,double fmulti)
	{
		List<NumberPicker> npList = findNumberPicker(tp);
		int i=0;
		for (NumberPicker np : npList) {
			i++;
			if (i==1)
			{
				resizeNumberPicker(np,(int)(50*fmulti));
			}
			else
			{
				resizeNumberPicker(np,45);
			}
		}

	}

	/**
	 * Searches depth-first; as soon as a LinearLayout child yields any pickers, that nested list
	 * is returned alone and sibling pickers gathered at this level are dropped; returns an empty
	 * list for a null group.
	 */
	private List<NumberPicker> findNumberPicker(ViewGroup viewGroup) {
		List<NumberPicker> npList = new ArrayList<NumberPicker>();
		View child = null;
		if (null != viewGroup) {
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				child = viewGroup.getChildAt(i);
				if (child instanceof NumberPicker) {
					npList.add((NumberPicker) child);
				}
				else if (child instanceof LinearLayout) {
					List<NumberPicker> result = findNumberPicker((ViewGroup)child);
					if (result.size() > 0) {
						return result;
					}
				}
			}
		}
		return npList;
	}

	private void resizeNumberPicker(NumberPicker np,int iwidth){
		// The width is given in dp and converted to pixels, while the height wraps the content;
		// setMargins takes raw pixel values.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MyUIUtils.dip2px(getApplicationContext(), iwidth), LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(2, 0, 2, 0);  
		np.setLayoutParams(params);
	}      

	/**
	 * The position of each entry matters, because onClick turns spinner positions into option
	 * flags, so reordering these arrays changes the flags that are sent.
	 */
	protected void initSpinner() {
		String[] moptionsc = {getString(R.string.cat0), getString(R.string.cat1), getString(R.string.cat2),getString(R.string.cat3),getString(R.string.cat4),getString(R.string.cat5)};
		String[] moptions0 = {getString(R.string.tiandiren0), getString(R.string.tiandiren1), getString(R.string.tiandiren2)};
		String[] moptions1 = {getString(R.string.leapmonth1), getString(R.string.leapmonth2), getString(R.string.leapmonth3)};
		String[] moptions2  = {getString(R.string.hour01)};
		String[] moptions3 = {getString(R.string.strength1), getString(R.string.strength2)};
		String[] moptions4 = {getString(R.string.horsepos1), getString(R.string.horsepos2)};
		String[] moptions5 = {getString(R.string.wusihua1), getString(R.string.wusihua2)};
		String[] moptions6 = {getString(R.string.gengsihua1), getString(R.string.gengsihua2),getString(R.string.gengsihua3),getString(R.string.gengsihua4)};
		String[] moptions7 = {getString(R.string.rensihua1), getString(R.string.rensihua2)};

		mCategory = (Spinner) findViewById(R.id.category);
		ArrayAdapter<String> arrayAdapterc = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, moptionsc);
		mCategory.setAdapter(arrayAdapterc);

		mTianDiRen = (Spinner) findViewById(R.id.tiandiren);
		ArrayAdapter<String> arrayAdapter0 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, moptions0);
		mTianDiRen.setAdapter(arrayAdapter0);

		mLeadmonth = (Spinner) findViewById(R.id.spleapmonth);
		ArrayAdapter<String> arrayAdapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, moptions1);
		mLeadmonth.setAdapter(arrayAdapter1);

		mHour0 = (Spinner) findViewById(R.id.sphour0);
		ArrayAdapter<String> arrayAdapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, moptions2);
		mHour0.setAdapter(arrayAdapter2);    

		mStrength = (Spinner) findViewById(R.id.spstrength);
		ArrayAdapter<String> arrayAdapter3 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, moptions3);
		mStrength.setAdapter(arrayAdapter3);    

		mHorsepos = (Spinner) findViewById(R.id.sphorsepos);
		ArrayAdapter<String> arrayAdapter4 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, moptions4);
		mHorsepos.setAdapter(arrayAdapter4);    

		mWusihua = (Spinner) findViewById(R.id.spwusihua);
		ArrayAdapter<String> arrayAdapter5 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, moptions5);
		mWusihua.setAdapter(arrayAdapter5);    

		mGengsihua = (Spinner) findViewById(R.id.spgengsihua);
		ArrayAdapter<String> arrayAdapter6 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, moptions6);
		mGengsihua.setAdapter(arrayAdapter6);    

		mRensihua = (Spinner) findViewById(R.id.sprensihua);
		ArrayAdapter<String> arrayAdapter7 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, moptions7);
		mRensihua.setAdapter(arrayAdapter7);    
	}

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		// requestWindowFeature has to be called before setContentView, or Android rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.activity_addperson);

		TimePicker tp=(TimePicker)findViewById(R.id.timepicker); 
		tp.setIs24HourView(true);
		

		DatePicker datePicker = (DatePicker) findViewById(R.id.datepicker);
	    TimePicker  timePicker = (TimePicker) findViewById(R.id.timepicker);
		// The date picker's first column gets the wider 1.6 factor; the time picker uses the base
		// widths.
		resizePicker(datePicker,1.6);
		resizePicker(timePicker,1.0);
		// DatePicker months count from 0, so this starts the picker at January 1, 1980.
		datePicker.init(1980, 0,1,null);
		

		
		View  view= findViewById(R.id.lnlayout);
		view.invalidate();


		name = (EditText) findViewById(R.id.register_name);
		tbGender = (ToggleButton) findViewById(R.id.toggleBtnGender);

		txtEMail = (TextView) findViewById(R.id.txtemail);
		txtpwd = (TextView) findViewById(R.id.txtpwd);
		txtpwd2 = (TextView) findViewById(R.id.txtpwd2);
		txttip = (TextView)findViewById(R.id.birthtimetip);

		email = (EditText) findViewById(R.id.email);
		password = (EditText) findViewById(R.id.registerpwd);
		repeatpwd = (EditText) findViewById(R.id.repeatpwd);
		dtpicker = (DatePicker) findViewById(R.id.datepicker);
		tmpicker = (TimePicker) findViewById(R.id.timepicker);   

		longlitude = (EditText) findViewById(R.id.longlitude);
		mProvince = (Spinner) findViewById(R.id.spinnerprovince);
		mCity = (Spinner) findViewById(R.id.spinnercity);

		mCategory = (Spinner) findViewById(R.id.category);
		mTianDiRen = (Spinner) findViewById(R.id.tiandiren);
		mLeadmonth = (Spinner) findViewById(R.id.spleapmonth);
		mHour0 = (Spinner) findViewById(R.id.sphour0);
		mStrength = (Spinner) findViewById(R.id.spstrength);
		mHorsepos = (Spinner) findViewById(R.id.sphorsepos);
		mWusihua = (Spinner) findViewById(R.id.spwusihua);
		mGengsihua = (Spinner) findViewById(R.id.spgengsihua);
		mRensihua = (Spinner) findViewById(R.id.sprensihua);

		btnComeback = (Button) findViewById(R.id.btnComeback);       
		btnSubmit = (Button) findViewById(R.id.btnSubmit);       

		ViewClick viewClick = new ViewClick(); 
		btnComeback.setOnClickListener(viewClick);
		btnSubmit.setOnClickListener(viewClick);

		// initSpinner looks up the same spinners again and gives each one its adapter.
		initSpinner();
		titleCenter = (TextView) findViewById(R.id.title_center);    
		// LinkMovementMethod is needed so that the anchor in the HTML tip text reacts to taps.
		txttip.setMovementMethod(LinkMovementMethod.getInstance());
		txttip.setText(Html.fromHtml(getString(R.string.birthtimetip)+"<a href='http://www.nongli.info'>這裏</a>"));
		

		Intent intent = getIntent();
		// Callers must pass the "action" extra; if it is missing, straction is null and the
		// compareTo calls throw.
		String straction = intent.getStringExtra("action");    
		if (straction.compareTo("register")==0)
		{
			action = REGISTER;
			titleCenter.setText(getString(R.string.tRegister));
		}
		else
		{
			// Every mode except "register" hides the email and password fields; those fields are
			// validated only in REGISTER mode.
			action = ADDPERSON;
			txtEMail.setVisibility(View.GONE);
			txtpwd.setVisibility(View.GONE);
			txtpwd2.setVisibility(View.GONE);
			email.setVisibility(View.GONE);
			password.setVisibility(View.GONE);
			repeatpwd.setVisibility(View.GONE);
			titleCenter.setText(getString(R.string.tAddPerson));     
			// "duplicateperson" stays in ADDPERSON mode and only prefills the fields, so the copy
			// is saved as a new person; "editperson" also keeps the id that is being edited.
			if (straction.compareTo("editperson")==0 || straction.compareTo("duplicateperson")==0)
			{
				if (straction.compareTo("editperson")==0)
				{
					action = EDITPERSON;
					iOldPersonID = intent.getIntExtra("personid", 0);    
				}
				String strname =  intent.getStringExtra("name");
				String strbirthday = intent.getStringExtra("birthday");    
				// Gender comes from whether the name extra contains 男 or 女; if it contains
				// neither, the toggle keeps its layout default.
				if (strname.indexOf("男")!=-1)
					tbGender.setChecked(true);
				if (strname.indexOf("女")!=-1)
					tbGender.setChecked(false);
				// Drops the first three characters and the last one of the name extra, so the
				// extra must be at least four characters long or substring throws.
				name.setText(strname.substring(3, strname.length()-1).trim());

				// The birthday text is split at its marker characters; for "1985年7月3日14時5分" this
				// gives year "1985" (the four characters before 年), month "7", day "3", hour "14"
				// and minute "5".
				int ipy = strbirthday.indexOf("年");
				int ipmon = strbirthday.indexOf("月");
				int ipd = strbirthday.indexOf("日");
				int iph = strbirthday.indexOf("時");
				int ipmin = strbirthday.indexOf("分");

				int iby = Integer.valueOf(strbirthday.substring(ipy-4,ipy));
				int ibmon = Integer.valueOf(strbirthday.substring(ipy+1,ipmon));
				int ibd = Integer.valueOf(strbirthday.substring(ipmon+1,ipd));    
				int ibh = Integer.valueOf(strbirthday.substring(ipd+1,iph));    
				int ibmin = Integer.valueOf(strbirthday.substring(iph+1,ipmin));        

				// The parsed month is 1-based, so 1 is subtracted for DatePicker; any non-digit
				// text between the markers makes Integer.valueOf throw.
				dtpicker.init(iby, ibmon-1,ibd,null);
				tmpicker.setCurrentHour(ibh);
				tmpicker.setCurrentMinute(ibmin);    
			}

			if (straction.compareTo("zizhan")==0)
			{
				// Formats the current time with the same markers that the parser above expects,
				// then reads it back, so the pickers show the present moment.
				SimpleDateFormat formatter = new SimpleDateFormat   ("yyyy年MM月dd日HH時mm分");     
				Date curDate = new Date(System.currentTimeMillis());//获取当前时间     
				String strbirthday = formatter.format(curDate);       

				tbGender.setChecked(true);
				name.setText(getString(R.string.tZiZhan));

				int ipy = strbirthday.indexOf("年");
				int ipmon = strbirthday.indexOf("月");
				int ipd = strbirthday.indexOf("日");
				int iph = strbirthday.indexOf("時");
				int ipmin = strbirthday.indexOf("分");

				int iby = Integer.valueOf(strbirthday.substring(ipy-4,ipy));
				int ibmon = Integer.valueOf(strbirthday.substring(ipy+1,ipmon));
				int ibd = Integer.valueOf(strbirthday.substring(ipmon+1,ipd));    
				int ibh = Integer.valueOf(strbirthday.substring(ipd+1,iph));    
				int ibmin = Integer.valueOf(strbirthday.substring(iph+1,ipmin));        

				dtpicker.init(iby, ibmon-1,ibd,null);
				tmpicker.setCurrentHour(ibh);
				tmpicker.setCurrentMinute(ibmin);              
			}
		}
		// initJsonData must run first, because initDatas reads mJsonObj, and mProvinceDatas has to
		// be filled before the adapter below is built.
		initJsonData();
		initDatas();  
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mProvinceDatas);
		mProvince.setAdapter(arrayAdapter);    

		mProvince.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Spinner spinner = (Spinner) parent;
				String mCurrentProviceName = (String) spinner.getItemAtPosition(position);
				// Rebuilding the city adapter changes the city selection; the city listener then
				// decides whether to write the longitude.
				updateCities(mCurrentProviceName);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}}); 

		mCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Spinner spinner = (Spinner) parent;
				String mCurrentCityName = (String) spinner.getItemAtPosition(position);
				// The check keeps the fixed longitude set by the radioam, radiohk or radiotw
				// buttons, since those buttons disable both spinners.
				if (spinner.isEnabled())
					longlitude.setText(mCitisPosMap.get(mCurrentCityName));    

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}});                

		RadioGroup radioGrp = (RadioGroup)findViewById(R.id.radioGrp);
		radioGrp.getCheckedRadioButtonId();
		radioGrp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup arg0, int id) {
				switch(id)
				{
				case R.id.radioam:
					longlitude.setText("113.5575");
					mProvince.setEnabled(false);
					mCity.setEnabled(false);
					break;
				case R.id.radiohk:
					longlitude.setText("114.1861");
					mProvince.setEnabled(false);
					mCity.setEnabled(false);
					break;
				// Re-enables the spinners and resets them to the first province, whose cities then
				// supply the longitude through the city listener.
				case R.id.radioml:
					mProvince.setSelection(0);
					mProvince.setEnabled(true);
					mCity.setEnabled(true);
					updateCities(mProvinceDatas[0]);
				
					break;
				case R.id.radiotw:
					longlitude.setText("120.961");
					mProvince.setEnabled(false);
					mCity.setEnabled(false);
					break;
				}
			}
      	});
		// If radiotw is already checked in the layout, check() reports no change and the listener
		// stays silent, so the disabled spinners and the longitude are set here directly.
		mProvince.setEnabled(false);
		mCity.setEnabled(false);
		RadioButton btn = (RadioButton)findViewById(R.id.radiotw);
		radioGrp.check(btn.getId());
		longlitude.setText("120.961");

		app = (ZixuanApplication)getApplication(); 
		prefs = getSharedPreferences("myPrefs", MODE_PRIVATE); 

	}

	/**
	 * An unknown province, or one without cities, gets a single empty entry so that the city
	 * spinner always has an adapter with one item.
	 */
	private void updateCities(String cp){
		String[] cs = mCitisDatasMap.get(cp);
		if (cs==null)
		{
			cs=new String[1];
			cs[0] = "";
		}
		ArrayAdapter<String> cityarrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,cs);
		mCity.setAdapter(cityarrayAdapter);    
	}

	/**
	 * msg.what is the mode passed to SendRequest and msg.obj is the reply string; a null obj shows
	 * commerror, while a reply that cannot be parsed or a non-zero "result" shows commerror2.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REGISTER:
				if (msg.obj != null)
				{
					try {
						mRegResult = new JSONObject((String)msg.obj);
						Integer result =mRegResult.getInt("result"); 
						if (result==0)
						{
							Integer tempuid = mRegResult.getInt("uid");
							// Saves the new uid, together with the pwdmd5 set in onClick before
							// sending, in the shared statics and then in preferences; commit
							// writes synchronously.
							ZixuanApplication.uid = tempuid;
							editor = prefs.edit();
							editor.putInt("uid", ZixuanApplication.uid);
							editor.putString("pwdmd5", ZixuanApplication.pwdmd5);
							editor.commit();

							AlertDialog.Builder build=new AlertDialog.Builder(AddPersonActivity.this);
							build.setMessage(getString(R.string.regsuccess1)+tempuid+getString(R.string.regsuccess2));
							build.setTitle(R.string.regsuccess);
							build.setPositiveButton(getString(R.string.ensureyes), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									// The activity finishes only when the dialog is confirmed, so
									// the caller gets RESULT_OK after the user has seen the new
									// uid.
									setResult(RESULT_OK,null);
									finish();
								}
							});  
							build.create().show();
						}
						else
							Toast.makeText(AddPersonActivity.this, getString(R.string.commerror2), Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(AddPersonActivity.this, getString(R.string.commerror2), Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					Toast.makeText(AddPersonActivity.this, getString(R.string.commerror), Toast.LENGTH_SHORT).show();    
				}
				break;
			case ADDPERSON:
			case EDITPERSON:
				if (msg.obj != null)
				{
					try {
						mRegResult = new JSONObject((String)msg.obj);
						Integer result =mRegResult.getInt("result"); 
						if (result==0)
						{
							// The value is not kept, but a reply without "personid" throws here
							// and is reported as commerror2 instead of a success.
							mRegResult.getInt("personid");
							Toast.makeText(AddPersonActivity.this, getString(R.string.addpersonsuccess), Toast.LENGTH_SHORT).show();  
							setResult(RESULT_OK,null);
							finish();
						}
						else
							Toast.makeText(AddPersonActivity.this, getString(R.string.commerror2), Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(AddPersonActivity.this, getString(R.string.commerror2), Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					Toast.makeText(AddPersonActivity.this, getString(R.string.commerror), Toast.LENGTH_SHORT).show();    
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Handles both buttons: back just finishes, and submit validates, builds the request and sends
	 * it.
	 */
	class ViewClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Integer option = 0;
			String strpwd="";
			switch (v.getId()) {            
			case R.id.btnComeback:
				finish(); 
				break;
			case R.id.btnSubmit:
				String strname = name.getText().toString().trim();
				Integer imgindex;
				if (tbGender.isChecked())
					imgindex = 1;
				else
					imgindex = 0;

				// The name is required in every mode; the email and password checks below apply
				// only to registration.
				if (strname.length()==0)
				{
					Toast.makeText(AddPersonActivity.this, getString(R.string.plsinputname), Toast.LENGTH_SHORT).show();
					return;
				}
				if (action == REGISTER)
				{
					if (email.getText().toString().trim().length()==0)
					{
						Toast.makeText(AddPersonActivity.this, getString(R.string.plsinputemail), Toast.LENGTH_SHORT).show();
						return;
					}
					// strpwd stays "" in the other modes, where it is never used.
					strpwd = password.getText().toString().trim(); 
					if (strpwd.length()==0)
					{
						Toast.makeText(AddPersonActivity.this, getString(R.string.plsinputpwd), Toast.LENGTH_SHORT).show();
						return;
					}

					String strpwd2 = repeatpwd.getText().toString().trim(); 
					if (strpwd2.length()==0)
					{
						Toast.makeText(AddPersonActivity.this, getString(R.string.plsinputpwd2), Toast.LENGTH_SHORT).show();
						return;
					}    
					if (strpwd.compareTo(strpwd2) !=0)
					{
						Toast.makeText(AddPersonActivity.this, getString(R.string.pwddiffer), Toast.LENGTH_SHORT).show();
						return;
					}
				}

				StringBuffer param_json = new StringBuffer(1024);
				StringBuffer Birthinfo = new StringBuffer(1024);

				// option is a bit mask built from the spinner selections
				if (mTianDiRen.getSelectedItemPosition()==1) option = option+C.OPT_TIANDIREN_DI;
				// Each spinner adds at most one flag, because its position checks are mutually
				// exclusive. With every spinner at position 0, option is OPT_MIAOWANG_ZZ +
				// OPT_SIHUA_WU1 + OPT_SIHUA_GENG16 + OPT_SIHUA_REN1. For mGengsihua, positions 0,
				// 1 and 3 each map to a flag and position 2 adds none.
				if (mTianDiRen.getSelectedItemPosition()==2) option = option+C.OPT_TIANDIREN_REN;
				if (mLeadmonth.getSelectedItemPosition()==1) option = option+C.OPT_RUNYUE1;
				if (mLeadmonth.getSelectedItemPosition()==2) option = option+C.OPT_RUNYUE2;
				if (mHour0.getSelectedItemPosition()==1) option = option+C.OPT_ZISHI_NEXT;
				if (mStrength.getSelectedItemPosition()==0) option = option+C.OPT_MIAOWANG_ZZ;
				if (mHorsepos.getSelectedItemPosition()==1) option = option+C.OPT_TIANMA_YUE;
				if (mWusihua.getSelectedItemPosition()==0) option = option+C.OPT_SIHUA_WU1;
				if (mGengsihua.getSelectedItemPosition()==1) option = option+C.OPT_SIHUA_GENG8;
				if (mGengsihua.getSelectedItemPosition()==0) option = option+C.OPT_SIHUA_GENG16;
				if (mGengsihua.getSelectedItemPosition()==3) option = option+C.OPT_SIHUA_GENG32;
				if (mRensihua.getSelectedItemPosition()==0) option = option+C.OPT_SIHUA_REN1;

				// Adds 1 to the month again so that the request carries a 1-based month.
				Birthinfo.append("{\"year\":"+dtpicker.getYear()+",\"month\":"+String.valueOf(dtpicker.getMonth()+1)+",\"day\":"+dtpicker.getDayOfMonth()+
						",\"hour\":"+tmpicker.getCurrentHour()+",\"minute\":"+tmpicker.getCurrentMinute()+"}");

				ZixuanApplication  app;
				app = (ZixuanApplication)getApplication();
				String request;
				if 	(action == REGISTER)
				{
					request = "adduser";
					// Registration starts with uid 0 and keeps the MD5 of the password in the
					// shared static, where mHandler saves it once the server accepts the request.
					ZixuanApplication.uid = 0;
					ZixuanApplication.pwdmd5 = ZixuanApplication.md5(strpwd);
				}
				else
				{
					if (action == ADDPERSON)
						request = "addperson";
					else
						request = "editperson";
				}    
				// The fragment has no outer braces. The name and email are escaped with
				// JSONObject.quote, but the longitude text is inserted as it is, so it must be
				// numeric for the JSON to be valid. The email is empty when its field is hidden.
				param_json.append("\"request\":\""+request+"\",\"name\":"+JSONObject.quote(name.getText().toString())+",\"email\":"+JSONObject.quote(email.getText().toString().trim())+
						",\"gender\":"+(tbGender.isChecked()? 1:0)+",\"imageindex\":"+imgindex+",\"Birthinfo\":"+Birthinfo.toString()+
						",\"longlitude\":"+longlitude.getText().toString()+",\"option\":"+option+",\"category\":"+mCategory.getSelectedItemPosition()+",\"personid\":"+iOldPersonID);
				// Passing the mode as the message code lets mHandler tell a registration reply
				// from an add or edit reply.
				app.SendRequest(param_json.toString(), mHandler, action, 0, 0);  
				break;
			default:
				break;
			}            
		}

	}

	/**
	 * Expects "citylists" to be an array of provinces, each with a name "n" and an optional
	 * "cities" array whose entries have "n" and "g".
	 */
	private void initDatas() {
		try {
			JSONArray jsonArray = mJsonObj.getJSONArray("citylists");
			mProvinceDatas = new String[jsonArray.length()];
			for (int i=0; i<jsonArray.length(); i++) {
				JSONObject jsonP = jsonArray.getJSONObject(i);// 每个省的json对象
				String province = jsonP.getString("n");//省名字 
				mProvinceDatas[i] = province;

				JSONArray jsonCs = null;
				try {
					/**
					 * Throws JSONException if the mapping doesn't exist or is
					 * not a JSONArray.
					 */
					jsonCs = jsonP.getJSONArray("cities");
				} catch (Exception e1) {
					// A province without a usable "cities" array still appears in the province
					// list but gets no city entry.
					continue;
				}
				String[] mCitiesDatas = new String[jsonCs.length()];
				for (int j=0; j<jsonCs.length(); j++) {
					JSONObject jsonCity = jsonCs.getJSONObject(j);
					String city = jsonCity.getString("n");//市名字
					mCitiesDatas[j] = city;
					String geopos = jsonCity.getString("g");
					// The longitude is taken from the start of the "g" text, cut at ip-1 in
					// relation to the first comma.
					int ip=geopos.indexOf(',');
					String lgt = geopos.substring(0, ip-1);
					mCitisPosMap.put(city, lgt);    
				}
				mCitisDatasMap.put(province, mCitiesDatas);	 //將省份所屬的城市與省份建立一個Map
			}
		} catch (JSONException e) {
			// A JSONException stops the loop early, so provinces after the failing one are left
			// null in mProvinceDatas.
			e.printStackTrace();
		}
		// Frees the parsed tree, so initDatas can run only once after each initJsonData.
		mJsonObj = null;
	}

	private void initJsonData(){
		try {   
			StringBuffer sb = new StringBuffer();
			InputStream is = getAssets().open("citypos.json");   
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line;
			// Reads the asset line by line and joins the lines with "\n" before parsing.
			while ((line=reader.readLine() )!= null){ 
				sb.append(line + "\n");
			}
			is.close();
			mJsonObj = new JSONObject(sb.toString());
		}
		catch (IOException e) {
			// On an I/O or parse error the exception is only printed, and mJsonObj keeps its
			// earlier value.
			e.printStackTrace();
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
}

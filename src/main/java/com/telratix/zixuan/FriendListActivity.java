/*
 * Shows the user's friend list fetched through the application object's SendRequest, and drives
 * title-bar menus that add people, export and import data, set a profile image and filter by
 * category. Network replies arrive on mHandler, keyed by the SIGN/SIG code given to SendRequest.
 * The friend-list reply rebuilds the ListView adapter from the parsed FriendResult, which is kept
 * in friendresl so the category popup can refilter without a new request. Sub-screens are started
 * with the ACT request codes, and onActivityResult routes their results, often into a fresh
 * friend-list request. On launch a consent dialog appears until agreement is stored in shared
 * preferences.
 */
package com.telratix.zixuan;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.telratix.zixuan.adapter.FriendListAdapter;
import com.telratix.zixuan.model.FriendModel;
import com.telratix.zixuan.model.FriendResult;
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
import java.util.List;
import java.util.Timer;

public class FriendListActivity extends BaseActivity {
	private ListView friendList;
	private TextView titleCenter;
	private TextView titleRight;


	/**
	 * Last parsed friend-list reply; null until the first reply is parsed, and reused by the
	 * category popup to rebuild the adapter offline.
	 */
	private FriendResult friendresl;

	/**
	 * Set in onCreate before any request, since getFriendlist, Base64Encoder and the menu handlers
	 * all call through it.
	 */
	private ZixuanApplication app; 
	
	private Timer timer;
	private static final int TIMERSIGNAL = 2001;
	private int iTimerTimes = 0;
	private boolean bFirsttime = true;
	// 从添加界面返回的结果
	private static final int ACTADDPERSON = 1001;
	// 从相册选择界面返回的结果
	private static final int ACTSELECTIMAGE = 1002;
	// 裁切图片界面返回的结果
	private static final int ACTCLIPIMAGE = 1003;
	// 从扫描二维码界面返回的结果
	private static final int ACTSCANCODE = 1005;
	// 从生成二维码界面返回的结果
	private static final int ACTGENCODE = 1006;
	// 从弹出二维码界面返回的结果
	private static final int ACTSHOWSC = 1007;
	
	private static final int ACTSELECTFILE = 1008;
	
	

	/**
	 * Upper limit in characters on the whole setimage request body (131072 = 128 × 1024), checked
	 * after the image has been encoded.
	 */
	private static final int IMAGEMAXLENGTH = 131072;

	private PopupMenu popup;
	private ProgressDialog progressDialog;// 更新进度条

	private TitlePopup titlePopup;
	private TitlePopup titlePopupR0;
	/**
	 * Set from the category popup's position, 0 to 5, and handed to each new FriendListAdapter.
	 */
	private int iCatShow = 0;//只显示这个组的人员
	
	private TextView titleRight0;

	/**
	 * Message codes that tie a SendRequest call to its branch in mHandler; SIGNSETIMAGE and
	 * SIGNSCANADD share one branch that just reloads the list.
	 */
	private static final int SIGNGETFRIENDLIST = 1;
	private static final int SIGNSETIMAGE = 2;
	private static final int SIGNSCANADD = 3;
	private static final int SIGEXPORTALL = 101;



	/**
	 * Preferences file and key holding the consent flag, written by the agreement dialog in
	 * onCreate and read by isAgreed.
	 */
	private static final String SHAREDPREFERENCES_NAME = "my_pref";
    private static final String KEY_AGREED = "agreed";
    
	/**
	 * Returns false for a null context or a null or empty name; otherwise returns the stored
	 * consent flag, defaulting to false when it was never saved. The name is only checked, not
	 * used as the key.
	 */
	private boolean isAgreed(Context ctx, String name) {
		if (ctx==null||name==null||"".equalsIgnoreCase(name))
			return false;
		SharedPreferences sharedPreferences = ctx.getSharedPreferences(SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
		boolean isAgreed = sharedPreferences.getBoolean(KEY_AGREED, false);
		return isAgreed ;
	}
    
    /**
     * Wraps content in a SpannableString and makes every occurrence of the two bracketed phrases
     * clickable, each opening HelpActivity on its own bundled HTML page.
     */
    private  SpannableString generateSp(String content) {
		String high_light_1 = "《用户协议》";
		String high_light_2 = "《隐私政策》";
		SpannableString sp = new SpannableString(content);
		int start = 0;
		int index = 0;
		// start moves past each match so the next search begins after it; e.g. a 6-character
		// phrase found at index 3 gets a span over 3..9 and the search resumes at 9, ending when
		// indexOf returns -1.
		while ((index = content.indexOf(high_light_1, start)) > -1){
			start = index + high_light_1.length();
			sp.setSpan(new QMUITouchableSpan(getResources().getColor(R.color.colorFont_0098FA),
					getResources().getColor(R.color.colorFont_0098FA),
					getResources().getColor(R.color.white),
					getResources().getColor(R.color.white)) {
				@Override
				public void onSpanClick(View widget) {
					Intent it = new Intent(FriendListActivity.this, HelpActivity.class);
					it.putExtra("url", "file:///android_asset/UserAgreement.html");
					startActivity(it);
				}
			}, index, start, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}

		// Reset so the second phrase is searched from the beginning of content, independent of
		// where the first loop stopped.
		start = 0;
		index = 0;
		while ((index = content.indexOf(high_light_2, start)) > -1){
			start = index + high_light_2.length();
			sp.setSpan(new QMUITouchableSpan(getResources().getColor(R.color.colorFont_0098FA),
					getResources().getColor(R.color.colorFont_0098FA),
					getResources().getColor(R.color.white),
					getResources().getColor(R.color.white)) {
				@Override
				public void onSpanClick(View widget) {
					Intent it = new Intent(FriendListActivity.this, HelpActivity.class);
					it.putExtra("url", "file:///android_asset/Privacy.html");

					startActivity(it);
				}
			}, index, start, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}

		return sp;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (ZixuanApplication) getApplicationContext(); 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_friend);

		initView();
		initPopupMenu();
		
		// The dialog must exist before the first request, because the SIGNGETFRIENDLIST branch
		// dismisses it; it cannot be cancelled by the user.
		progressDialog = new ProgressDialog(FriendListActivity.this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.plswait));
		progressDialog.show();

		// The consent dialog is shown over the progress dialog; the friend-list request below is
		// sent regardless of consent.
		if (!isAgreed(getApplicationContext(), KEY_AGREED))
		{
			AgreementDialog dg =new AgreementDialog(this, generateSp(app.getString(R.string.privacy)), null, "温馨提示")
					.setBtName("同意", "不同意")
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							switch (v.getId()){
								// Declining closes the activity; accepting stores the flag with
								// commit, so isAgreed sees it on the next launch.
								case R.id.tv_dialog_no:
									finish();
									break;
								case R.id.tv_dialog_ok:
									SharedPreferences sharedPreferences = getSharedPreferences(SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = sharedPreferences.edit();
									editor.putBoolean(KEY_AGREED, true);
									editor.commit();
									break;
								default:
									break;
							}
						}
					});

			dg.show();
		}
		

		// forceverify == 1 always asks without reading the cache; otherwise uid below 1000 reads
		// the cache and any other uid does not. Every path writes the cache.
		Intent it1 = getIntent();
		int forceverify=it1.getIntExtra("forceverify", 0);
		if (forceverify ==1 )
			getFriendlist(0,1);
		else
		{	if (app.uid <1000)
				getFriendlist(1,1);
			else
				getFriendlist(0,1);
		}
		
	}

	// 处理网络请求返回的结果
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			switch(msg.what){
			
			// The export reply string is saved as UTF-8 to a private file under the fixed name
			// ShareDataFile looks for, then shared; a null reply or a write error shows a toast
			// and skips sharing.
			case SIGEXPORTALL:
				if(msg.obj== null) {
					Toast.makeText(FriendListActivity.this,getString(R.string.commerror),Toast.LENGTH_SHORT).show();
					break;
				}
				try {
					FileOutputStream fos = openFileOutput("birthdata.png", MODE_PRIVATE);
					fos.write(((String) msg.obj).getBytes("UTF-8"));
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(FriendListActivity.this,getString(R.string.share_fail),Toast.LENGTH_SHORT).show();
					break;
				}
				ShareDataFile();
				break;
			case SIGNSCANADD:
			// A successful image upload or scan-add both reload the list without reading the
			// cache.
			case SIGNSETIMAGE:
				getFriendlist(0,1);
				break;
			case SIGNGETFRIENDLIST:				
				if(msg.obj!= null){
					String str = (String) msg.obj;
					friendresl= GsonTools.getFriends(str);
					if(friendresl != null) {
						// A nonzero result ends the activity with result code 0 instead of showing
						// the list.
						if(friendresl.result!= 0) {
							Toast.makeText(FriendListActivity.this,getString(R.string.pwdproblem),Toast.LENGTH_SHORT).show();
							progressDialog.dismiss();		
							setResult(0, null); 
							finish();
							break;
						}
						// The scroll position is captured before the adapter is replaced and
						// restored afterwards, so a reload does not jump back to the top.
						Parcelable listState = friendList.onSaveInstanceState(); //获取列表的滚动状态
						List<FriendModel> friendlist =  friendresl.getFriendlist();
						FriendListAdapter flAdapter = new FriendListAdapter(friendlist,FriendListActivity.this,iCatShow);
						friendList.setAdapter(flAdapter);
						friendList.onRestoreInstanceState(listState); //恢复列表的滚动状态
					}
					// If parsing gives null, the dialog is still dismissed but the list keeps its
					// previous adapter.
					progressDialog.dismiss();	
				}else{		

					progressDialog.dismiss();	
					Toast.makeText(FriendListActivity.this,getString(R.string.commerror),Toast.LENGTH_SHORT).show();	
				}
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back asks for confirmation; only the positive button finishes, with RESULT_OK. Returning
		// true stops the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.exitapplication));
			builder.setTitle(R.string.ensureexit);
			builder.setPositiveButton(getString(R.string.ensureyes),
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int which) {
							dialog.dismiss();
							setResult(RESULT_OK, null);
							finish();

						}
					});
			builder.setNegativeButton(getString(R.string.ensureno),
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int which) {
							// Handle noBtn
							dialog.dismiss();

						}
					});
			AlertDialog alert = builder.create();
			alert.show();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}


	/**
	 * Reads the file in 768-byte chunks and encodes each group of up to three bytes with
	 * app.encodeAtom, appending each group's output. On a missing or unreadable file the error is
	 * printed and whatever was encoded so far is returned, possibly an empty string.
	 */
	public String Base64Encoder(String imageURL) {
		StringBuilder pictureBuffer = new StringBuilder();  
		try {
			File file = new File(imageURL);

			FileInputStream input = new FileInputStream(file);  
			ByteArrayOutputStream out = new ByteArrayOutputStream();  

			// 768 is a multiple of 3, so a full buffer splits into 256 three-byte groups; in a
			// shorter read the last group gets len - ip bytes, e.g. len 5 gives groups of 3 and 2.
			byte[] temp = new byte[768];  
			int len = input.read(temp);  
			while(len != -1) {  
				for (int ip = 0; ip < len; ip += 3) {
					if (len - ip >= 3) {
						app.encodeAtom(out, temp, ip, 3);
					} else {
						app.encodeAtom(out, temp, ip, len - ip);
					}
					// out is reset after each group so only that group's output is appended.
					pictureBuffer.append(out.toString());  
					out.reset();  
				}
				len = input.read(temp);  
			}  
			input.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return pictureBuffer.toString();  
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		// Private file that the crop screen writes into and that the ACTCLIPIMAGE branch then
		// encodes.
		File fprofile = new File(getFilesDir(), "tmpimg13.png");


		// Any cancelled or failed sub-screen reloads the list without the cache and returns before
		// super.onActivityResult.
		if (resultCode != RESULT_OK) {
			getFriendlist(0,1);
			return;
		}
		switch( requestCode ){
		
		// Import: the picked file's path is mapped to a storage path, read whole, and copied over
		// the app's data.db, after which the activity finishes with RESULT_OK.
		case ACTSELECTFILE:
			Uri selectedfile = data.getData();
			verifyStoragePermissions(FriendListActivity.this);
			String strfname = selectedfile.getPath();
			// displayName is the text after the last slash plus two tabs; it is not used further
			// here.
			String displayName = strfname.substring(strfname.lastIndexOf('/') + 1, strfname.length())+"\t\t";
			strfname = strfname.replace("/QQBrowser/", "/storage/emulated/0/");
			strfname = strfname.replace("/document/primary:", "/storage/emulated/0/");
			try {
				File f = new File(strfname);
				int ilen;
				byte[] buf = new byte[1024*64];
				FileInputStream in = new FileInputStream(f);
				// Files under 65535 bytes fit in the 64 KiB buffer in one read; larger ones are
				// refused with a toast and nothing is written.
				if (f.length()< 65535)
				{				
					ilen=(int)f.length();
					in.read(buf, 0, ilen);
					in.close();

					File f1 = new File("/data/data/com.telratix.zixuan/data.db");
					FileOutputStream out = new FileOutputStream(f1);
					out.write(buf, 0, ilen);
					out.close();
					Toast.makeText(FriendListActivity.this,getString(R.string.importsuccess),Toast.LENGTH_LONG).show();
					setResult(RESULT_OK, null); 
					finish();
					
				}
				else
				{
					in.close();
					Toast.makeText(FriendListActivity.this,getString(R.string.importtoolong),Toast.LENGTH_LONG).show();
				}
				
			} catch (IOException e) {
				Toast.makeText(FriendListActivity.this,getString(R.string.importerror),Toast.LENGTH_LONG).show();
				Log.e("zixuan","open file failed!", e);
			}
			break;
			
		case ACTADDPERSON:
			getFriendlist(0,1);
			break;
		// The cropped image is encoded into a setimage request fragment; the reply comes back as
		// SIGNSETIMAGE, which reloads the list.
		case ACTCLIPIMAGE:

			String temppath = fprofile.getAbsolutePath();			
			StringBuffer param_json = new StringBuffer(256*1024);
			final  String request = "setimage";
			

			param_json.append("\"request\":\""+request+"\"" + ","+ "\"image\":\""+ Base64Encoder(temppath) +"\"");


			// The length includes the request keys and quotes, not just the encoded image.
			if(param_json.length() > IMAGEMAXLENGTH) {

				Toast.makeText(this, getString(R.string.imgtoocomplex), Toast.LENGTH_SHORT).show();
			}else{				

				app.SendRequest(param_json.toString(),mHandler, SIGNSETIMAGE,0,0);
			}
			break;

		case ACTSCANCODE:
			// The scanned code is placed verbatim between quotes in the addfriend request; the
			// reply reloads the list via SIGNSCANADD.
			final String strcode=data.getStringExtra("scanresult");			 
			StringBuffer param_jsonsc = new StringBuffer(1024);
			final  String requestsc = "addfriend";
			

			param_jsonsc.append("\"request\":\""+requestsc+"\"" + ","+ "\"code\":\""+ strcode +"\"");

			app.SendRequest(param_jsonsc.toString(),mHandler,SIGNSCANADD,0,0);
			break;
			
		case ACTGENCODE:
			getFriendlist(0,1);
			break;

		case ACTSHOWSC:
			break;

		// Second step of set-image: the picked picture is sent to a crop screen whose output goes
		// into fprofile, and its result returns as ACTCLIPIMAGE. A null intent returns without
		// reloading.
		case ACTSELECTIMAGE:
			if( null == data )
				return;

			FileOutputStream fos = null;

			try {
				fos = openFileOutput("test.txt", MODE_PRIVATE);
				fos.write(String.valueOf('a').getBytes());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
			    try {
					fos.close();
				} catch (IOException e) {
				}
			}


			 // The authority string must match the FileProvider declared for this package, or
			 // getUriForFile throws.
			 Uri zixuanUri = FileProvider.getUriForFile(this, "com.telratix.zixuan.FileProvider", fprofile); // 裁切结果写入的位置
			Intent cropIntent = new Intent("com.android.camera.action.CROP");
			cropIntent.setDataAndType(data.getData(), "image/*");
			cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, zixuanUri);
			// Each activity that can handle the crop intent is granted write access, because the
			// crop output is a URI into this app's private files.
			for (ResolveInfo ri : getPackageManager().queryIntentActivities(cropIntent, PackageManager.MATCH_DEFAULT_ONLY))
				grantUriPermission(ri.activityInfo.packageName, zixuanUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			startActivityForResult(cropIntent, ACTCLIPIMAGE);
			break;
			
		}
		// Reached only for OK results that did not return earlier.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private static final int REQUEST_EXTERNAL_STORAGE = 1;
	private static String[] PERMISSIONS_STORAGE = {
			"android.permission.READ_EXTERNAL_STORAGE",
			"android.permission.WRITE_EXTERNAL_STORAGE" };
	/**
	 * Checks only the read permission but requests both; the request code is
	 * REQUEST_EXTERNAL_STORAGE and any exception is printed and ignored.
	 */
	public static void verifyStoragePermissions(Activity activity) {
		try {
			int permission = ActivityCompat.checkSelfPermission(activity,
					"android.permission.READ_EXTERNAL_STORAGE");
			if (permission != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(activity,
						PERMISSIONS_STORAGE,
						REQUEST_EXTERNAL_STORAGE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Binds the title bar and list views; the two right-hand titles open the category popup and
	 * the main menu, the menu anchored with argument 1 and the category popup with 0.
	 */
	private void initView() {
		friendList=(ListView)findViewById(R.id.friend_listview);
		
		//获取标题栏的TextView对象
		titleCenter = (TextView) findViewById(R.id.title_center);
		titleRight0 = (TextView) findViewById(R.id.title_right0);
		titleRight = (TextView) findViewById(R.id.title_right);
	
		//对标题栏的TextView对象的显示的内容进行设置
		titleCenter.setText(getString( R.string.tFriendList));
		titleRight0.setText(getString( R.string.tCat));
		titleRight.setText(getString( R.string.tMenu));
		
		titleRight0.setOnClickListener( new OnClickListener(){
			@Override
			public void onClick(View v) {
				titlePopupR0.show( v ,0);
			}
         });
		
		titleRight.setOnClickListener( new OnClickListener(){
			@Override
			public void onClick(View v) {
				titlePopup.show( v ,1);
			}
         });
		
		
		friendList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
			}
		});
		
	}

/**
 * Builds the main menu and the category popup; main menu clicks are dispatched by comparing the
 * item's trimmed title with string resources, not by position.
 */
@SuppressLint("NewApi")
private void initPopupMenu(){
	titlePopup= new TitlePopup(this, ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT );
	
	//给标题栏弹出菜单添加弹出项
	titlePopup.addAction(new ActionItem(this, getString( R.string.addperson), R.drawable.menu_addperson));
	titlePopup.addAction(new ActionItem(this, getString( R.string.tZiZhan), R.drawable.menu_addperson));
	titlePopup.addAction(new ActionItem(this, getString( R.string.tRegister), R.drawable.menu_addperson));
	titlePopup.addAction(new ActionItem(this, getString( R.string.gencode), R.drawable.menu_helpsupport));
	titlePopup.addAction(new ActionItem(this, getString( R.string.setimage), R.drawable.menu_helpsupport));
	titlePopup.addAction(new ActionItem(this, getString( R.string.querypoint), R.drawable.menu_helpsupport));
	titlePopup.addAction(new ActionItem(this, getString( R.string.export), R.drawable.menu_helpsupport));
	titlePopup.addAction(new ActionItem(this, getString( R.string.daoru), R.drawable.menu_helpsupport));
	titlePopup.addAction(new ActionItem(this, getString( R.string.helpsupport), R.drawable.menu_helpsupport));
	titlePopup.addAction(new ActionItem(this, getString( R.string.privacymenu), R.drawable.menu_helpsupport));
	

	//设置弹出的菜单项监听器
	titlePopup.setItemOnClickListener (new OnItemOnClickListener(){
		
		@TargetApi(Build.VERSION_CODES.GINGERBREAD)
		@Override
		public void onItemClick(ActionItem item, int position) {		
			// Both add-style entries below open AddPersonActivity with a different "action" extra
			// and share ACTADDPERSON, whose result reloads the list.
			if(item.getmTitle().toString().trim().equals(getString( R.string.addperson)) ) {

				Intent addIntent = new Intent(FriendListActivity.this,AddPersonActivity.class);
				addIntent.putExtra("action", "addperson");
				startActivityForResult(addIntent, ACTADDPERSON);


			} else if(item.getmTitle().toString().trim().equals(getString( R.string.tZiZhan)) ){

					Intent addIntent = new Intent(FriendListActivity.this,AddPersonActivity.class);
					addIntent.putExtra("action", "zizhan");
					startActivityForResult(addIntent, ACTADDPERSON);

			} else if(item.getmTitle().toString().trim().equals(getString( R.string.tRegister)) ){

					Intent addIntent = new Intent(FriendListActivity.this,AddPersonActivity.class);
					addIntent.putExtra("action", "register");
					startActivityForResult(addIntent, ACTADDPERSON);

			} else if(item.getmTitle().toString().trim().equals(getString( R.string.export)) ) {
				StringBuffer param_json = new StringBuffer(1024);
				// Export sends one exportall request; the reply is saved and shared in the
				// SIGEXPORTALL branch.
				app = (ZixuanApplication) getApplication();
				// Body内容  
				param_json.append("\"request\":\"exportall\"");
				
				app.SendRequest(param_json.toString(),mHandler,SIGEXPORTALL,0,0);
				
				
			} else if(item.getmTitle().toString().trim().equals(getString( R.string.daoru)) ) {
				// Import first asks for confirmation, then opens a chooser for any file type; the
				// choice returns as ACTSELECTFILE.
				AlertDialog.Builder builder = new AlertDialog.Builder(FriendListActivity.this);
				builder.setMessage(getString(R.string.importensure));
				builder.setTitle(R.string.ensureexit);
				builder.setPositiveButton(getString(R.string.ensureyes),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {
								Intent intent = new Intent();
								intent.setType("*/*");
								intent.setAction(Intent.ACTION_GET_CONTENT);
								startActivityForResult(Intent.createChooser(intent,getString(R.string.selectfile)),ACTSELECTFILE);

							}
						});
				builder.setNegativeButton(getString(R.string.ensureno),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {
								// Handle noBtn
								dialog.dismiss();

							}
						});
				AlertDialog alert = builder.create();
				alert.show();

			} else if( !item.getmTitle().toString().trim().equals(getString( R.string.scancode)) ){			
			    if( item.getmTitle().toString().trim().equals(getString( R.string.gencode))) {
					Intent gencodeIntent = new Intent(FriendListActivity.this, GenCodeActivity.class);
					startActivityForResult(gencodeIntent, ACTGENCODE);
				}else if( item.getmTitle().toString().trim().equals(getString( R.string.setimage))){		
						// First step of set-image: pick a picture from the gallery, returning as
						// ACTSELECTIMAGE.
						Intent openAlbumIntent = new Intent(Intent.ACTION_GET_CONTENT);
						openAlbumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
						
						startActivityForResult(openAlbumIntent, ACTSELECTIMAGE);

			     }else if( item.getmTitle().toString().trim().equals(getString( R.string.querypoint))) {
						Intent addIntent = new Intent(FriendListActivity.this,PointLogActivity.class);

						startActivity(addIntent);						
				}else if( item.getmTitle().toString().trim().equals(getString( R.string.helpsupport))){
						Intent gencodeIntent = new Intent(FriendListActivity.this,HelpActivity.class);
						gencodeIntent.putExtra("title", "帮助与支持");

						gencodeIntent.putExtra("url", "file:///android_asset/help.html");
						startActivity(gencodeIntent);
				
				}else if( item.getmTitle().toString().trim().equals(getString( R.string.privacymenu))){
					Intent gencodeIntent = new Intent(FriendListActivity.this,HelpActivity.class);
					gencodeIntent.putExtra("title", "隐私政策");

					gencodeIntent.putExtra("url", "file:///android_asset/Privacy.html");
					startActivity(gencodeIntent);

			     }
				
			}
			}
		});	

	
	//分类筛选菜单
		titlePopupR0= new TitlePopup(this, ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT );	
		titlePopupR0.addAction(new ActionItem(this, getString( R.string.cat0), R.drawable.menu_helpsupport));
		titlePopupR0.addAction(new ActionItem(this, getString( R.string.cat1), R.drawable.menu_helpsupport));
		titlePopupR0.addAction(new ActionItem(this, getString( R.string.cat2), R.drawable.menu_helpsupport));
		titlePopupR0.addAction(new ActionItem(this, getString( R.string.cat3), R.drawable.menu_helpsupport)); 
		titlePopupR0.addAction(new ActionItem(this, getString( R.string.cat4), R.drawable.menu_helpsupport)); 
		titlePopupR0.addAction(new ActionItem(this, getString( R.string.cat5), R.drawable.menu_helpsupport)); 
			
		//设置弹出的菜单项监听器
		titlePopupR0.setItemOnClickListener (new OnItemOnClickListener(){			
		    @Override
		    public void onItemClick(ActionItem item, int position) {		
		    // The clicked position becomes the category index, and the center title shows the list
		    // name plus that category.
		    iCatShow=position;
		    switch(iCatShow){
		    case 0:
				titleCenter.setText(getString( R.string.tFriendList)+"---"+getString( R.string.cat0));
		    	break;
		    case 1:
				titleCenter.setText(getString( R.string.tFriendList)+"---"+getString( R.string.cat1));
		    	break;
		    case 2:
				titleCenter.setText(getString( R.string.tFriendList)+"---"+getString( R.string.cat2));
		    	break;
		    case 3:
				titleCenter.setText(getString( R.string.tFriendList)+"---"+getString( R.string.cat3));
		    	break;
		    case 4:
				titleCenter.setText(getString( R.string.tFriendList)+"---"+getString( R.string.cat4));
		    	break;
		    case 5:
				titleCenter.setText(getString( R.string.tFriendList)+"---"+getString( R.string.cat5));
		    	break;
		    }
		    
		      //应该将朋友的组号和这个值比较，如果匹配，显示
		    if (friendresl!=null&& friendresl.result== 0){
				List<FriendModel> friendlist =  friendresl.getFriendlist();
				FriendListAdapter flAdapter = new FriendListAdapter(friendlist,FriendListActivity.this,iCatShow);
				friendList.setAdapter(flAdapter);
		    }

		    }
		});		
	}
	
	/**
	 * Sends the friendlist request with the given cache flags; the reply is handled in the
	 * SIGNGETFRIENDLIST branch of mHandler.
	 */
	private void getFriendlist(int iReadCache,int iWriteCache){
		StringBuffer param_json = new StringBuffer(1024);
		final  String request = "friendlist";
		// Body内容  
		param_json.append("\"request\":\""+request+"\"");

		// sign_1发送获取朋友信息请求
		app.SendRequest(param_json.toString(),mHandler,SIGNGETFRIENDLIST, iReadCache,iWriteCache);// 0:是否有缓存 0:是否写入缓存
	}

	/**
	 * Shares the exported private file through a FileProvider URI with read permission granted to
	 * the receiver, via a chooser. Every error is printed and the method returns true in all
	 * cases.
	 */
	public boolean ShareDataFile()	{
			try {
			File file = new File(getFilesDir(),"birthdata.png");

			Uri uri = FileProvider.getUriForFile( this, "com.telratix.zixuan.FileProvider" ,file);

			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			shareIntent.setType("text/*");
			shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
			Intent chooser = Intent.createChooser(shareIntent, "请选择");

			try {
			startActivity(chooser);
			} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
			}
			} catch (Exception e) {
			e.printStackTrace();
			}
			return true;
		}
}

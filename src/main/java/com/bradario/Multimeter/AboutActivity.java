package com.bradario.Multimeter;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradario.Multimeter.Interface.IDevConfig;
import com.bradario.Multimeter.control.oem.DevConfigMcpsh;
import com.bradario.Multimeter.model.update.CheckManager;
import com.bradario.MultimeterBLE.LogInfoActivity;
import com.brinodex.MultimeterBLE.R;

public class AboutActivity extends Activity implements OnClickListener {
	private static final String TAG = "AboutActivity";
	private static final boolean Debug = false;
	
	private String INNER_VERSION = "20190426.48V23";
	private String SINA_WEIBO = "";
	private String SINA_WEIBO_URL="";
	private String QQ_GROUP = "";
	
	private View mVersionView;
	private View mEmailView;
	private View mSinaView;
	private View mQQView;
	private View mSiteView;
	private View mTelView;

	private TextView mVersoinTv;
	private TextView mEmailTv;
	private TextView mWeiboTv;
	private TextView mQQTv;
	private TextView mSiteTv;
	private TextView mTelTv;
	
	private ImageView mAboutIcon;
	private Button mUpdateBtn;
	private ImageView mUpdateIv;
	private TextView HardWareVersionTv;
	
	/**
	 * Assigned at the start of onCreate; every get/is helper below reads from it, so none of them
	 * may run before onCreate.
	 */
	private IDevConfig devCfg;
	
	private String getWEBSITE(){
		return devCfg.getWEBSITE();
	}
	private String getTEL(){
		return devCfg.getTEL();
	}
	private String getEMAIL(){
		return devCfg.getEMAIL();
	}
	private int getICON(){
		return devCfg.getICON();
	}
	private boolean isUpgradeOn(){
		
		return devCfg.isUpgradeOn();
	}
    
    private boolean isOwon(){
        return devCfg.isOwonCopyright();
    }    
	/**
	 * Returns the package versionName with a leading space and "V", e.g. versionName 1.2.3 gives "
	 * V1.2.3"; if the package lookup fails it logs and keeps the " V0.0.0" fallback.
	 */
	private String getVersion(){
		String ver=" V0.0.0";
		PackageManager pm = getPackageManager();
        try {
	        PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
	        ver=" V"+pi.versionName;
        } catch (PackageManager.NameNotFoundException e){
        		e.printStackTrace();
        		MSG_ERROR("GetPackageInfo Failed");
        }

		return ver;
	}
	private void MSG_DEBUG(String msg){
		if(Debug) Log.d(TAG, "[ Multimeter ][ " + TAG + " ] $$$:: " + msg);
	}
	private void MSG_ERROR(String msg){
		Log.e(TAG, "[ Multimeter ][ " + TAG + " ] :: Error :: " + msg);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		devCfg = new DevConfigMcpsh();
		// A window feature must be requested before setContentView, so this and the fullscreen
		// flags come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setContentView(R.layout.about_activity);
		
		setTitle(getString(R.string.about));

		mVersionView = findViewById(R.id.version_layout);
		mEmailView=findViewById(R.id.email_layout);
		mSinaView=findViewById(R.id.sina_layout);
		mQQView=findViewById(R.id.qq_layout);
		mSiteView=findViewById(R.id.website_layout);
		mTelView=findViewById(R.id.telphone_layout);
		
		mAboutIcon = (ImageView)findViewById(R.id.about_icon);
		// The icon drawable is a resource id taken from the device config, not from the layout.
		mAboutIcon.setImageResource(getICON());
		
		mUpdateBtn = (Button)findViewById(R.id.about_update);
		mUpdateBtn.setOnClickListener(this);
		mUpdateBtn.setText(R.string.about_update);

		
		mVersoinTv = (TextView)findViewById(R.id.VersionText);
		mVersoinTv.setText(getVersion());
		
		HardWareVersionTv = (TextView)findViewById(R.id.HardWareVersionText);
		HardWareVersionTv.setVisibility(View.GONE);
		
		updateHardWareVersionTv();
		
		LinearLayout copyrightLo = (LinearLayout)findViewById(R.id.copyright_layout);
        
        // Each contact row follows one rule: its text is filled, prefixed with two spaces, only
        // when the value is non-null and non-empty; otherwise the whole row layout is hidden and
        // its TextView field stays null.
        if(getEMAIL() != null && getEMAIL().length()>0){
		mEmailTv = (TextView)findViewById(R.id.EmailText);
		mEmailTv.setText("  "+getEMAIL());
		mEmailTv.setOnClickListener(this);
        }
        else{
        		mEmailView.setVisibility(View.GONE);
        }
        
        if(SINA_WEIBO != null && SINA_WEIBO.length()>0){
		mWeiboTv = (TextView)findViewById(R.id.WeiboText);
		mWeiboTv.setText("  "+SINA_WEIBO);
		mWeiboTv.setOnClickListener(this);
        }
        else{
        		mSinaView.setVisibility(View.GONE);
        }
        
        // The QQ text gets no click listener, so it is display-only and onClick has no branch for
        // it.
        if(QQ_GROUP != null && QQ_GROUP.length()>0){
		mQQTv = (TextView)findViewById(R.id.qqText);
		mQQTv.setText("  "+QQ_GROUP);
        }
        else{
        		mQQView.setVisibility(View.GONE);
        }
        
        if(getTEL() != null && getTEL().length()>0){
        		mTelTv = (TextView)findViewById(R.id.TelephoneText);
		mTelTv.setText("  "+getTEL());
		mTelTv.setOnClickListener(this);
        }
        else{
        		mTelView.setVisibility(View.GONE);
        }
        
        if(getWEBSITE() != null && getWEBSITE().length()>0){
		mSiteTv = (TextView)findViewById(R.id.WebSiteText);
		mSiteTv.setText("  "+getWEBSITE());
		mSiteTv.setOnClickListener(this);
        }
        else{
        		mSiteView.setVisibility(View.GONE);
        }
        
		if(!isUpgradeOn()){
			mUpdateBtn.setVisibility(View.GONE);
		}
        
        if(!isOwon()) copyrightLo.setVisibility(View.GONE);
        
	}

	@Override
	protected void onResume() {

		super.onResume();
		
		// The listeners are reattached on every resume; the same two listener objects are reused
		// each time.
		mAboutIcon.setOnLongClickListener(logInfoLongClickListener);
		mAboutIcon.setOnClickListener(innerVersionClickListener);
		
		updateHardWareVersionTv();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}
	private void updateHardWareVersionTv(){
    }
	@Override
	public void onClick(View v) {
		// Views are compared by reference; a row hidden in onCreate leaves its field null, so no
		// branch can match it.
		if(v==mUpdateBtn){
				startUpdateHandler();
		}
		else if(v==mWeiboTv){
			startWeiboHandler();
		}
		else if(v==mEmailTv){
			startEmailHandler();
		}
		else if(v==mTelTv){
			startCallHandler();
		}
		else if(v==mSiteTv){
			startWebsiteHandler();
		}
	}
		
	private void startUpdateHandler(){
		// The singleton needs this activity as its context before the dialog is shown, so
		// setContext must come first.
		CheckManager ckm = CheckManager.getInstance();
		ckm.setContext(this);
		ckm.showCheckDialog();
	}
	private void startWebsiteHandler(){
		MSG_DEBUG("startWebsiteHandler, Site: "+getWEBSITE());
		try{
			Uri uri = Uri.parse("http://"+getWEBSITE());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
		catch(Exception e){
			MSG_ERROR("Start Browser activity fail");
			Toast.makeText(getApplicationContext(), (R.string.about_unsupport), Toast.LENGTH_SHORT).show();
		}
	}
	private void startCallHandler(){
		MSG_DEBUG("startCallHander, Tel: "+getTEL());
		try{
			Uri uri = Uri.parse("tel:"+getTEL());
			// ACTION_CALL dials directly and needs the CALL_PHONE permission; a SecurityException
			// or a missing dialer lands in the catch and shows the toast.
			Intent intent = new Intent(Intent.ACTION_CALL, uri);
			startActivity(intent);
		}
		catch(Exception e){
			MSG_ERROR("Start Call activity fail");
			Toast.makeText(getApplicationContext(), (R.string.about_unsupport), Toast.LENGTH_SHORT).show();
		}
	}
	
	private void startEmailHandler(){
		MSG_DEBUG("startEmailHander, Email: "+getEMAIL());
		try{
			Uri uri = Uri.parse("mailto:"+getEMAIL());
			// ACTION_SENDTO with a mailto: URI lets only email apps answer; with none installed
			// startActivity throws and the toast is shown.
			Intent intent = new Intent(Intent.ACTION_SENDTO,uri);
			startActivity(intent);
		}
		catch(Exception e){
			MSG_ERROR("Start Email activity fail");
			Toast.makeText(getApplicationContext(), (R.string.about_unsupport), Toast.LENGTH_SHORT).show();
		}
	}
	private void startWeiboHandler(){
		MSG_DEBUG("startWeiboHander, Weibo: "+SINA_WEIBO_URL);
		try{
			// Unlike the website, this URL is parsed as stored, with no scheme added.
			Uri uri = Uri.parse(SINA_WEIBO_URL);
			Intent intent = new Intent(Intent.ACTION_VIEW,uri);
			startActivity(intent);
		}
		catch(Exception e){
			MSG_ERROR("Start Weibo activity fail");
			Toast.makeText(getApplicationContext(), (R.string.about_unsupport), Toast.LENGTH_SHORT).show();
		}
	}
	private OnLongClickListener logInfoLongClickListener=new OnLongClickListener(){

		@Override
		public boolean onLongClick(View v) {
			Intent logInfoIntent = new Intent(AboutActivity.this, LogInfoActivity.class);
			startActivity(logInfoIntent);
			
			// Returning true consumes the long press, so the icon's short-click toast does not
			// also fire.
			return true;
		}
		
	};
	
	private OnClickListener innerVersionClickListener=new OnClickListener(){

		@Override
		public void onClick(View v) {
			// Shows the package version followed by INNER_VERSION, e.g. " V1.2.3 " plus that
			// string.
			Toast.makeText(AboutActivity.this,getVersion()+" "+INNER_VERSION,Toast.LENGTH_SHORT).show();
		}
		
	};
}

package com.dalrevia.toko.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.google.gson.Gson;
import com.dalrevia.toko.app.R;
import com.dalrevia.toko.app.model.AppConfig;
import com.dalrevia.toko.app.model.HomeDataManager;
import com.dalrevia.toko.app.network.AppUtil;
import com.dalrevia.toko.app.network.HttpHelper;
import com.dalrevia.toko.app.network.Logger;
import com.dalrevia.toko.app.network.PrefUtil;

/**
 * Entry screen: shows the app version, then either reopens a running MainActivity or fetches the
 * home config, may ask for an upgrade, and then opens MainActivity.
 */
public class SplashActivity extends Activity {
	private static final String logTag = SplashActivity.class.getSimpleName();
	
	private TextView appInfoView;
	private int retryCount = 0;
	private boolean forceUpgrade = false;

	@Override
	public void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_splash);
	    
	    appInfoView = findViewById(R.id.tv_splash_app_info);
	    
	    String appVersion = AppUtil.getInstance().getVersionName();
	    appInfoView.setText(getString(R.string.app_version_is, appVersion));
	    
	    // Red version text marks a build with logging turned on; gray means logging is off.
	    if(Logger.enabled){
	    	appInfoView.setTextColor(Color.RED);
	    }else{
	    	appInfoView.setTextColor(Color.GRAY);
	    }
	    
	    //check if main activity is still active
	    if(MainActivity.isStarted){
	    	//main activity is still active, so load it
	    	Logger.logDebug(logTag, "main activity is still active, so load it");
	    	// Skips the server call entirely, so the splash finishes right away.
	    	openMainActivity();
	    }else{
	    	//main activity is NOT active
	    	Logger.logDebug(logTag, "main activity is NOT active");
	    	
	    	//save installer package name, only once
	    	if(!PrefUtil.contains(this, "INSTALLER_PACKAGE_NAME")){
	    		String packageName = AppUtil.getInstance().getInstallerPackageName();
	    		
	    		//use a placeholder if the installer package name is missing
	    		if(packageName == null || packageName.trim().length() < 1){
	    			packageName = "[n/a]";
	    		}
	    		
	    		// The placeholder is stored too, so PrefUtil.contains is true afterwards and this block
	    		// runs only on the first launch.
	    		PrefUtil.putString(this, "INSTALLER_PACKAGE_NAME", packageName);
	    	}
	    	
	    	//call api
	    	callHomeApi();
	    }
	}
	
	/**
	 * A failed, null or unreadable response goes to retryHomeApi, which calls back here until
	 * more than 3 failures have been counted.
	 */
	private void callHomeApi() {
		Logger.logDebug(logTag, "callHomeAPI()");
		//call HTTP side
		String url = "https://app-server.example/api_home.php";
		
		HttpHelper.getString(url,
	    		new HttpHelper.StringCallback() {
					
					@Override
					public void onResult(String url, boolean success, String response, String errorMessage) {
						Logger.logDebug(logTag, "onReceived("+url+", success: "+success+", String response, String error)");
						if(success && response != null){
							Logger.logChunked(logTag, "response: "+response, 100);
							//success
							try{
								//parse JSON
								Gson gson = new Gson();
								//validate response, make sure it is not error response
								AppConfig homeData = gson.fromJson(response, AppConfig.class);
								
								//null means error, show error dialog which exits the app
								if(homeData == null){
									// Gson returns null for an empty body; the dialog's only
									// button exits the process.
									new AlertDialog.Builder(SplashActivity.this)
									   .setMessage("Server error, please check server")
			    					   .setNegativeButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
												
												@Override
												public void onClick(DialogInterface dialog, int which) {
													Logger.logDebug(logTag, "server error dialog, button clicked");
													exitApp();
												}
											}).show();
								}else{
									//valid response
									//cache response and save to pref
									HomeDataManager.getInstance().saveHomeData(response);
									
									//check whether an app upgrade is needed
									boolean forceUpgrade = false;
									// The config was saved just above, so it is stored even if the
									// user exits from the upgrade dialog.
									boolean showUpgradeDialog = false;
									
									// Example: minimum 10, latest 12. Code 9 forces an upgrade,
									// code 11 offers one, and code 12 goes straight to
									// MainActivity. If the latest is 0 or below the minimum,
									// no dialog is shown.
									if(homeData.appLatestVersion > 0 && homeData.minimalSupportedAppVersion <= homeData.appLatestVersion){
										// The int version code is widened to long for comparison
										// with the config fields.
										long currentAppVersionCodeOrBuild = AppUtil.getInstance().getVersionCode();
										if(currentAppVersionCodeOrBuild < homeData.minimalSupportedAppVersion){
											forceUpgrade = true;
											showUpgradeDialog = true;
										}else if(currentAppVersionCodeOrBuild < homeData.appLatestVersion){
											forceUpgrade = false;
											showUpgradeDialog = true;
										}
									}
									
									if(showUpgradeDialog){
										showUpgradeDialog(forceUpgrade, homeData.appLatestVersion);
									}else{
										openMainActivity();
									}
								}
							}catch(Exception x){
								x.printStackTrace();
								//unreadable response counts as a failed call
								retryHomeApi();
							}
						}else{
							//failed, call retryHomeAPI()
							retryHomeApi();
						}
					}
		});
	}
	
	private void retryHomeApi() {
		//failed, increment then compare with max allowed retry
		retryCount++;
		
		// The initial call plus 3 retries makes at most 4 requests. The counter is never reset in
		// this activity instance.
		if(retryCount > 3){
			new AlertDialog.Builder(SplashActivity.this)
			   .setMessage("Gagal 3x menghubungi server, silahkan cek server https://app-server.example atau menghubungi admin")
			   .setNegativeButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Logger.logDebug(logTag, "server error dialog, button clicked");
							exitApp();
						}
					}).show();
		}else{
			callHomeApi();
		}
	}

	/**
	 * The splash's own intent is passed on so MainActivity gets its extras; finish removes the
	 * splash from the back stack.
	 */
	private void openMainActivity() {
		Logger.logDebug(logTag, "openMainActivity()");
		//open MainActivity
		MainActivity.launch(this, getIntent());
		
		//close splash
		finish();
	}

	/**
	 * The positive button always opens the store and exits. The negative button exits when force
	 * is true, or opens MainActivity ("later") when it is false.
	 */
	private void showUpgradeDialog(final boolean force, long latestVersion) {
		Logger.logDebug(logTag, "displayAppUpgradeDialog("+force+", "+latestVersion+")");
		// This field is only read by the click handlers for logging.
		forceUpgrade = force;
        //upgrade required
		String title = AppUtil.getInstance().getAppLabel();
		String message = getString(R.string.message_to_upgrade_app, ""+latestVersion);
		
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(SplashActivity.this)
                .setTitle(title)
                .setMessage(message)
			    .setPositiveButton(R.string.btn_upgrade, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Logger.logDebug(logTag, "upgrade dialog, clicked POSITIVE button");
							//go playstore
							goPlaystore();
							
							//try to exit
							exitApp();
						}
					});
		
		if(force){
			alertDialog.setNegativeButton(R.string.btn_exit, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Logger.logDebug(logTag, "upgrade dialog, clicked NEGATIVE button, force upgrade: "+forceUpgrade);
							//try to exit
							exitApp();
						}
					});
		}else{
			alertDialog.setNegativeButton(R.string.btn_later, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Logger.logDebug(logTag, "upgrade dialog, clicked NEGATIVE button, force upgrade: "+forceUpgrade);
					dialog.dismiss();
					
					//open MainActivity
					openMainActivity();
				}
			});
		}
		
		alertDialog.show();
	}

	/**
	 * System.exit ends the process, so static state such as MainActivity.isStarted and the
	 * singletons starts fresh on the next launch.
	 */
	private void exitApp() {
		Logger.logDebug(logTag, "exitApp()");
		finish();
		System.exit(0);
	}

	private void goPlaystore() {
		Logger.logDebug(logTag, "goPlaystore()");
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String playstoreUrl = "market://details?id="+AppUtil.getInstance().getPackageName();
		intent.setData(Uri.parse(playstoreUrl));
		startActivity(intent);
	}
	
}

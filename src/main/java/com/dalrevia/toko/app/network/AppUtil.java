/*
 * Singleton that answers app-level questions from the Context passed to init: label, package name,
 * version name and code, and installer package. init must run before getInstance, which otherwise
 * returns null; later init calls keep the first instance. Version name and code are read once from
 * PackageManager and cached.
 */
package com.dalrevia.toko.app.network;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dalrevia.toko.app.TokoNomorApplication;

public class AppUtil {
	private static final String logTag = AppUtil.class.getSimpleName();
	private static AppUtil instance;
	
	private Context context;
	private String cachedVersionName = null;
	private int cachedVersionCode = 0;
	
	private AppUtil(Context context){
		Logger.logDebug(logTag, "constructor AppUtil(Context)");
		this.context = context;
	}
	
	public static void init(Context context){
		if(instance == null){
			instance = new AppUtil(context);
		}
	}
	
	public static AppUtil getInstance(){
		return instance;
	}

	/**
	 * A labelRes of 0 means the label is a literal string rather than a resource, so
	 * nonLocalizedLabel is used.
	 */
	public String getAppLabel() {
		ApplicationInfo applicationInfo = context.getApplicationInfo();
		int stringId = applicationInfo.labelRes;
		return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
	}

	/**
	 * Static and independent of init: the Context comes from TokoNomorApplication, not from the
	 * one given to init.
	 */
	public static Context getAppContext() {
		return TokoNomorApplication.getInstance();
	}

	public String getPackageName() {
		return context.getPackageName();
	}

	public String getVersionName() {
		if(cachedVersionName != null){
			return cachedVersionName;
		}
		
		String versionName = null;
		
		//get app version
	    try {
	        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        versionName = packageInfo.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	    	e.printStackTrace();
	    }
	    
	    // A failed lookup caches null, which the check above ignores, so the lookup runs again on
	    // the next call.
	    cachedVersionName = versionName;
	    return versionName;
	}

	public int getVersionCode() {
		// Only a positive code counts as cached; a failed lookup leaves 0 and is retried each
		// call.
		if(cachedVersionCode > 0){
			return cachedVersionCode;
		}
		
		int versionCode = 0;
		
		//get app version
	    try {
	        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        versionCode = packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	    	e.printStackTrace();
	    }
	    
	    cachedVersionCode = versionCode;
	    return versionCode;
	}

	//returns the package name of the app's installer, or null if it is not available
	public String getInstallerPackageName() {
		
		String packageName = null;
		
		// Any Throwable is swallowed and gives null; SplashActivity turns null or blank into a
		// placeholder.
		try {
			PackageManager packageManager = context.getPackageManager();
			packageName = packageManager.getInstallerPackageName(context.getPackageName());
		} catch (Throwable x) {
			//just ignore
		}
		
		return packageName;
	}

}

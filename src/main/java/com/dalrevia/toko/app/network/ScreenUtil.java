/*
 * Measures the screen once into static fields: pixel resolution, then physical width, height and
 * diagonal in inches from the display's dpi, plus a tablet flag. The width in inches then feeds a
 * column count capped at 5, and a separate helper hides the soft keyboard.
 */
package com.dalrevia.toko.app.network;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Method;

/**
 * Static screen-size cache. getScreenResolutionInPixel must run before
 * getScreenDiagonalSizeInInches, which must run before getScreenWidthInInches; initScreenInfo
 * does both in order.
 */
public class ScreenUtil {
	private static final String logTag = ScreenUtil.class.getSimpleName();
	
	/**
	 * Index 0 is width and 1 is height in pixels; once set it is never refreshed, so it keeps the
	 * orientation at measuring time.
	 */
	private static int[] screenPixels;
	/**
	 * Zero means the diagonal has not been computed yet.
	 */
	private static double diagonalInches = 0;
	

	public static void initScreenInfo(Context con){
		Logger.logDebug(logTag, "initScreenInfo(Context)");
		
		//get screen resolution in pixel
		getScreenResolutionInPixel(con);
		
		//get screen diagonal size in inches
		getScreenDiagonalSizeInInches(con);
	}
	
	public static int[] getScreenResolutionInPixel(Context con){
		if(screenPixels != null){
			return screenPixels;
		}
		
		Display display = ((WindowManager) con.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Allocated before the branches because loadRealMetrics writes into it.
		screenPixels = new int[2];
		
	    // API 17 and up read real metrics; 14 to 16 call getRawWidth and getRawHeight by
	    // reflection; older versions, or a failed reflective call, use getWidth and getHeight.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
	    {
	    	loadRealMetrics(con);
	    }
	    else if (Build.VERSION.SDK_INT >= 14)
	    {
	    	try
	        {
	            Method mGetRawH = Display.class.getMethod("getRawHeight");
	            Method mGetRawW = Display.class.getMethod("getRawWidth");

	            screenPixels[0] = (Integer) mGetRawW.invoke(display);
	            screenPixels[1] = (Integer) mGetRawH.invoke(display);
	        }
	        catch (Exception e)
	        {
	        	screenPixels[0] = display.getWidth();
	        	screenPixels[1] = display.getHeight();
	            Logger.logError("Display Info", "Couldn't use reflection to get the real display metrics.");
	        }
	    }
	    else
	    {
	    	screenPixels[0] = display.getWidth();
	    	screenPixels[1] = display.getHeight();
	    }
		
		Logger.logDebug(logTag, "getScreenResolutionInPixel(Context con), width: "+screenPixels[0]+", height: "+screenPixels[1]);
		return screenPixels;
	}
	
	private static double[] screenInches;
	private static boolean isTablet = false;
	
	public static double getScreenDiagonalSizeInInches(Context con){
		if(diagonalInches > 0 && screenInches != null){
			return diagonalInches;
		}
		
		// Returns 0 without caching anything, so a later call with a Context still computes.
		if(con == null){
			Logger.logDebug(logTag, "getScreenDiagonalSizeInInches(Context), error Context is null");
			return 0;
		}
		
		if(screenPixels == null){
			throw new IllegalAccessError("please call getScreenResolutionInPixel() before call getScreenSizeInInches()");
		}

	    WindowManager windowManager = (WindowManager) con.getSystemService(Context.WINDOW_SERVICE);
	    DisplayMetrics displayMetrics = new DisplayMetrics();
	    Display display = windowManager.getDefaultDisplay();
	    display.getMetrics(displayMetrics);
	    
	    screenInches = new double[2];
	    // Example: 1080 x 1920 px at 480 dpi both ways gives 2.25 x 4.0 inches and a diagonal of
	    // about 4.59, so isTablet is false.
	    screenInches[0] = ((double)screenPixels[0])/displayMetrics.xdpi;
	    screenInches[1] = ((double)screenPixels[1])/displayMetrics.ydpi;
	    diagonalInches = Math.sqrt((screenInches[0] * screenInches[0]) + (screenInches[1] * screenInches[1]));
	    
	    // Strictly greater than 6 inches; exactly 6 is not a tablet.
	    isTablet = diagonalInches > 6;
	    
	    Logger.logDebug(logTag, "getScreenDiagonalSizeInInches(Context), width: "+screenInches[0]+
	    		", height: "+screenInches[1]+", diagonalSizeInInches: "+diagonalInches+", isTablet: "+isTablet);
	    
	    return diagonalInches;
	}
	
	@TargetApi(17)
	private static void loadRealMetrics(Context con) {
		Display display = ((WindowManager) con.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics dispMetrics = new DisplayMetrics();
		display.getRealMetrics(dispMetrics);
		
		screenPixels[0] = dispMetrics.widthPixels;
		screenPixels[1] = dispMetrics.heightPixels;
	}

	/**
	 * Reads screenInches directly, so getScreenDiagonalSizeInInches must have succeeded first.
	 * Portrait picks the shorter side and other orientations the longer, so the stored order does
	 * not matter: 2.25 x 4.0 gives 2.25 in portrait, 4.0 in landscape.
	 */
	public static double getScreenWidthInInches(Context con) {
		Configuration config = con.getResources().getConfiguration();
		double screenWidth = 0;
		if(config.orientation == Configuration.ORIENTATION_PORTRAIT){
			screenWidth = screenInches[0] > screenInches[1] ? screenInches[1] : screenInches[0];
			Logger.logDebug(logTag, "getScreenWidthInInches(Context), ORIENTATION_PORTRAIT, screenWidth: "+screenWidth);
		}else{
			screenWidth = screenInches[0] > screenInches[1] ? screenInches[0] : screenInches[1];
			Logger.logDebug(logTag, "getScreenWidthInInches(Context), ORIENTATION_LANDSCAPE, screenWidth: "+screenWidth);
		}
		return screenWidth;
	}

	public static void closeSoftKeyboard(Activity activity) {
		Logger.logDebug(logTag, "closeSoftKeyboard(Activity)");
	    View view = activity.getCurrentFocus();
	    // With no focused view there is no window token to hide from, so nothing happens.
	    if (view != null) {
	        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	    }
	}

	private static int getOrientation(Context con){
		return con.getResources().getConfiguration().orientation;
	}
	
	/**
	 * return maximum possible total column for the current screen width, at most 5
	 * @param context
	 * @param columnWidthInInches
	 * @return
	 */
	public static int getMaximumPossibleTotalColumn(Context context, double columnWidthInInches) {
		int totalCol = 0;
		
		boolean orientationPortrait = getOrientation(context) == Configuration.ORIENTATION_PORTRAIT;
		double screenWidth = getScreenWidthInInches(context);
		
		// Truncates toward zero: 4.0 inches with 1.0-inch columns gives 4, 2.25 gives 2, and a
		// column wider than the screen gives 0. A column width of 0 gives Infinity, which the cast
		// turns into Integer.MAX_VALUE and the cap below turns into 5.
		totalCol = (int)(screenWidth / columnWidthInInches);
		
		//maximum possible total column is 5
		if(totalCol > 5){
			totalCol = 5;
		}
		
		Logger.logDebug(logTag, "getMaximumPossibleTotalColumn(Context, "+columnWidthInInches+
				"), orientation is portrait: "+orientationPortrait+", screen width: "+screenWidth+", total possible column: "+totalCol);
		return totalCol;
	}
	
}

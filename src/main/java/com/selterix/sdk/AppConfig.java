/*
 * Holds process-wide settings and state as static fields that other code assigns and reads across
 * the SDK. The version, code, locale and margin helpers read from MainActivity, so it must be
 * assigned before they run. CompareAppVersion also needs ServerVersion to be set. getMargin
 * computes its value once and caches it.
 */
package com.selterix.sdk;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import java.util.Locale;

class AppConfig {

	public static String        FacebookAppId        = "";
    public static String        defaultUpdateUrl     = "";

	public static final int TIMEOUT_NUM = 60000;

	public static SelterixServerType SERVER_MODE;

	public static       String ServerVersion;

	public static String GAME_VERSION = null;
	//////////////////////////////////////////////////////////////////////////////////////////////////////

	public static final String DEBUG_TAG = "selterix";
	public static String NoticeMessage;

	public static final String SELTERIX_SDK_VERSION   		= "0.3";
	public static          String Maintenance;
	public static          String Gcd;
	public static          String DetailLink;

	public static final float  fMargin       = 0.05f;
	public static final String defaultTalk	= "Today is...";
	public static final String ClientLanguage	= "en";

	public static final String defaultImage = "../Common/images/img_photo.png";
	public static          String IsTerms;

	public static          int nReviewDate;

	public static Activity     MainActivity;
	public static SelterixActivity SelterixActivity;

	// DEBUG
	public static boolean IGNORE_LOG = false;
	public static boolean IGNORE_MAINTENANCE = false;
	public static boolean IGNORE_UPDATE = false;

	/**
	 * -1 marks the margin as not yet computed; getMargin replaces it on its first call.
	 */
	private static int         nMarginsize  = -1;

	/**
	 * Starts at INITCHECK until setAppState changes it.
	 */
	private static AppState mAppState = AppState.INITCHECK ;

	public static AppState getAppState(){
		return mAppState;
	}

	public static void setAppState(AppState appState){
		mAppState = appState;
	}

	// version Info
	public static final String getAppVersion() {
		String version = "";

		if( GAME_VERSION != null ) {
			version = GAME_VERSION;
		}
		else {
			PackageInfo info = getPackageInfo();
			if( info != null ){
				version = info.versionName;
			}
		}

		return version;
	}

	/**
	 * Returns the package versionCode as a decimal string, or an empty string when package info
	 * cannot be read.
	 */
	public static final String getAppCode() {
		String code = "";
		PackageInfo info = getPackageInfo();
		if( info != null ){
			code  = Integer.toString(info.versionCode);
		}
		return code;
	}

	/**
	 * Returns null, after printing the stack trace, when the package manager does not know this
	 * package name.
	 */
	private static final PackageInfo getPackageInfo() {
        PackageInfo packageInfo = null;
        try {
            packageInfo = MainActivity.getPackageManager().getPackageInfo(MainActivity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return packageInfo;
    }

	// Locale Info
	public static final String getLanguage(){
		Locale currentLocale = MainActivity.getResources().getConfiguration().locale;

		return currentLocale.getLanguage();
	}

	public static final String getCountry(){
		Locale currentLocale = MainActivity.getResources().getConfiguration().locale;

		return currentLocale.getCountry();
	}

	// 2: app is newer, -1: update needed, 1: same version, -99: fail
	public static int CompareAppVersion() {
		int nFlag = 0;
		String sAppVer = AppConfig.getAppVersion();
		String[] sArrServer = ServerVersion.split("[.]");
		String[] sArrApp    = sAppVer.split("[.]");
		int nApp;
		int nServer;
		boolean boolLastVersion = false;

		for( int idx = 0; idx < sArrApp.length; idx++ ) {

			// A part the server version lacks counts as 0; a part that is not a number fails.
			try {
				nApp    = Integer.parseInt( sArrApp[idx] );
				nServer = idx < sArrServer.length ? Integer.parseInt( sArrServer[idx] ) : 0;
			} catch (NumberFormatException e) {
				return -99; // fail
			}

			if( nApp != nServer ) {

				if( nApp > nServer ){
					nFlag = 2;
				}else{
					nFlag = -1;
				}

				boolLastVersion = true;
				break;
			}

			nFlag++;
		}

		if( !boolLastVersion ) {
			if( nFlag == 3 )
				nFlag = 1;
			else
				nFlag = -99; // fail
		}

		return nFlag;
	}

	/**
	 * Five percent of the shorter screen side in pixels, computed on the first call and then
	 * cached; a 1080x1920 display gives 1080 * 0.05 = 54.
	 */
	public static int getMargin(){

		if(nMarginsize == -1){
			DisplayMetrics metrics = new DisplayMetrics();
			MainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

			nMarginsize = metrics.widthPixels > metrics.heightPixels ? metrics.heightPixels : metrics.widthPixels;
			nMarginsize = (int) (nMarginsize * fMargin);
		}

		return nMarginsize;
	}
}

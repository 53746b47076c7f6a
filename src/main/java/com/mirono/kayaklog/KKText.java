/*
 * Holds user-facing messages for validation, GPS, social sharing, account and sync prompts, each
 * resolved once through LoquellaSDK.translate with its English text as the lookup key. Because
 * they are static finals, each value is fixed when the class initializes, and later translation
 * downloads or locale changes do not update them.
 */
package com.mirono.kayaklog;

public class KKText {
	
	/**
	 * When the current locale has no entry for a key, translate returns the key itself and reports
	 * it as missing, so the English text also serves as the fallback.
	 */
	public static final String ENTER_NAME = LoquellaSDK.sharedInstance.translate("Please enter a Name and surname.");
	public static final String ENTER_EMAIL = LoquellaSDK.sharedInstance.translate("Please enter a valid e-mail.");
	public static final String ENTER_COUNTRY = LoquellaSDK.sharedInstance.translate("Please select country.");
	public static final String ENTER_PASS = LoquellaSDK.sharedInstance.translate("Please enter a password.");
	public static final String ENTER_PASS_CORRECTLY = LoquellaSDK.sharedInstance.translate("Please confirm password correctly.");
	public static final String ACCEPT_TERMS = LoquellaSDK.sharedInstance.translate("Please accept terms and conditions.");
	public static final String GPS_DISABLED = LoquellaSDK.sharedInstance.translate("Application require to have a GPS enabled. Do you want to enable it in settings?");
	public static final String LOGIN_SOCIAL_ERROR = LoquellaSDK.sharedInstance.translate("The Authentication was stopped.");
	public static final String SOCIAL_DISCONNECT = LoquellaSDK.sharedInstance.translate("Are you sure you want to log out from Facebook?");
	public static final String SOCIAL_POST = LoquellaSDK.sharedInstance.translate("Share on Facebook?");
	public static final String ROUTE_SAVE = LoquellaSDK.sharedInstance.translate("The Route Saved");
	public static final String SOCIAL_POST_ERROR = LoquellaSDK.sharedInstance.translate("The post failed.");
	public static final String SOCIAL_SAVE = LoquellaSDK.sharedInstance.translate("Photo Uploaded!");
	public static final String APP_DISCONNECT = LoquellaSDK.sharedInstance.translate("Are you sure you want to logout?");
	public static final String APP_UPDATE = LoquellaSDK.sharedInstance.translate("You will be redirected to the website");
	/**
	 * Changing any English text here changes its lookup key, so existing translations for the old
	 * text stop matching until the new key is translated.
	 */
	public static final String TRACKS_LIMIT = LoquellaSDK.sharedInstance.translate("To get the new log started please purchase a Pro Account.");
	public static final String NO_MORE_FREE_LOGS = LoquellaSDK.sharedInstance.translate("You have no more free logs. To start your next login, please upgrade two Pro.");
	public static final String EMERGENCY = LoquellaSDK.sharedInstance.translate("TEST");
	public static final String SYNCH_NET = LoquellaSDK.sharedInstance.translate("Synchronization completed successfully");

}

package com.mirono.kayaklog;

public class KKText {
	
	public static final String ENTER_NAME = LoquellaSDK.sharedIsntance.translate("Please enter a Name and surname.");
	public static final String ENTER_EMAIL = LoquellaSDK.sharedIsntance.translate("Please enter a valid e-mail.");
	public static final String ENTER_COUNTRY = LoquellaSDK.sharedIsntance.translate("Please select country.");
	public static final String ENTER_PASS = LoquellaSDK.sharedIsntance.translate("Please enter a password.");
	public static final String ENTER_PASS_CORRECTLY = LoquellaSDK.sharedIsntance.translate("Please confirm password correctly.");
	public static final String ACCEPT_TERMS = LoquellaSDK.sharedIsntance.translate("Please accept terms and conditions.");
	public static final String GPS_DISABLED = LoquellaSDK.sharedIsntance.translate("Application require to have a GPS enabled. Do you want to enable it in settings?");
	public static final String LOGIN_SOCIAL_ERROR = LoquellaSDK.sharedIsntance.translate("The Authentication was stopped.");
	public static final String SOCIAL_DISCONNECT = LoquellaSDK.sharedIsntance.translate("Are you sure you want to log out from Facebook?");
	public static final String SOCIAL_POST = LoquellaSDK.sharedIsntance.translate("Share on Facebook?");
	public static final String ROUTE_SAVE = LoquellaSDK.sharedIsntance.translate("The Route Saved");
	public static final String SOCIAL_POST_ERROR = LoquellaSDK.sharedIsntance.translate("The post failed.");
	public static final String SOCIAL_SAVE = LoquellaSDK.sharedIsntance.translate("Photo Uploaded!");
	public static final String APP_DISCONNECT = LoquellaSDK.sharedIsntance.translate("Are you sure you want to logout?");
	public static final String APP_UPDATE = LoquellaSDK.sharedIsntance.translate("You will be redirected to the website");
	public static final String TRACKS_LIMIT = LoquellaSDK.sharedIsntance.translate("To get the new log started please purchase a Pro Account.");
	public static final String NO_MORE_FREE_LOGS = LoquellaSDK.sharedIsntance.translate("You have no more free logs. To start your next login, please upgrade two Pro.");
	public static final String EMERGENCY = LoquellaSDK.sharedIsntance.translate("TEST");
	public static final String SYNCH_NET = LoquellaSDK.sharedIsntance.translate("Synchronization completed successfully");

}

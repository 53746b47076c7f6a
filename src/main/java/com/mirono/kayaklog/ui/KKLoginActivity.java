/*
 * Handles app start-up and sign-in. It checks that GPS is on, starts ManagersService, and tries an
 * automatic login from saved credentials or a Facebook session. Otherwise the user logs in by
 * e-mail or Facebook, or opens registration. Cross-activity state lives in KKApplication's static
 * flags EXIT_APP, IS_STARTED and ON_LOADING, which onStart, startLogin and onBackPressed read and
 * reset. A successful login runs a chain of server callbacks, from onLogin to onGetRoutes to
 * onGetPhotos, each issuing the next request, and ends by saving the credentials and opening the
 * dashboard.
 */
package com.mirono.kayaklog.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirono.kayaklog.KKApplication;
import com.mirono.kayaklog.KKText;
import com.mirono.kayaklog.KKUtils;
import com.mirono.kayaklog.LoquellaSDK;
import com.mirono.kayaklog.R;
import com.mirono.kayaklog.data.KKDatabaseHelper;
import com.mirono.kayaklog.data.KKSettings;
import com.mirono.kayaklog.network.KKRequestError;
import com.mirono.kayaklog.network.listener.KKGetPhotosListener;
import com.mirono.kayaklog.network.listener.KKGetRoutesListener;
import com.mirono.kayaklog.network.listener.KKLoginListener;
import com.mirono.kayaklog.service.ManagersService;
import com.mirono.kayaklog.social.KKSocialUser;
import com.mirono.kayaklog.social.facebook.KKFacebookManager;
import com.flurry.android.FlurryAgent;

public class KKLoginActivity extends Activity implements View.OnClickListener, KKLoginListener, KKGetRoutesListener, KKGetPhotosListener, DialogInterface.OnCancelListener {
	private LinearLayout llMain;
	private FrameLayout llLoading;
	private FrameLayout llLogin;

	private EditText etMail;
	private EditText etPass;
	private Button btnLogin;
	private Button btnRegister;

	/**
	 * Built while the activity is constructed, so it posts to that thread's looper; server
	 * callbacks use it to change views there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Request code for the service's PendingIntent result; onActivityResult uses it to tell
	 * service results from Facebook ones.
	 */
	private final int SERVICE = 12;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new KKDatabaseHelper(getApplicationContext());
		setContentView(R.layout.activity_login);
		initView();
		setFont();

        // Created only when ManagersService holds none, so an existing manager is reused.
        if(ManagersService.getFacebookManager() == null)
        {
            ManagersService.setFacebookManager(new KKFacebookManager(this));
        }

        FlurryAgent.logEvent(this.getClass().getSimpleName());
	}

	protected void initView() {
		llMain = (LinearLayout) findViewById(R.id.llMain);
		llLogin = (FrameLayout) findViewById(R.id.llLogin);
		llLoading = (FrameLayout) findViewById(R.id.llLoading);

		etMail = (EditText) findViewById(R.id.etMail);
		etPass = (EditText) findViewById(R.id.etPass);

		btnLogin = (Button) findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(this);

		btnRegister = (Button) findViewById(R.id.btnRegister);
		btnRegister.setOnClickListener(this);

		findViewById(R.id.btnTwitter).setOnClickListener(this);

		findViewById(R.id.btnFacebook).setOnClickListener(this);

        btnLogin.setText(LoquellaSDK.sharedInstance.translate("Login"));
        btnRegister.setText(LoquellaSDK.sharedInstance.translate("Create account"));
        etMail.setHint(LoquellaSDK.sharedInstance.translate("E-mail"));
        etPass.setHint(LoquellaSDK.sharedInstance.translate("Password"));
        ((TextView)findViewById(R.id.tvOr)).setText(LoquellaSDK.sharedInstance.translate("Or sign in with"));
	}

	private void setFont() {
		Typeface typeface = Typeface.createFromAsset(getAssets(), "helr45w.ttf");
		btnLogin.setTypeface(typeface, Typeface.BOLD);
		btnRegister.setTypeface(typeface, Typeface.BOLD);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The fields are cleared on each start; GPSEnabled refills them from saved settings.
		etMail.setText("");
		etPass.setText("");

		if (KKApplication.EXIT_APP) {
			// The pending requests are saved first, so the logout call is not among the cancelled.
			KKApplication.getServerApi().saveRequest();
			KKApplication.getServerApi().logout();
			KKApplication.EXIT_APP = false;
			KKApplication.IS_STARTED = false;
			KKApplication.ON_LOADING = true;
			stopService(new Intent(this, ManagersService.class));
			finish();
		}

		else if (!((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// The loading cover stays up behind the GPS dialog; cancelling the dialog starts the
			// service through onCancel.
			llLoading.setVisibility(View.VISIBLE);
			makeDialogGps();
		}

		else if (KKApplication.IS_STARTED) {
			// The service already reported back on an earlier start, so login proceeds directly.
			startLogin();
		}

		else {
			llLoading.setVisibility(View.VISIBLE);

			// The PendingIntent from createPendingResult lets the service report back to
			// onActivityResult with request code SERVICE, which marks the service started and
			// calls startLogin.
			Intent i = new Intent(this, ManagersService.class);
			PendingIntent pendingResult = createPendingResult(SERVICE, i, 0);
			i.putExtra("pending", pendingResult);
			startService(i);
		}
	}

	private void startLogin() {
		// When ON_LOADING is false, this call skips auto-login and sets the flag back to true, so
		// the next call proceeds.
		if (KKApplication.ON_LOADING) {
			llLoading.setVisibility(View.VISIBLE);
			GPSEnabled();
		} else
			KKApplication.ON_LOADING = true;
	}

	private void GPSEnabled() {
		KKSettings settings = KKApplication.getSettings();

		// Saved e-mail and password take priority over a Facebook session; with neither, the timer
		// only lifts the loading cover after two seconds and leaves the form to the user.
		if (settings.checkUser()) {
			String mail = settings.mail;
			String pass = settings.pass;
			etMail.setText(mail);
			etPass.setText(pass);

			if (mail.length() > 0 && pass.length() > 0) {
				llLogin.setVisibility(View.VISIBLE);
				KKApplication.getServerApi().login(mail, pass, this);
			} else if (KKApplication.getFacebookManager().isSigned()) {
                getFbUser();
			} else
				timer.start();
		} else
			timer.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.btnLogin: {
				login(etMail.getText().toString(), etPass.getText().toString());
			} break;

			case R.id.btnRegister: {
				Intent i = new Intent(this, KKRegisterActivity.class);
				// NO_HISTORY keeps the registration screen off the back stack once the user leaves
				// it.
				i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(i);
			} break;

			case R.id.btnFacebook: {
                KKApplication.getFacebookManager().signOn(this, new KKFacebookManager.KKFacebookLoginListener() {
                    @Override
                    public void onLoginSuccess() {
                        Log.d("KKLoginActivity","OMG FACEBOOK LOGGED ME IN!!!!!!!!");
                        getFbUser();
                    }

                    @Override
                    public void onLoginFailed(String error) {
                        // A failed Facebook sign-on is only logged; no dialog is shown.
                        Log.d("KKLoginActivity","OMG FACEBOOK FAILED: "+error);
                    }
                });
            }
		}
	}

    private void getFbUser(){
        KKApplication.getFacebookManager().getUser(new KKFacebookManager.KKFacebookGetUserListener() {
            @Override
            public void onGetUserSuccess(KKSocialUser user) {
                Log.d("KKLoginActivity", "OMG FACEBOOK GOT USER");
                loginSocial(user);
            }

            @Override
            public void onGetUserFailed(String error) {
				// On failure the login cover is hidden and the timer lifts the loading cover,
				// leaving the form usable.
				llLogin.setVisibility(View.GONE);
				timer.start();
                Log.d("KKLoginActivity", "OMG FACEBOOK FAILED: "+error);
            }
        });
    }

	private void login(String mail, String pass) {
		// Both checks must pass before a request is sent; otherwise a dialog asks for the missing
		// input.
		if (this.isValidEmail(mail) && pass.length() != 0) {
			llLogin.setVisibility(View.VISIBLE);
			KKApplication.getServerApi().login(mail, pass, this);
		} else
			KKUtils.makeDialog(this, KKText.ENTER_NAME + KKText.ENTER_EMAIL);
	}

	public boolean isValidEmail(CharSequence target) {
		// A null value gives false; otherwise the whole text must match Android's e-mail address
		// pattern.
		if (target == null) {
			return false;
		} else {
			return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}

	private void loginSocial(KKSocialUser user) {
		KKApplication.getServerApi().loginSocial(user, this);
	}

	@Override
	public void requestError(KKRequestError error) {
		// The text is taken before posting, and all three views are reset so the form shows again
		// behind the dialog.
		final String text = error.toString();
		handler.post(new Runnable() {
			@Override
			public void run() {
				llLogin.setVisibility(View.GONE);
                llLoading.setVisibility(View.GONE);
                llMain.setVisibility(View.VISIBLE);
				makeDialog(LoquellaSDK.sharedInstance.translate(text));
			}
		});
	}

	private void makeDialog(String text) {
		KKUtils.makeDialog(this, text);
	}

	@Override
	public void onLogin() {
		// Routes are fetched only after login succeeds, with this activity as listener for the
		// next step.
		KKApplication.getServerApi().getRoutesList(this);
	}

	@Override
	public void onGetRoutes() {
		// Photos are requested only once the routes have arrived.
		KKApplication.getServerApi().getPhotosList(this);
	}

	@Override
	public void onGetPhotos() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Saves whatever the fields hold when this runs; for an automatic login these are
				// the values GPSEnabled filled in.
				String mail = etMail.getText().toString();
				String pass = etPass.getText().toString();
				KKApplication.getSettings().setUser(mail, pass);

				KKApplication.saveSettings();
				llLogin.setVisibility(View.GONE);
				// Counterpart of the saveRequest call made before logout in onStart's exit branch.
				KKApplication.getServerApi().loadRequest();
			}
		});
		// Runs right away on the callback's thread, not inside the posted runnable, so it does not
		// wait for the settings save above.
		showDashboard();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling the GPS dialog with the back key proceeds as if GPS were on and starts the
		// service, whose result returns with request code SERVICE.
		Intent i = new Intent(this, ManagersService.class);
		PendingIntent pendingResult = createPendingResult(SERVICE, i, 0);
		i.putExtra("pending", pendingResult);
		startService(i);
	}

	private void showDashboard() {
		Intent intent = new Intent(this, KKDashboardActivity.class);
		intent.putExtra("fb_login",true);
		startActivity(intent);
	}

	/**
	 * One-shot two-second delay: the interval equals the duration, and onFinish only hides the
	 * loading cover.
	 */
	final CountDownTimer timer = new CountDownTimer(2000, 2000) {
		@Override
		public void onTick(long millisUntilFinished) {
		}

		@Override
		public void onFinish() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					llLoading.setVisibility(View.GONE);
				}
			});
		}
	};

	protected void makeDialogGps() {
		final Dialog dialog = new Dialog(this);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog);

		((TextView) dialog.findViewById(R.id.tvText)).setText(KKText.GPS_DISABLED);

		Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// dismiss does not fire the cancel listener, so OK only opens location settings;
				// onStart runs again on return and rechecks GPS.
				dialog.dismiss();
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
			}
		});

		dialog.setOnCancelListener(this);
		dialog.show();
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode != SERVICE) {
            // Any other request code is handed to the Facebook callback manager so its sign-on
            // flow can finish.
            ManagersService.getFacebookManager().callbackManager.onActivityResult(requestCode, resultCode, data);
        } else {
	        KKUtils.log("KAYAK KKLoginActivity onActivityResult", "service started!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            KKApplication.IS_STARTED = true;
            startLogin();
        }
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		// Back is handled without calling super: it stops the service, resets the shared flags as
		// onStart's exit branch does, and finishes.
		stopService(new Intent(this, ManagersService.class));
		KKApplication.EXIT_APP = false;

		KKApplication.IS_STARTED = false;
		KKApplication.ON_LOADING = true;

		finish();
	}
}

/*
 * Registration form that collects name, e-mail, password and confirmation, a country from a
 * picker, and newsletter and terms toggles. register checks the inputs in a fixed order and shows
 * one dialog for the first failure. When every check passes, it shows the llLogin overlay and
 * sends the data to the server API with this activity as listener. The onRegister and requestError
 * callbacks hide the overlay through the handler and then either open the dashboard or show the
 * error text.
 */
package com.mirono.kayaklog.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mirono.kayaklog.KKApplication;
import com.mirono.kayaklog.KKText;
import com.mirono.kayaklog.KKUtils;
import com.mirono.kayaklog.LoquellaSDK;
import com.mirono.kayaklog.R;
import com.mirono.kayaklog.network.KKRequestError;
import com.mirono.kayaklog.network.listener.KKRegisterListener;
import com.flurry.android.FlurryAgent;
import com.mukesh.countrypicker.CountryPicker;
import com.mukesh.countrypicker.CountryPickerListener;

public class KKRegisterActivity extends AppCompatActivity implements View.OnClickListener, KKRegisterListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Created while the activity is built on the UI thread, so runnables posted to it run there;
	 * the server callbacks use it before touching views.
	 */
	private final Handler handler = new Handler();

	private FrameLayout llLogin;
	private ToggleButton tbRegister;
	private EditText etName;
	private EditText etMail;
	private EditText etPass;
	private EditText etPassConfirm;
	private TextView etCountry;

	private CheckBox cbNewsletter;
	private TextView textView1;

	private Button btnCreate;
	private Button btnCancel;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		initView();
		setFont();

		// Clears the application-wide loading flag, which the logout in the settings screen sets
		// to true.
		KKApplication.ON_LOADING = false;

		TextView tvRegister = (TextView) findViewById(R.id.tvRegister);
		// The terms label becomes a link with translated text; LinkMovementMethod is what makes
		// the anchor respond to taps.
		tvRegister.setText(Html.fromHtml("<a href=\"http://www.paddle-journal.example/terms-conditions/\">" + LoquellaSDK.sharedInstance.translate("I have read the terms and conditions") + "</a>"));
		tvRegister.setMovementMethod(LinkMovementMethod.getInstance());

		getSupportActionBar().hide();

		FlurryAgent.logEvent(this.getClass().getSimpleName());
	}

	protected void initView() {
		llLogin = (FrameLayout) findViewById(R.id.llLogin);
		etName = (EditText) findViewById(R.id.etName);
		etMail = (EditText) findViewById(R.id.etMail);
		etPass = (EditText) findViewById(R.id.etPass);
		etPassConfirm = (EditText) findViewById(R.id.etPassConfirm);
		etCountry = (TextView) findViewById(R.id.etCountry);
		tbRegister = (ToggleButton) findViewById(R.id.tbRegister);
		cbNewsletter = (CheckBox) findViewById(R.id.cbNewsletter);
		textView1 = (TextView) findViewById(R.id.textView1);

		cbNewsletter.setOnCheckedChangeListener(this);

		btnCreate = (Button) findViewById(R.id.btnCreate);
		btnCreate.setOnClickListener(this);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);

		etName.setHint(LoquellaSDK.sharedInstance.translate("Name and Surname"));
		etMail.setHint(LoquellaSDK.sharedInstance.translate("E-mail"));
		etPass.setHint(LoquellaSDK.sharedInstance.translate("Password"));
		etPassConfirm.setHint(LoquellaSDK.sharedInstance.translate("Confirm password"));
		etCountry.setText(LoquellaSDK.sharedInstance.translate("Country"));

		TextView tvNewsletter = (TextView) findViewById(R.id.tvNewsletter);
		tvNewsletter.setText(LoquellaSDK.sharedInstance.translate("I wish to receive newsletters"));

		btnCreate.setText(LoquellaSDK.sharedInstance.translate("Create"));
		btnCancel.setText(LoquellaSDK.sharedInstance.translate("Cancel"));

		final KKRegisterActivity self = this;
		// Tapping the country field opens a picker. The chosen name replaces the field text, and
		// the soft keyboard is then kept hidden for this window.
		etCountry.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final CountryPicker picker = CountryPicker.newInstance("Select Country");
				picker.setListener(new CountryPickerListener() {
					@Override
					public void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID) {
						Log.d("KKRegisterActivity", "Selected country: " + name);
						picker.dismiss();
						etCountry.setText(name);
						self.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					}
				});

				picker.show(getSupportFragmentManager(), "COUNTRY_PICKER");
			}
		});
	}

	private void setFont() {
		Typeface tf = Typeface.createFromAsset(getAssets(), "helr45w.ttf");
		btnCreate.setTypeface(tf, Typeface.BOLD);
		btnCancel.setTypeface(tf, Typeface.BOLD);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnCreate:
			register();
			break;
		case R.id.btnCancel:
			finish();
			break;
		}
	}

	/**
	 * Checks run in this order: country, all fields empty, name, e-mail, password, confirmation
	 * match, terms. For example, with everything empty and the country still showing its
	 * placeholder, only the country dialog appears.
	 */
	private void register() {
		String name = etName.getText().toString();
		String mail = etMail.getText().toString();
		String pass = etPass.getText().toString();
		String passConfirm = etPassConfirm.getText().toString();
		String country = etCountry.getText().toString();

		// The value sent as newsletter is the check box's own label, rewritten to "yes" or "no"
		// and then read back.
		if(cbNewsletter.isChecked()){
			cbNewsletter.setText("yes");
		} else {
			cbNewsletter.setText("no");
		}
		
		String newsletter = cbNewsletter.getText().toString();
		
		// The field starts with the translated word "Country", which counts as no country.
		if (country.equalsIgnoreCase(LoquellaSDK.sharedInstance.translate("Country")) || country.length() == 0) {
			KKUtils.makeDialog(this, KKText.ENTER_COUNTRY);
			return;
		}

		boolean isTerms = tbRegister.isChecked();

		// When name, e-mail and password are all empty, one dialog lists all three messages; the
		// terms message is added only if terms are unchecked.
		if (name.length() == 0 && mail.length() == 0 && pass.length() == 0) {
			KKUtils.makeDialog(this, KKText.ENTER_NAME + KKText.ENTER_EMAIL + KKText.ENTER_PASS + (isTerms ? "" : KKText.ACCEPT_TERMS));
			return;
		}

		if (name.length() == 0) {
			KKUtils.makeDialog(this, KKText.ENTER_NAME);
			return;
		}

		if (mail.length() == 0 || isValidEmail(mail) == false) {
			KKUtils.makeDialog(this, KKText.ENTER_EMAIL);
			return;
		}

		if (pass.length() == 0) {
			KKUtils.makeDialog(this, KKText.ENTER_PASS);
			return;
		}

		if (pass.equals(passConfirm) == false) {
			KKUtils.makeDialog(this, KKText.ENTER_PASS_CORRECTLY);
			return;
		}

		if (isTerms == false) {
			KKUtils.makeDialog(this, KKText.ACCEPT_TERMS);
			return;
		}

		// The overlay stays visible until onRegister or requestError hides it.
		llLogin.setVisibility(View.VISIBLE);

		KKApplication.getServerApi().register(name, mail, pass, newsletter, country, this);
	}

	public boolean isValidEmail(CharSequence target) {
		// A null value counts as an invalid address, not as an exception.
		if (target == null) {
			return false;
		}

		return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	/**
	 * Mirrors the newsletter box state into textView1 as "Yes" or "NO".
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			textView1.setText("Yes");
		} else {
			textView1.setText("NO");
		}
	}

	/**
	 * Hides the overlay through the handler, then opens the dashboard with fb_login set to true;
	 * this activity is not finished here.
	 */
	public void onRegister() {
		handler.post(new Runnable() {
			public void run() {
				llLogin.setVisibility(View.GONE);
			}
		});

		Intent intent = new Intent(KKRegisterActivity.this, KKDashboardActivity.class);
		intent.putExtra("fb_login", true);
		startActivity(intent);
	}

	public void requestError(final KKRequestError error) {
		// The message text is built before posting, so the runnable only needs the final string.
		final String message = error.toString();

		handler.post(new Runnable() {
			public void run() {
				llLogin.setVisibility(View.GONE);
				KKUtils.makeDialog(KKRegisterActivity.this, message);
			}
		});
	}
}

/*
 * Requests a password reset for a username or e-mail address typed by the user. The button checks
 * that the field is not empty and then calls getAdminToken. That task posts a password grant,
 * using Common.adminEmail and Common.adminPassword, to url_get_token and stores the returned
 * access_token in Common.adminAccessToken. When that token is non-empty, resetPassword posts the
 * entered text with it and shows the outcome in a dialog; on success, OK closes the screen. The
 * tasks pass state through Common and the error and errorMessage fields, not through their return
 * values.
 */
package opg360.de.kickquiz.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.common.Helper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordActivity extends Activity {

	Context context;

	TextView emailText, signupText, registerText;
	EditText email;
	Button buttonReset;
	Dialog dialog;

	/**
	 * Written by resetPassword's background step and read by its onPostExecute.
	 */
	boolean error = false;
	String errorMessage = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.forget_password_activity);

		context = this;

		emailText = (TextView) findViewById(R.id.tvEmail);
		emailText.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));

		signupText = (TextView) findViewById(R.id.tvSignup);
		signupText.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

		registerText = (TextView) findViewById(R.id.tvRegister);
		registerText.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

		email = (EditText) findViewById(R.id.email);
		email.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));

		buttonReset = (Button) findViewById(R.id.buttonReset);
		buttonReset.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
		buttonReset.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only an empty field is rejected; any other text, including blanks, goes on to
				// the token request.
				if (!email.getText().toString().isEmpty()) {
					getAdminToken();
				} else {
					AlertDialog alertDialog = new AlertDialog.Builder(context).create();
					alertDialog.setTitle("Fehler");
					alertDialog.setMessage("Bitte gib deinen Usernamen oder deine E-Mail-Adresse an, um dein Passwort zurücksetzen zu lassen.");
					alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					alertDialog.show();
				}
			}
		});
	}

	public void getAdminToken() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				dialog = ProgressDialog.show(context, null, "Hole Token", true);
			}

			@Override
			protected void onPostExecute(String result) {
				dialog.dismiss();

				// resetPassword runs only when the shared token is non-empty.
				if (!Common.adminAccessToken.equals("")) {
					resetPassword();
				}
			}

			@Override
			protected String doInBackground(Void... params) {
				List<NameValuePair> searchParams = new ArrayList<NameValuePair>();
				searchParams.add(new BasicNameValuePair("grant_type", "password"));
				searchParams.add(new BasicNameValuePair("username", Common.adminEmail));
				searchParams.add(new BasicNameValuePair("password", Common.adminPassword));

				JSONParser jsonParser = new JSONParser();
				JSONObject jsonToken = jsonParser.makeHttpRequest(Common.url_get_token, "POST", searchParams);

				if (jsonToken != null) {
					if (jsonToken.has("access_token")) {
						try {
							// The token is only replaced when the response has access_token, so a
							// value from an earlier request stays and still lets resetPassword
							// run.
							Common.adminAccessToken = jsonToken.getString("access_token");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				return null;
			}
		}.execute();
	}

	public void resetPassword() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				dialog = ProgressDialog.show(context, null, "Lädt...", true);
			}

			@Override
			protected void onPostExecute(String result) {
				dialog.dismiss();

				if (!error) {
					AlertDialog alertDialog = new AlertDialog.Builder(context).create();
					alertDialog.setTitle("Erfolg");
					alertDialog.setMessage("Das Passwort wurde erfolgreich zurückgesetzt.");
					alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					alertDialog.show();
				} else {
					AlertDialog alertDialog = new AlertDialog.Builder(context).create();
					alertDialog.setTitle("Fehler");
					alertDialog.setMessage(errorMessage);
					alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					alertDialog.show();
				}
			}

			@Override
			protected String doInBackground(Void... params) {
				List<NameValuePair> searchParams = new ArrayList<NameValuePair>();
				searchParams.add(new BasicNameValuePair("EmailOrUsername", email.getText().toString()));
				// Failure is assumed first. A null response, a missing IsError or a missing
				// ErrorMessage keeps this generic message, and only a parsed IsError of false
				// clears it.
				error = true;
				errorMessage = "Ein Fehler ist aufgetreten. Versuche es erneut.";

				JSONParser jsonParser = new JSONParser();
				JSONObject jsonObject = jsonParser.makeHttpRequestWithBearer(Common.url_reset_password, "POST", searchParams, Common.adminAccessToken);

				if (jsonObject != null) {
					try {
						// false clears the error, so onPostExecute shows the success dialog whose
						// OK finishes the activity.
						boolean isError = jsonObject.getBoolean("IsError");
						if (isError) {
							error = true;
							errorMessage = jsonObject.getString("ErrorMessage");
						} else {
							error = false;
							errorMessage = "";
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return null;
			}
		}.execute();
	}

	/**
	 * Returns false for null; otherwise true only when the whole text matches Android's
	 * Patterns.EMAIL_ADDRESS.
	 */
	public final static boolean isValidEmail(CharSequence target) {
		if (target == null)
			return false;

		return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}
}

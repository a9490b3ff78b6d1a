/*
 * Lets the player change the password. All three fields must be filled, and then changePassword
 * posts the old, new and confirmation values with the stored bearer token. Its AsyncTask shows a
 * progress dialog, sets error and errorMessage in the background and branches on them in
 * onPostExecute. After a success the new password is copied into Common.userPassword and saved
 * through Helper.setLoginDetails before the closing alert appears; after a failure the fields stay
 * as typed.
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

/**
 * Changes the logged-in player's password (opened from my profile, without extras). The new
 * password is also stored as the login details, since the token is renewed with it.
 */
public class ChangePasswordActivity extends Activity {

	Context context;

	TextView headerText, oldPasswordText, newPasswordText, confirmPasswordText;
	EditText oldPassword, newPassword, confirmPassword;
	Button buttonChange;
	Dialog dialog;

	/**
	 * Shared between doInBackground and onPostExecute of one task; every request resets error to
	 * true before it contacts the server.
	 */
	boolean error = false;
	String errorMessage = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.change_password_activity);

		context = this;

		headerText = (TextView) findViewById(R.id.tvHeader);
		headerText.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

		oldPasswordText = (TextView) findViewById(R.id.tvOldPassword);
		oldPasswordText.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
		newPasswordText = (TextView) findViewById(R.id.tvNewPassword);
		newPasswordText.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
		confirmPasswordText = (TextView) findViewById(R.id.tvConfirmPassword);
		confirmPasswordText.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));

		oldPassword = (EditText) findViewById(R.id.oldPassword);
		oldPassword.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
		newPassword = (EditText) findViewById(R.id.newPassword);
		newPassword.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
		confirmPassword = (EditText) findViewById(R.id.confirmPassword);
		confirmPassword.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));

		buttonChange = (Button) findViewById(R.id.buttonChange);
		buttonChange.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
		buttonChange.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only emptiness is checked here; whether the new and confirmation passwords
				// match, or whether the old one is right, is decided by the server's answer.
				if (!oldPassword.getText().toString().isEmpty() && !newPassword.getText().toString().isEmpty()
						&& !confirmPassword.getText().toString().isEmpty()) {
					changePassword();
				} else {
					showAlert("Fehler", "Bitte f\u00fclle jedes Eingabefeld aus.", false);
				}
			}
		});
	}

	public void changePassword() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				dialog = ProgressDialog.show(context, null, "L\u00e4dt...", true);
			}

			@Override
			protected void onPostExecute(String result) {
				dialog.dismiss();

				if (!error) {
					// The field is read only on success, so a rejected change leaves the stored
					// password as it was; it is assigned before Helper.setLoginDetails, so that
					// call runs with the new value already in Common.userPassword.
					Common.userPassword = newPassword.getText().toString();
					Helper.setLoginDetails(context);
					showAlert("Erfolg", "Dein Passwort wurde ge\u00e4ndert.", true);
				} else {
					showAlert("Fehler", errorMessage, false);
				}
			}

			@Override
			protected String doInBackground(Void... params) {
				List<NameValuePair> searchParams = new ArrayList<NameValuePair>();
				// Values are sent as typed, without trimming, so leading or trailing spaces count
				// as part of the password.
				searchParams.add(new BasicNameValuePair("OldPassword", oldPassword.getText().toString()));
				searchParams.add(new BasicNameValuePair("NewPassword", newPassword.getText().toString()));
				searchParams.add(new BasicNameValuePair("ConfirmPassword", confirmPassword.getText().toString()));

				// Failure is the default: a null response or an unreadable "IsError" leaves this
				// generic message.
				error = true;
				errorMessage = "Ein Fehler ist aufgetreten. Versuche es erneut.";

				JSONParser jsonParser = new JSONParser();
				JSONObject jsonObject = jsonParser.makeHttpRequestWithBearer(Common.url_change_password, "POST", searchParams, Common.accessToken);

				if (jsonObject != null) {
					try {
						// If "IsError" is true but "ErrorMessage" is missing, the JSONException
						// keeps the generic message while error stays true.
						error = jsonObject.getBoolean("IsError");
						if (error) {
							errorMessage = jsonObject.getString("ErrorMessage");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return null;
			}
		}.execute();
	}

	// An alert with an OK button; with close, OK closes the screen.
	private void showAlert(String title, String message, final boolean close) {
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (close) {
					// Only the success path passes close, so OK ends the screen just then.
					finish();
				}
			}
		});
		alertDialog.show();
	}
}

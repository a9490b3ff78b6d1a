/*
 * Lets the player enter a new e-mail address, checks it on the device and posts it to the server
 * with the stored bearer token. A tap on the button trims the field, rejects an empty or invalid
 * address with an alert and otherwise calls changeEmail. Its AsyncTask shows a progress dialog,
 * sends the request in the background and reports the outcome on the UI thread. The background
 * step and onPostExecute share the error and errorMessage fields, and showAlert closes the screen
 * only after a success.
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

/** Changes the logged-in player's e-mail address (opened from my profile, without extras). */
public class ChangeEmailActivity extends Activity {

	Context context;

	TextView headerText, emailText;
	EditText email;
	Button buttonChange;
	Dialog dialog;

	/**
	 * Written by doInBackground and read by onPostExecute of the same task; each run first sets
	 * error to true, so a result from an earlier attempt never carries over into a new one.
	 */
	boolean error = false;
	String errorMessage = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.change_email_activity);

		context = this;

		headerText = (TextView) findViewById(R.id.tvHeader);
		headerText.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

		emailText = (TextView) findViewById(R.id.tvEmail);
		emailText.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));

		email = (EditText) findViewById(R.id.email);
		email.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));

		buttonChange = (Button) findViewById(R.id.buttonChange);
		buttonChange.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
		buttonChange.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				email.setText(email.getText().toString().trim());
				if (email.getText().toString().isEmpty()) {
					showAlert("Fehler", "Bitte f\u00fclle jedes Eingabefeld aus.", false);
				} else if (!RegisterActivity.isValidEmail(email.getText().toString())) {
					showAlert("Fehler", "Bitte gib eine valide E-Mail-Adresse an.", false);
				} else {
					changeEmail();
				}
			}
		});
	}

	public void changeEmail() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				dialog = ProgressDialog.show(context, null, "L\u00e4dt...", true);
			}

			@Override
			protected void onPostExecute(String result) {
				dialog.dismiss();

				if (!error) {
					showAlert("Erfolg", "Deine E-Mail-Adresse wurde ge\u00e4ndert.", true);
				} else {
					showAlert("Fehler", errorMessage, false);
				}
			}

			@Override
			protected String doInBackground(Void... params) {
				List<NameValuePair> searchParams = new ArrayList<NameValuePair>();
				searchParams.add(new BasicNameValuePair("Email", email.getText().toString()));

				// Failure is assumed first: if the request returns null, or "IsError" cannot be
				// read, the player sees this generic message.
				error = true;
				errorMessage = "Ein Fehler ist aufgetreten. Versuche es erneut.";

				JSONParser jsonParser = new JSONParser();
				JSONObject jsonObject = jsonParser.makeHttpRequestWithBearer(Common.url_change_email, "POST", searchParams, Common.accessToken);

				if (jsonObject != null) {
					try {
						// The server's "IsError" flag decides the result; its "ErrorMessage" is
						// shown word for word only when the flag is true.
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
				// Only the success alert passes close as true, so after an error the player stays
				// on the screen to correct the address.
				if (close) {
					finish();
				}
			}
		});
		alertDialog.show();
	}
}

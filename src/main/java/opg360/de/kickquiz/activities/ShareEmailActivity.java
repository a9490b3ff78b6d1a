/*
 * Sends an e-mail address to the server so it can mail the user, and reports the outcome in an
 * alert. The share button does nothing when the field is empty, shows an error alert when the text
 * fails the address pattern, and otherwise runs shareEmail. shareEmail POSTs the address with the
 * access token in an AsyncTask and then shows success or failure. Only the success alert's OK
 * closes the screen, so after a failure the user can edit and retry.
 */
package opg360.de.kickquiz.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.common.Common;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareEmailActivity extends Activity {

    Context context;
    Dialog dialog;

    EditText email;
    Button share;

    /**
     * Written in doInBackground and read in onPostExecute. AsyncTask runs onPostExecute after
     * doInBackground returns and makes the background thread's writes visible there.
     */
    boolean error = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_email_activity);
        context = this;

        email = (EditText) findViewById(R.id.email);
        share = (Button) findViewById(R.id.share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is ignored silently; no alert is shown.
                if (!email.getText().toString().isEmpty()) {
                    if (isValidEmail(email.getText().toString())) {
                        shareEmail();
                    } else {
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Fehler");
                        alertDialog.setMessage("Bitte gib eine gülige E-Mail-Adresse an.");
                        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                            // An empty handler is enough, since an AlertDialog button dismisses
                            // the dialog on its own.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        alertDialog.show();
                    }
                }
            }
        });
    }

    public void shareEmail() {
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
                    alertDialog.setMessage("E-Mail wurde erfolgreich versandt.");
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Finishing only on success keeps the screen open after an error so
                            // the address can be corrected and sent again.
                            finish();
                        }
                    });
                    alertDialog.show();
                } else {
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Fehler");
                    alertDialog.setMessage("Ein Fehler ist aufgetreten. Versuche es erneut.");
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.show();
                }

            }

            @Override
            protected String doInBackground(Void... arg) {
                List<NameValuePair> searchParams = new ArrayList<>();
                // The address is sent as the form field "Email".
                searchParams.add(new BasicNameValuePair("Email", email.getText().toString()));
                // Preset to true, so a null response, a missing "IsError" key or a value that is
                // not a boolean all count as failure. Only an explicit "IsError": false clears it.
                error = true;

                JSONParser jsonParser = new JSONParser();

                final JSONObject jsonResponse = jsonParser
                        .makeHttpRequestWithBearer(Common.url_share_email, "POST",
                                searchParams, Common.accessToken);
                if (jsonResponse != null) {
                    try {
                        boolean isError = jsonResponse.getBoolean("IsError");
                        if (isError) {
                            error = true;
                        } else {
                            error = false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                return null;
            }
        }.execute();
    }

    public final static boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

}

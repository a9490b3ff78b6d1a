/*
 * Registers a new account in two chained network steps. Tapping register trims trailing whitespace
 * from the e-mail and checks that all three fields are filled and that the e-mail matches
 * Android's address pattern. It then calls getAdminToken, which gets an admin token through a
 * password grant and stores it in Common. Only when that token is non-empty does registerUser run:
 * it posts the form with the admin token and shows success or the server's error in a dialog. The
 * fields dialog, error and errorMessage carry state between each task's background and UI steps.
 */
package opg360.de.kickquiz.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.MenuItem;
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

public class RegisterActivity extends AppCompatActivity
{
    TextView emailText, usernameText, passwordText;
    EditText email, password, username;
    Button buttonRegister, buttonFacebook;
    Context context;
    /**
     * Holds whichever progress dialog is showing. Each task assigns it in onPreExecute and
     * dismisses it in onPostExecute, and registerUser starts only after the token dialog is
     * dismissed.
     */
    Dialog dialog;
    /**
     * Set by registerUser's background step and read by its onPostExecute. It is reset to true at
     * the start of each attempt.
     */
    boolean error = false;
    String errorMessage = "";

    private boolean registration_success = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_activity);
        context = this;
        emailText = (TextView) findViewById(R.id.tvEmail);
        emailText.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
        usernameText = (TextView) findViewById(R.id.tvUsername);
        usernameText.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
        passwordText = (TextView) findViewById(R.id.tvPassword);
        passwordText.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
        email = (EditText) findViewById(R.id.email);
        email.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
        username = (EditText) findViewById(R.id.username);
        username.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
        password = (EditText) findViewById(R.id.password);
        password.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
        buttonRegister = (Button) findViewById(R.id.buttonRegister);
        buttonRegister.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

        buttonRegister.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The trimmed text is written back into the field, so the validation and the later
                // request both see it. For example, "abc  " becomes "abc"; leading spaces are
                // kept.
                email.setText(email.getText().toString().replaceAll("\\s+$", ""));
                // The empty check is exact, so a username or password of only spaces counts as
                // filled. An e-mail of only spaces was just trimmed to empty and fails.
                if (!username.getText().toString().isEmpty() && !email.getText().toString().isEmpty() && !password.getText().toString().isEmpty())
                {
                    // Only a non-empty, pattern-valid e-mail reaches the network. Both failure
                    // branches show an error dialog whose OK button just closes it.
                    if (RegisterActivity.isValidEmail(email.getText().toString()))
                    {

                        getAdminToken();
                    }
                    else
                    {
                        AlertDialog alertDialog = new AlertDialog.Builder(
                                context).create();
                        alertDialog.setTitle("Fehler");
                        alertDialog.setMessage("Bitte gib eine valide E-Mail-Adresse an.");
                        alertDialog.setButton("OK", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface d, int which) { }
                        });

                        alertDialog.show();
                    }
                }
                else
                {
                    AlertDialog alertDialog = new AlertDialog.Builder(
                            context).create();
                    alertDialog.setTitle("Fehler");
                    alertDialog.setMessage("Bitte f\u00fclle jedes Eingabefeld aus.");
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface d, int which) { }
                    });

                    alertDialog.show();
                }
            }
        });

        buttonFacebook = (Button) findViewById(R.id.buttonFacebook);
        buttonFacebook.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            toolbar.setTitle("REGISTRIERUNG");
            setSupportActionBar(toolbar);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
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

                // Registration starts only if Common.adminAccessToken is non-empty. The field is
                // overwritten only when the reply has access_token, so a failed request leaves its
                // earlier value in place. If that value is empty, nothing further happens and no
                // message is shown.
                if(!Common.adminAccessToken.equals("")){
                    registerUser();
                }
            }

            @Override
            protected String doInBackground(Void... args) {
                List<NameValuePair> searchParams = new ArrayList<>();
                // Password-grant form fields grant_type, username and password, filled with the
                // admin credentials held in Common rather than the user's input.
                searchParams.add(new BasicNameValuePair("grant_type", "password"));
                searchParams.add(new BasicNameValuePair("username", Common.adminEmail));
                searchParams.add(new BasicNameValuePair("password", Common.adminPassword));

                JSONParser jsonParser = new JSONParser();
                JSONObject jsonToken = jsonParser.makeHttpRequest(Common.url_get_token, "POST", searchParams);
                // has() filters out replies without access_token, so getString is not reached for
                // a missing key.
                if(jsonToken != null && jsonToken.has("access_token")) {
                    try {
                        Common.adminAccessToken = jsonToken.getString("access_token");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                return null;
            }
        }.execute();
    }

    public void registerUser() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                dialog = ProgressDialog.show(context, null, "L\u00e4dt...", true);
            }

            @Override
            protected void onPostExecute(String result) {
                dialog.dismiss();

                // The success dialog's OK closes the activity. The error dialog's OK only
                // dismisses it, so a retry runs the whole chain again, including a new token
                // request.
                if(!error)
                {
                    AlertDialog alertDialog = new AlertDialog.Builder(
                            context).create();
                    alertDialog.setTitle("Erfolg");
                    alertDialog.setMessage("Deine Registrierung war erfolgreich.");
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface d, int which)
                        {
                            finish();
                        }
                    });

                    alertDialog.show();

                }
                else
                {
                    AlertDialog alertDialog = new AlertDialog.Builder(
                            context).create();
                    alertDialog.setTitle("Fehler");
                    alertDialog.setMessage(errorMessage);
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface d, int which) { }
                    });

                    alertDialog.show();
                }
            }

            @Override
            protected String doInBackground(Void... args) {
                List<NameValuePair> searchParams = new ArrayList<>();
                // The form is read from the EditTexts when the task runs. The single password
                // field also fills ConfirmPassword, so the two always match.
                searchParams.add(new BasicNameValuePair("Username", username.getText().toString()));
                searchParams.add(new BasicNameValuePair("Email", email.getText().toString()));
                searchParams.add(new BasicNameValuePair("Password", password.getText().toString()));
                searchParams.add(new BasicNameValuePair("ConfirmPassword", password.getText().toString()));

                // Register the user; a failed request or a reply without IsError is an error
                error = true;
                errorMessage = "Ein Fehler ist aufgetreten. Versuche es erneut.";
                JSONParser jsonParser = new JSONParser();
                JSONObject jsonObject = jsonParser.makeHttpRequestWithBearer(Common.url_register, "POST", searchParams, Common.adminAccessToken);
                if (jsonObject != null)
                {
                    try
                    {
                        // getBoolean throws if IsError is absent, which leaves error true with the
                        // default message. If IsError is true but ErrorMessage is missing, the
                        // throw happens before the assignment, so the default message stays.
                        boolean isError = jsonObject.getBoolean("IsError");
                        if (isError){
                            error = true;
                            errorMessage = jsonObject.getString("ErrorMessage");
                        } else {
                            error = false;
                            errorMessage = "";
                        }

                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        }.execute();
    }

    public static final boolean isValidEmail(CharSequence target)
    {
        if (target == null)
            return false;
        else
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * The up arrow of the toolbar set up in onCreate finishes the activity; anything else gets the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

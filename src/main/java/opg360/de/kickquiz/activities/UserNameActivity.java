/*
 * Asks for a user name after a Facebook sign-in, then registers and logs in through three chained
 * background requests. The button runs getAdminToken, whose onPostExecute calls
 * registerWithFacebook only when Common.adminAccessToken is non-empty; a successful registration
 * calls loginWithFacebook, which stores the user token in Common and returns RESULT_OK to the
 * caller. Each step shows a ProgressDialog kept in the shared dialog field and dismisses it in
 * onPostExecute. Results pass from doInBackground to the UI thread through the fields error,
 * errorMessage and facebookError, or through Common statics, not through the AsyncTask result.
 */
package opg360.de.kickquiz.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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

public class UserNameActivity extends ActionBarActivity {

    EditText userName;
    Button button;
    Context context;
    Dialog dialog;

    /**
     * Filled from Intent extras in onCreate; getString returns null for an absent key, which would
     * replace these empty defaults.
     */
    String facebookAccessToken = "", facebookUserID = "";
    String errorMessage = "";
    /**
     * Written by registration's doInBackground and read by its onPostExecute; facebookError plays
     * the same role for the login step.
     */
    boolean error = false;
    String facebookError = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_name);
        context = this;

        // getExtras() returns null when the starting Intent has no extras, so this activity must
        // be started with the Facebook token and user id or onCreate throws here.
        facebookAccessToken = getIntent().getExtras().getString("facebookAccessToken");
        facebookUserID = getIntent().getExtras().getString("facebookUserID");

        userName = (EditText) findViewById(R.id.userName);

        button = (Button) findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // An empty name makes the click do nothing and show no message; a name of only
                // spaces has length above zero and passes.
                if (!userName.getText().toString().isEmpty()) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    // The keyboard is hidden before the progress dialog covers the screen.
                    imm.hideSoftInputFromWindow(userName.getWindowToken(), 0);
                    getAdminToken();
                }
            }
        });

        setTitle("Kickquiz");
    }

    /**
     * Posts a password grant with the admin credentials to the token endpoint and stores any
     * access_token in Common.adminAccessToken. On a null response, a missing key or a
     * JSONException the static keeps its earlier value, so onPostExecute proceeds whenever any
     * non-empty admin token is already held and otherwise ends silently.
     */
    public void getAdminToken() {
        new AsyncTask<Void, Void, String>() {

            /**
             * Before starting background thread Show Progress Dialog
             */
            @Override
            protected void onPreExecute() {
                // The indeterminate dialog is stored in the shared field so onPostExecute can
                // dismiss it; each chained step overwrites the field with its own dialog.
                dialog = ProgressDialog.show(context, null, "Hole Token", true);
            }

            /**
             * Dismiss Dialog here
             */
            protected void onPostExecute(String result) {
                dialog.dismiss();
                if (!Common.adminAccessToken.equals("")) {
                    registerWithFacebook();
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                List<NameValuePair> params1 = new ArrayList<>();

                params1.add(new BasicNameValuePair("grant_type", "password"));

                params1.add(new BasicNameValuePair("username", Common.adminEmail));
                params1.add(new BasicNameValuePair("password", Common.adminPassword));
                JSONParser jsonParser = new JSONParser();
                JSONObject jsonToken = jsonParser.makeHttpRequest(Common.url_get_token, "POST", params1);

                try {
                    if (jsonToken != null) {
                        if (jsonToken.has("access_token")) {
                            Common.adminAccessToken = jsonToken.getString("access_token");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The result is unused; onPostExecute reads Common.adminAccessToken instead.
                return null;
            }
        }.execute();
    }

    /**
     * Sends the chosen name and the Facebook token and user id, authorised with the admin bearer
     * token, and reports failure through the error fields.
     */
    public void registerWithFacebook() {
        new AsyncTask<Void, Void, String>() {

            /**
             * Before starting background thread Show Progress Dialog
             */
            @Override
            protected void onPreExecute() {
                dialog = ProgressDialog.show(context, null, "Lädt...", true);
            }

            /**
             * Dismiss Dialog here
             */
            protected void onPostExecute(String result) {
                dialog.dismiss();
                // Only a response with IsError false leads to the login step; every other outcome
                // shows errorMessage.
                if (!error) {
                    loginWithFacebook();
                } else {
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Fehler");
                    alertDialog.setMessage(errorMessage);
                    // The listener is empty because the AlertDialog closes itself when its button
                    // is pressed.
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.show();
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                List<NameValuePair> params1 = new ArrayList<>();

                params1.add(new BasicNameValuePair("Username", userName.getText().toString()));
                params1.add(new BasicNameValuePair("FacebookAccessToken", facebookAccessToken));
                params1.add(new BasicNameValuePair("FacebookUserId", facebookUserID));
                // Failure is assumed before the request: a null response, or a JSONException such
                // as a missing IsError key, leaves error true with the generic message. Example:
                // no network, jsonObject is null, so onPostExecute shows this generic text.
                error = true;
                errorMessage = "Ein Fehler ist aufgetreten. Versuche es erneut.";

                JSONParser jsonParser = new JSONParser();
                JSONObject jsonObject = jsonParser.makeHttpRequestWithBearer(Common.url_register_facebook, "POST", params1, Common.adminAccessToken);

                try {
                    if (jsonObject != null) {
                        boolean isError = jsonObject.getBoolean("IsError");
                        if (isError) {
                            error = true;
                            // On a server-reported error the server's own message replaces the
                            // generic one in the alert.
                            errorMessage = jsonObject.getString("ErrorMessage");
                        } else {
                            error = false;
                            errorMessage = "";
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    /**
     * Requests a user token by password grant, using the Facebook user id as username and an empty
     * password, with the Facebook token handed separately to makeHttpRequestWithFacebookX. The
     * outcome lands in facebookError and Common.accessToken.
     */
    public void loginWithFacebook() {
        new AsyncTask<Void, Void, String>() {

            /**
             * Before starting background thread Show Progress Dialog
             */
            @Override
            protected void onPreExecute() {
                dialog = ProgressDialog.show(context, null, "Login...", true);
            }

            /**
             * Dismiss Dialog here
             */
            protected void onPostExecute(String result) {
                dialog.dismiss();
                // Three outcomes: error "facebook_unassigned" starts another UserNameActivity for
                // a result; any other error shows a generic alert; no error checks the stored
                // access token.
                if (!facebookError.isEmpty()) {
                    if (facebookError.equals("facebook_unassigned")) {
                        Intent i = new Intent(context, UserNameActivity.class);
                        // putExtras(Intent) copies this activity's extras, so the new instance
                        // gets the same Facebook token and user id and its onCreate does not fail.
                        i.putExtras(getIntent());
                        startActivityForResult(i, 1);
                    } else {
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Fehler");
                        alertDialog.setMessage("Ein Fehler ist aufgetreten. Versuche es erneut.");
                        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        alertDialog.show();
                    }
                } else {
                    // If the response was null, facebookError keeps its previous value (initially
                    // empty) and Common.accessToken may hold an earlier token, so this check
                    // decides success in that case too.
                    if (!Common.accessToken.isEmpty()) {
                        // The entered name and login flag go into Common, then
                        // Helper.setLoginDetails; the caller gets RESULT_OK with extra loggedIn
                        // set to "1".
                        Common.userName = userName.getText().toString();
                        Common.login = true;
                        Helper.setLoginDetails(context);
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("loggedIn", "1");
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    } else {
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Fehler");
                        alertDialog.setMessage("Ein Fehler ist aufgetreten. Versuche es erneut.");
                        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        alertDialog.show();
                    }
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                List<NameValuePair> params1 = new ArrayList<>();

                params1.add(new BasicNameValuePair("grant_type", "password"));

                params1.add(new BasicNameValuePair("username", facebookUserID));
                params1.add(new BasicNameValuePair("password", ""));
                JSONParser jsonParser = new JSONParser();
                JSONObject jsonToken = jsonParser.makeHttpRequestWithFacebookX(Common.url_get_token, "POST", params1, facebookAccessToken);

                try {
                    if (jsonToken != null) {
                        if (jsonToken.has("error")) {
                            // A server error string is kept and no token is read, so
                            // Common.accessToken is left as it was.
                            facebookError = jsonToken.getString("error");
                        } else {
                            facebookError = "";
                            if (jsonToken.has("access_token")) {
                                Common.accessToken = jsonToken.getString("access_token");
                                // Read after the token is stored: a response without .expires
                                // throws here, leaving the new token set, the expiry unchanged and
                                // facebookError empty, so onPostExecute treats it as a success.
                                Common.login_expire_date = jsonToken.getString(".expires");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();

    }

    /**
     * Called from onCreateOptionsMenu after the title has been styled, so the bar shows the title
     * with standard navigation.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Centering runs first; both it and the styling below look up the platform
        // action_bar_title view and skip their work when it is absent.
        centerActionBarTitle();
        // getIdentifier returns 0 for an unknown name, and findViewById may still return null, so
        // both guards are needed.
        int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        if (actionBarTitleId > 0) {
            TextView title = (TextView) findViewById(actionBarTitleId);
            if (title != null) {
                title.setTextColor(getResources().getColor(R.color.dark_grey));
                title.setTypeface(Helper.getTypefacePTSans(this, Typeface.BOLD));
                title.setTextSize(18);
            }
        }
        // The inflated menu adds nothing visible here; returning true still lets the menu be
        // shown.
        getMenuInflater().inflate(R.menu.invisible, menu);

        restoreActionBar();
        return true;
    }

    private void centerActionBarTitle() {
        int titleId = 0;

        // From Honeycomb on, the framework's title id is used; below it, the app's own
        // R.id.action_bar_title.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            titleId = getResources().getIdentifier("action_bar_title", "id", "android");
        } else {
            titleId = R.id.action_bar_title;
        }

        if (titleId > 0 && findViewById(titleId) != null) {
            TextView titleTextView = (TextView) findViewById(titleId);

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The cast requires the title's parent to be a LinearLayout; any other parent would
            // throw ClassCastException.
            LinearLayout.LayoutParams txvPars = (LinearLayout.LayoutParams) titleTextView.getLayoutParams();
            txvPars.gravity = Gravity.CENTER_HORIZONTAL;
            // The title spans the full screen width so CENTER gravity centers it on the screen,
            // not in the space left beside the icons; on a 1080-pixel-wide display the view
            // becomes 1080 pixels wide.
            txvPars.width = metrics.widthPixels;
            titleTextView.setLayoutParams(txvPars);
            titleTextView.setGravity(Gravity.CENTER);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Finishing without setResult hands the caller RESULT_CANCELED, so the loggedIn extra
            // is absent on this path.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Shows the login screen and handles the two ways to sign in. Sign-in by name and password runs
 * getUserToken, which posts a password grant to Common.url_get_token on a background thread. It
 * stores the returned token and expiry in Common, then on the UI thread either saves the login
 * through Helper and finishes the host activity, or shows an error dialog. Facebook session
 * changes go to onSessionStateChange, which runs a /me request and then a picture request to fill
 * a FacebookUser.
 */
package opg360.de.kickquiz.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.common.Helper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginNewFragment extends Fragment {

    TextView goText, loginText, registerText, forgetPassword, notRegisteredText;
    RelativeLayout register;
    ImageView signIn;
    EditText username, password;
    Context context;
    LoginButton loginButton;
    FacebookUser facebookUser;
    Dialog dialog;
    boolean isFacebook = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = layoutInflater.inflate(R.layout.login_activity, container,false);
        context = getActivity();
        // Held as final so the sign-in listener below can hide the keyboard.
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The transparent window background is applied only from Honeycomb on; older versions keep
        // the theme's background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        signIn = (ImageView) view.findViewById(R.id.signIn);
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields must be non-empty; otherwise the tap does nothing and shows no
                // message.
                if(!username.getText().toString().isEmpty() && !password.getText().toString().isEmpty()){
                    imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
                    getUserToken();
                }
            }
        });

        register = (RelativeLayout) view.findViewById(R.id.register);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(context, RegisterActivity.class));
            }
        });
        loginButton = (LoginButton)view.findViewById(R.id.facebook);
        // Binding the button to this fragment makes the Facebook login result come back through
        // the fragment rather than the activity.
        loginButton.setFragment(this);
        // Email and location are read later in onSessionStateChange; without these permissions
        // those fields stay empty.
        loginButton.setReadPermissions(Arrays.asList("public_profile", "email", "user_location", "user_friends"));
        //set font
        goText = (TextView) view.findViewById(R.id.goText);
        goText.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        loginText = (TextView) view.findViewById(R.id.loginText);
        loginText.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        registerText = (TextView) view.findViewById(R.id.registerText);
        registerText.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        notRegisteredText = (TextView) view.findViewById(R.id.notRegisteredText);
        notRegisteredText.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
        forgetPassword = (TextView) view.findViewById(R.id.forget_password);
        forgetPassword.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
        forgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(context, ForgetPasswordActivity.class));
            }
        });
        username = (EditText) view.findViewById(R.id.username);
        username.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
        password = (EditText) view.findViewById(R.id.password);
        password.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
        return view;
    }

    /**
     * Forwards every session change to onSessionStateChange.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    /**
     * Only an opened session starts requests; a closed one is only logged, and other states are
     * ignored.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        if (state.isOpened()) {
            Log.i("", "Logged in...");
            facebookUser = new LoginNewFragment.FacebookUser();
            Bundle params = new Bundle();
            // With redirect false, Graph returns JSON with data.url instead of the image itself;
            // width and height ask for a 900 by 900 picture.
            params.putBoolean("redirect", false);
            params.putString("width", "900");
            params.putString("height", "900");
            // Built here but started only from the /me callback, so the profile fields are filled
            // before the picture URL arrives.
            final Request request = new Request(session, "/me/picture", params, HttpMethod.GET,
                    new Request.Callback() {
                        public void onCompleted(Response response) {
                            try {
                                // Each level (graph object, data, url) is checked first, because a
                                // missing one would throw or leave a null; backslashes are
                                // stripped from the URL.
                                if(response.getGraphObject() != null && !response.getGraphObject().getInnerJSONObject().isNull("data") && !response.getGraphObject().getInnerJSONObject().getJSONObject("data").isNull("url"))
                                    facebookUser.imageUrl = response.getGraphObject().getInnerJSONObject().getJSONObject("data").getString("url").replace("\\","");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Set after any picture response, including one where no URL was found
                            // or parsing failed.
                            isFacebook = true;
                        }
                    });
            Request.newMeRequest(session,
                    new Request.GraphUserCallback() {
                        public void onCompleted(GraphUser user, Response response) {
                            // A null user means /me failed; returning here means the picture
                            // request is never sent.
                            if (user == null) return;
                            try {
                                if(!user.getInnerJSONObject().isNull("email")){
                                    facebookUser.email = user.getInnerJSONObject().getString("email");
                                }
                                facebookUser.firstName = user.getFirstName();
                                facebookUser.lastName = user.getLastName();
                                facebookUser.facebookID = user.getId();
                                // Location is optional, so city keeps its empty default when it is
                                // absent or has an empty name.
                                if (user.getLocation() != null && !user.getLocation().getName().isEmpty()) {
                                    facebookUser.city = user.getLocation().getName();
                                }

                                // optString yields an empty string when gender is absent instead
                                // of throwing.
                                facebookUser.gender = user.getInnerJSONObject().optString("gender");
                                request.executeAsync();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
            ).executeAsync();
        } else if (state.isClosed()) {
            Log.i("", "Logged out...");
        }
    }

    /**
     * get user token
     */
    public void getUserToken(){
        // userNameToken is written in doInBackground and read in onPostExecute.
        new AsyncTask<Void, Void, String>() {
            String userNameToken = "";

            @Override
            protected void onPreExecute(){
                // Kept in the field so onPostExecute can dismiss it.
                dialog  = ProgressDialog.show(context, null, "Login...", true);
            }

            protected String doInBackground(Void... param)
            {
                List<NameValuePair> searchParams = new ArrayList<>();
                searchParams.add(new BasicNameValuePair("grant_type", "password"));
                searchParams.add(new BasicNameValuePair("username", username.getText().toString()));
                searchParams.add(new BasicNameValuePair("password", password.getText().toString()));
                JSONParser jsonParser = new JSONParser();
                JSONObject jsonToken = jsonParser.makeHttpRequest(Common.url_get_token, "POST", searchParams);
                // The reads run in order userName, access_token, .expires; if .expires is missing,
                // the token is already stored, the exception is only printed, and login still
                // counts as successful.
                if (jsonToken != null && jsonToken.has("access_token")) {
                    try {
                        if (jsonToken.has("userName")) {
                            userNameToken = jsonToken.getString("userName");
                        }
                        Common.accessToken = jsonToken.getString("access_token");
                        Common.login_expire_date = jsonToken.getString(".expires");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Always null; the outcome is passed through Common.accessToken instead.
                return null;
            }

            protected void onPostExecute(String result)
            {
                // If the fragment is no longer attached, nothing runs, including dismissing the
                // progress dialog.
                if (getActivity() == null) return;
                dialog.dismiss();
                // Success is judged by a non-empty Common.accessToken; a response without
                // access_token leaves it unchanged.
                if(!Common.accessToken.equals("")){

                    // The typed name is the fallback; a userName returned by the server replaces
                    // it.
                    Common.userName = username.getText().toString();
                    if (!userNameToken.isEmpty()) Common.userName = userNameToken;
                    Common.userPassword = password.getText().toString();
                    Common.login = true;
                    // Called after all Common fields are set, since it saves the login from them.
                    Helper.setLoginDetails(context);

                    getActivity().finish();
                }else{
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Fehler");
                    alertDialog.setMessage("Ein Fehler ist aufgetreten. Versuche es erneut.");
                    // The OK button only closes the alert, leaving the user on the login form to
                    // retry.
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.show();
                }
            }
        }.execute();
    }

    /**
     * Holds the Facebook profile data; every field defaults to an empty string so unset values are
     * never null.
     */
    public class FacebookUser {
        String facebookID = "";
        String firstName = "";
        String lastName = "";
        String email = "";
        String city = "";
        String country = "";
        String gender = "";
        String imageUrl = "";
    }

}

/*
 * Provides the login screen, with username/password sign-in and Facebook sign-in. Both paths post
 * a password grant to Common.url_get_token. On success they store the returned token and user name
 * in Common, persist them through Helper.setLoginDetails and finish the hosting activity. The
 * Facebook path runs as a chain: the session callback fires a profile request, the profile
 * callback fires a picture request, and the picture callback calls loginWithFacebook. An
 * unassigned Facebook account is sent to UserNameActivity with request code 1, which
 * onActivityResult handles. Every lifecycle method must forward to uiHelper, or the Facebook
 * session callback never fires.
 */
package opg360.de.kickquiz.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.Typeface;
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
import com.facebook.UiLifecycleHelper;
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

public class LoginNewNoBackPressFragment extends Fragment {

	ImageView signIn;
	RelativeLayout register;
	EditText username;
	EditText password;
	TextView loginText;
	TextView registerText;
	TextView goText;
	TextView forgetPassword;
	TextView notRegisteredText;
	LoginButton loginButton;
	
	/**
	 * Recreated each time the session reports an opened state. It is filled first by the profile
	 * request and then by the picture request, and loginWithFacebook reads it.
	 */
	FacebookUser facebookUser;

	/**
	 * Forwards this fragment's lifecycle and activity results to the Facebook SDK, which then
	 * calls callback on session changes.
	 */
	private UiLifecycleHelper uiHelper;
	
	Context context; 
	Dialog dialog;
	
	boolean isFacebook = false;
	/**
	 * Set by loginWithFacebook's background step, where an empty value means the server sent no
	 * "error" key. onPostExecute branches on it.
	 */
	String facebookError = "";
	/**
	 * Holds the "loggedIn" extra returned by UserNameActivity, where "1" means the account was
	 * linked.
	 */
	String loggedIn = "";
	/**
	 * Server-side user name from the Facebook token response. When non-empty it replaces the typed
	 * username in Common.userName.
	 */
	String userNameFB = "";
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.login_activity, container, false);
		context = getActivity();
		
		uiHelper = new UiLifecycleHelper(getActivity(), callback);
		// The saved state is passed so the SDK can restore an existing session after recreation.
		uiHelper.onCreate(savedInstanceState);
		
		final InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// The transparent window background is applied only on Honeycomb and newer.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		 }
		
		signIn = (ImageView)view.findViewById(R.id.signIn);
		signIn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Both fields must be non-empty. Otherwise the click is ignored silently, with no
				// request and no message.
				if(!username.getText().toString().isEmpty() && !password.getText().toString().isEmpty()) {
					imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
					getUserToken();
				}
				
			}
		});
		
		register = (RelativeLayout)view.findViewById(R.id.register);
		register.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				
				startActivity(new Intent(context, RegisterActivity.class));
				
				
				
			}
		});
		
		loginButton = (LoginButton)view.findViewById(R.id.facebook);
		// Binding the button to this fragment delivers the Facebook login result to this
		// fragment's onActivityResult, which passes it on to uiHelper.
		loginButton.setFragment(this);
		loginButton.setReadPermissions(Arrays.asList("public_profile", "email", "user_location", "user_friends"));
		
		goText = (TextView)view.findViewById(R.id.goText);
		goText.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
		
		loginText = (TextView)view.findViewById(R.id.loginText);
		loginText.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
		
		registerText = (TextView)view.findViewById(R.id.registerText);
		registerText.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
		
		notRegisteredText = (TextView)view.findViewById(R.id.notRegisteredText);
		notRegisteredText.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
		
		forgetPassword = (TextView)view.findViewById(R.id.forget_password);
		forgetPassword.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
		forgetPassword.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, ForgetPasswordActivity.class));
			}
		});
		
		username = (EditText)view.findViewById(R.id.username);
		username.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
		
		password = (EditText)view.findViewById(R.id.password);
		password.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
		
		return view;
	}
	
	/**
	 * Initialised as a field so it already exists when onCreateView hands it to UiLifecycleHelper.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		    @Override
		    public void call(Session session, SessionState state, Exception exception) {
		        onSessionStateChange(session, state, exception);
		    }
	};

	
	// Receive FacebookInfo
	private void onSessionStateChange(final Session session, SessionState state, Exception exception) {
	    // Only an opened state starts the request chain: the profile request runs first, and only
	    // its callback starts the picture request, so imageUrl is fetched after the profile fields
	    // are set.
	    if (state.isOpened()) {
	        Log.i("", "Logged in...");
	        facebookUser = new FacebookUser();
	        
	        Bundle params = new Bundle();
	        // With redirect off, the Graph endpoint returns JSON holding data.url instead of the
	        // image bytes. Width and height ask for a 900 by 900 picture.
	        params.putBoolean("redirect", false);
	        params.putString("width", "900");
	        params.putString("height", "900");
	        final Request pictureRequest = new Request(session, "/me/picture", params, HttpMethod.GET, new Request.Callback() {
	        	
	            @Override
	            public void onCompleted(Response response) throws JSONException {
	            	
	            	// If the request failed or data or data.url is missing, imageUrl stays "" and login still continues.
	            	if(response.getGraphObject() != null && !response.getGraphObject().getInnerJSONObject().isNull("data") && !response.getGraphObject().getInnerJSONObject().getJSONObject("data").isNull("url")) {
	            		// Backslashes are stripped from the URL, so an escaped "\/" becomes "/".
	            		facebookUser.imageUrl = response.getGraphObject().getInnerJSONObject().getJSONObject("data").getString("url").replace("\\", "");
	            	}
	            	
	            	// Login proceeds from here whether or not a picture URL was found.
	            	isFacebook = true;
	            	loginWithFacebook();
	            }
	        }); 
	        
	        
	        Request meRequest = Request.newMeRequest(session, new Request.GraphUserCallback() {

                @Override
                public void onCompleted(GraphUser user, Response response) throws JSONException {
                	
                	// If the profile request yields no user, the chain stops here: no picture
                	// request, no server login and no dialog.
                	if (user == null) return;
                	facebookUser.sessionToken = session.getAccessToken();
                	
                	if (!user.getInnerJSONObject().isNull("email")) {
                		facebookUser.email = user.getInnerJSONObject().getString("email");
					}
                	
                	facebookUser.firstName = user.getFirstName();
                	facebookUser.lastName = user.getLastName();
                	facebookUser.facebookID = user.getId();
                	
                	// city stays "" when there is no location or its name is empty.
                	if(user.getLocation() != null && !user.getLocation().getName().isEmpty()) {
                		facebookUser.city = user.getLocation().getName();
                	}
                	
                	// optString yields "" when gender is absent, so the field is never null.
                	facebookUser.gender = user.getInnerJSONObject().optString("gender");
                	pictureRequest.executeAsync();

                }
            });
	        
	        meRequest.executeAsync();
	        
	    } else if (state.isClosed()) {
	        Log.i("", "Logged out...");
	    }
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    uiHelper.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    uiHelper.onActivityResult(requestCode, resultCode, data);
	    
	    // A null intent skips the request-code handling, but uiHelper above has already received
	    // the result.
	    if(data != null) {
	    	
	    	switch (requestCode) {
			// Request code 1 is the code loginWithFacebook uses to start UserNameActivity.
			case 1:
				
				loggedIn = data.getExtras().getString("loggedIn");
				
				if(loggedIn.equals("1")) {
					getActivity().finish();
				} else {
					// If the account was not linked, the Facebook session is closed and its token
					// cleared, so the user can retry from a clean state.
					Session.getActiveSession().closeAndClearTokenInformation(); 
				}
				
				break;

			default:
				break;
			}
	    }
	}

	@Override
	public void onPause() {
	    super.onPause();
	    uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	    uiHelper.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    uiHelper.onSaveInstanceState(outState);
	}

	
	// class to split facebook response
	public class FacebookUser {
		String facebookID = "";
		String firstName = "";
		String lastName = "";
		String email = "";
		String city = "";
		String country = "";
		String gender = "";
		String imageUrl = "";
		String sessionToken = "";
	}
	
	/**
	 * Sends a password grant with the Facebook ID as username and an empty password, passing the
	 * Facebook session token to makeHttpRequestWithFacebookX. The background step records the
	 * outcome in facebookError, userNameFB and Common, and onPostExecute branches on those.
	 */
	public void loginWithFacebook() {
		 
		new AsyncTask<Void, Void, String>(){
		        
		        @Override
		        protected void onPreExecute() {
		            dialog = ProgressDialog.show(context, null, "Login...", true);
		        }
		 
		        @Override
		        protected String doInBackground(Void... voids) {
		        	
		        	List<NameValuePair> searchParams = new ArrayList<NameValuePair>();
					searchParams.add(new BasicNameValuePair("grant_type", "password"));
					searchParams.add(new BasicNameValuePair("username", facebookUser.facebookID));
					searchParams.add(new BasicNameValuePair("password", ""));
					        	
		        	JSONParser jsonParser = new JSONParser();
		        	JSONObject jsonToken = jsonParser.makeHttpRequestWithFacebookX(Common.url_get_token, "POST", searchParams, facebookUser.sessionToken);
		        	
		        	// A null response changes neither facebookError nor Common.accessToken, so
		        	// onPostExecute decides from whatever values they already hold.
		        	if(jsonToken != null) {
		        		if(jsonToken.has("error")) {
		        			
		        			try {
								facebookError = jsonToken.getString("error");
							} catch (JSONException e) {
								e.printStackTrace();
							}
		        			
		        		} else {
		        			
		        			facebookError = "";
		    	        	
		    	        	if(jsonToken.has("access_token")) {
		    	        		try {
		    	        			if(jsonToken.has("userName")) {
		    	        				userNameFB = jsonToken.getString("userName");
		    	        			}
			    	        		// The token is assigned before ".expires" is read, so a
			    	        		// missing expiry throws after the token is stored and the
			    	        		// login still counts as successful.
			    	        		Common.accessToken = jsonToken.getString("access_token");
			    	        		Common.login_expire_date = jsonToken.getString(".expires");
		    	        		} catch (JSONException e) {
		    	        			e.printStackTrace();
		    	        		}
		    	        	}
		        		}
		        	}
		        	
		        	return null;
		        }
		 
		        @Override
		        protected void onPostExecute(String string) {
		        	// If the fragment is detached, the task returns before touching the dialog or
		        	// the views.
		        	if (getActivity() == null) return;
		        	dialog.dismiss();
		        	
		        	if(!facebookError.isEmpty()) {
		        		
		        		// This server error means no app account is linked to the Facebook ID.
		        		// UserNameActivity receives the Facebook token and ID, and its result
		        		// comes back to onActivityResult with code 1.
		        		if(facebookError.equals("facebook_unassigned")) {
		        			
		        			Intent intent = new Intent(context, UserNameActivity.class);
		        			intent.putExtra("facebookAccessToken", facebookUser.sessionToken);
		        			intent.putExtra("facebookUserID", facebookUser.facebookID);
		        			startActivityForResult(intent, 1);
		        			
		        		} else {
		        			
		        			AlertDialog alertDialog = new AlertDialog.Builder(context).create();
							alertDialog.setTitle("Fehler");
							alertDialog.setMessage("Ein Fehler ist aufgetreten. Versuche es erneut.");
							// Setting OK Button
							alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
							});
		        			
		        			alertDialog.show();
		        		}
		        		
		        	} else {
		        		
		        		// Success is judged only by Common.accessToken being non-empty.
		        		if(!Common.accessToken.isEmpty()) {
		        			// On the Facebook path the text fields may be empty, so the stored
		        			// user name comes from userNameFB when the server sent one, and the
		        			// stored password can be "".
		        			Common.userName = username.getText().toString();
		        			
		        			if(!userNameFB.isEmpty()) Common.userName = userNameFB;
		        			
					        Common.userPassword = password.getText().toString();
					        Common.login = true;
					        Helper.setLoginDetails(context);
					        getActivity().finish();
					        
					        
		        		} else {
		        			
		        			AlertDialog alertDialog = new AlertDialog.Builder(context).create();
							alertDialog.setTitle("Fehler");
							alertDialog.setMessage("Ein Fehler ist aufgetreten. Versuche es erneut.");
							// Setting OK Button
							alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
							});
		        			
		        			alertDialog.show();
		        		}
		        		
		        	}
		        }
		        
		    }.execute();
	}
	
	/**
	 * Logs in with the typed credentials against the same token endpoint. The result is applied in
	 * onPostExecute: on success the credentials are stored and the activity finishes, otherwise an
	 * error dialog is shown.
	 */
	public void getUserToken() {
		 
		new AsyncTask<Void, Void, String>(){
		        
		        // Held per task instance, so a user name from an earlier run cannot carry over
		        // into this one.
		        String userNameToken = "";
		        
		        @Override
		        protected void onPreExecute() {
		            dialog = ProgressDialog.show(context, null, "Login...", true);
		        }
		 
		        @Override
		        protected String doInBackground(Void... voids) {
		        	
		        	List<NameValuePair> searchParams = new ArrayList<NameValuePair>();
					searchParams.add(new BasicNameValuePair("grant_type", "password"));
					// The EditText contents are read on the background thread while doInBackground
					// builds the request.
					searchParams.add(new BasicNameValuePair("username", username.getText().toString()));
					searchParams.add(new BasicNameValuePair("password", password.getText().toString()));
					        	
		        	JSONParser jsonParser = new JSONParser();
		        	JSONObject jsonToken = jsonParser.makeHttpRequest(Common.url_get_token, "POST", searchParams);
		        	
		        	if(jsonToken != null) {
		        		
		        		 if(jsonToken.has("access_token")) {
		    	        		try {
		    	        			if(jsonToken.has("userName")) {
		    	        				userNameToken = jsonToken.getString("userName");
		    	        			}
			    	        		Common.accessToken = jsonToken.getString("access_token");
			    	        		Common.login_expire_date = jsonToken.getString(".expires");
		    	        		} catch (JSONException e) {
		    	        			e.printStackTrace();
		    	        		}
		    	        	}
		        		
		        	}
		        	
		        	return null;
		        }
		 
		        @Override
		        protected void onPostExecute(String string) {
		        	if (getActivity() == null) return;
		        	dialog.dismiss();
		        	
		        		
		        	// This task sets Common.accessToken but never clears it, so the branch depends
		        	// on whatever value the field holds when the task completes.
		        	if(!Common.accessToken.equals("")) {
		        			Common.userName = username.getText().toString();
		        			if(!userNameToken.isEmpty()) Common.userName = userNameToken;
					        Common.userPassword = password.getText().toString();
					        Common.login = true;
					        Helper.setLoginDetails(context);
					        getActivity().finish();
		        	} else {
		        			AlertDialog alertDialog = new AlertDialog.Builder(context).create();
							alertDialog.setTitle("Fehler");
							alertDialog.setMessage("Ein Fehler ist aufgetreten. Versuche es erneut.");
							// Setting OK Button
							alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
							});
		        			
		        			alertDialog.show();
		        	}
		        }
		        
		    }.execute();
	}
	
}

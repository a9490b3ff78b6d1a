/*
 * Builds the main menu screen and keeps the signed-in state in the static Common fields up to
 * date. On view creation it either reopens a cached Facebook session or loads stored credentials
 * through Helper, refreshes the server access token, and sends the user to the login screen when
 * any credential is missing. Facebook session changes reach onSessionStateChange through the
 * UiLifecycleHelper callback, which chains a profile request, a picture request and then
 * loginWithFacebook. Several AsyncTasks share fields and Common values: the login tasks write
 * Common.accessToken, and the quiz count, premium check and GCM registration send it as a bearer
 * token. Each menu button opens another activity, except stats, which first asks the server for
 * premium status.
 */
package opg360.de.kickquiz.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.activities.fragments.MainActivity;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.common.Helper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuMainFragment extends Fragment{

	Button statsButton;
	Button quizLiga;
	Button myAccount;
	Button myGames;
	Button newKickQuiz;
	ImageView loginButton;
	RelativeLayout rlCards;
	RelativeLayout rlCardsMyGames;
	ImageView yellowCard;
	ImageView redCard;
	ImageView yellowCardMyGames;
	ImageView redCardMyGames;
	TextView redCardLabel;
	TextView yellowCardLabel;
	TextView redCardLabelMyGames;
	TextView yellowCardLabelMyGames;
	TextView copyRight;
	/**
	 * Written by the background step of getOpenQuizzes and read in its onPostExecute; it keeps its
	 * last value when a request fails or lacks the count.
	 */
	int openQuizzes = 0;
	/**
	 * Shared progress dialog for loginWithFacebook and getPremiumStatus; each task shows it in
	 * onPreExecute and dismisses it in onPostExecute.
	 */
	Dialog dialog;
	Context context;
	GoogleCloudMessaging gcm;
	/**
	 * Sender ID passed to gcm.register in registerInBackground.
	 */
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	static final String TAG = "KICKQUIZ";
	/**
	 * Request code handed to the Play Services error dialog.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Starts empty, so every new fragment instance that takes the logged-in path calls
	 * registerInBackground; set there from gcm.register.
	 */
	String regid = "";
	/**
	 * Key of the registration ID in the GCM SharedPreferences file.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
	
	/**
	 * Facebook helper created in onCreateView; the lifecycle overrides below forward onResume,
	 * onPause, onDestroy, onActivityResult and onSaveInstanceState to it.
	 */
	private UiLifecycleHelper uiHelper;
	/**
	 * Filled by the two Graph requests in onSessionStateChange; a new instance is created each
	 * time the session reports an opened state.
	 */
	FacebookUser facebookUser;
	boolean isFacebook = false;
	/**
	 * Set by loginWithFacebook's background step; an empty string means no error, and
	 * "facebook_unassigned" selects the user name screen.
	 */
	String facebookError = "";
	/**
	 * Starts false and is only set when the server reply has IsError false, so a failed request
	 * leads to GetPremiumActivity.
	 */
	boolean isPremium = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.menu_main_activity, container, false);
		
		// Stored once and used by every listener and AsyncTask below to show dialogs and start
		// activities.
		context = getActivity();
		
		// The callback passed here receives Facebook session state changes and routes them to
		// onSessionStateChange.
		uiHelper = new UiLifecycleHelper(getActivity(), callback);
		uiHelper.onCreate(savedInstanceState);
	    
		Session session = Session.getActiveSession();
		// A cached token means the user signed in with Facebook before; opening from cache later
		// triggers the callback with an opened state, and the password path below is skipped.
		if (session.getState() == SessionState.CREATED_TOKEN_LOADED) {
			// Reopens the cached Facebook session.
			Session.openActiveSessionFromCache(context);
		}else
		{
			// Loads the saved user name, password, access token and expiry date into Common.
			Helper.getLoginDetails(context);
			// All four values must be non-empty to count as logged in; for example, a saved name
			// with an empty token sets login to false and opens the login screen.
			if(Common.userName.isEmpty() || Common.userPassword.isEmpty() || Common.accessToken.isEmpty() || Common.login_expire_date.isEmpty())
			{
				Common.login = false;
			}else
			{
				Common.login = true;
				// Refreshes the token in the background; if the refresh fails, its onPostExecute
				// clears the credentials and opens the login screen.
				getNewAccessToken();
			}		
			
			if(!Common.login)
			{
				startActivity(new Intent(context, LoginNewNoBackPressActivity.class));
			}else
			{
				// Started right after getNewAccessToken, so it sends whatever token Common holds
				// when its own background step reads it; it also runs again in onResume.
				getOpenQuizzes();
				//GCM
				
					// Check device for Play Services APK. If check succeeds, proceed with
				    // GCM registration.
				    if (checkPlayServices()) {
				        gcm = GoogleCloudMessaging.getInstance(context);

				        // Always true on a new instance, because regid is only filled by
				        // registerInBackground itself.
				        if (regid.isEmpty()) {
				            registerInBackground();
				        }
				    } else {
				        Log.i(TAG, "No valid Google Play Services APK found.");
				    }
			}
		}
		
		//new Game Button
		newKickQuiz = (Button) view.findViewById(R.id.newKickQuiz);
		newKickQuiz.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
		newKickQuiz.setOnClickListener(new OnClickListener() {
				
			@Override
			public void onClick(View v) {
					
			    startActivity(new Intent(context, EnemyActivity.class));
			
			}
		});
			
		//my Games Button
		myGames = (Button) view.findViewById(R.id.myGames);
		myGames.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
		myGames.setOnClickListener(new OnClickListener() {
				
			@Override
			public void onClick(View v) {
			    startActivity(new Intent(context, MyGamesActivity.class));
			}
		});
			
		//stats Button		
		statsButton = (Button) view.findViewById(R.id.statsButton);
		statsButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Which screen opens is decided in getPremiumStatus once the server has answered.
				getPremiumStatus();
			}
		});
		
		//quizliga Button	
		quizLiga = (Button) view.findViewById(R.id.quizLiga);
		quizLiga.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
		quizLiga.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
					
			    startActivity(new Intent(context, QuizligaActivity.class));
			}
		});

		//myAccount Button	
		myAccount = (Button) view.findViewById(R.id.myAccount);
		myAccount.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
		myAccount.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			    startActivity(new Intent(context, MyAccountActivity.class));			
			}
		});
		
		//logout Button
		loginButton = (ImageView) view.findViewById(R.id.loginButton);
		loginButton.setOnClickListener(new OnClickListener() {
				
			@Override
			public void onClick(View v) {
						
			    // Hides the open-quiz badge before the credentials are cleared.
			    redCardMyGames.setVisibility(View.GONE);
			    redCardLabelMyGames.setVisibility(View.GONE);
			    yellowCardMyGames.setVisibility(View.GONE);
			    yellowCardLabelMyGames.setVisibility(View.GONE);

			    // Clears every credential and persists the empty values, so the check in
			    // onCreateView finds them empty next time and opens the login screen.
			    Common.login = false;
			    Common.userName = "";
			    Common.userEmail = "";
			    Common.accessToken = "";
			    Common.login_expire_date = "";

			    Helper.setLoginDetails(context);
			    // Clearing the Facebook token prevents the CREATED_TOKEN_LOADED branch from
			    // reopening the session on the next start.
			    Session.getActiveSession().closeAndClearTokenInformation();
			    startActivity(new Intent(context, LoginNewNoBackPressActivity.class));			        					
			}
		});
		
		//Copyright Text
		copyRight = (TextView) view.findViewById(R.id.copyright);
		SpannableString content = new SpannableString("Copyright 2015\nExample Studio Ltd.");
		// Underlines the whole text, from index 0 to its length.
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		copyRight.setText(content);
		copyRight.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
		copyRight.setOnClickListener(new OnClickListener() {
				
			@Override
			public void onClick(View v) {
					startActivity(new Intent(context, RightsActivity.class));
			}
		});
		
		// Yellow and red cards Games Button
		rlCardsMyGames = (RelativeLayout) view.findViewById(R.id.cards_my_games);
		// These views are assigned after the AsyncTasks above were started, but those tasks run
		// onPostExecute on the main thread after this method returns, so the fields are set by
		// then.
		yellowCardMyGames = (ImageView) view.findViewById(R.id.yellow_card_my_games);
		yellowCardLabelMyGames = (TextView) view.findViewById(R.id.yellow_card_label_my_games);
		yellowCardLabelMyGames.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
		redCardMyGames = (ImageView) view.findViewById(R.id.red_card_my_games);
		redCardLabelMyGames = (TextView) view.findViewById(R.id.red_card_label_my_games);
		redCardLabelMyGames.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
		
		// Yellow and red cards
		rlCards = (RelativeLayout) view.findViewById(R.id.cards);
		yellowCard = (ImageView) view.findViewById(R.id.yellow_card);
		yellowCardLabel = (TextView) view.findViewById(R.id.yellow_card_label);
		yellowCardLabel.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
		redCard = (ImageView) view.findViewById(R.id.red_card);
		redCardLabel = (TextView) view.findViewById(R.id.red_card_label);
		redCardLabel.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
		
		
		// Both card groups start hidden; getOpenQuizzes later shows only the yellow badge when
		// there are open quizzes.
		rlCards.setVisibility(View.GONE);
		
		redCardMyGames.setVisibility(View.GONE);
		redCardLabelMyGames.setVisibility(View.GONE);
		yellowCardMyGames.setVisibility(View.GONE);
		yellowCardLabelMyGames.setVisibility(View.GONE);
		
		return view;

	}
	
	//Facebook
	
	private Session.StatusCallback callback = new Session.StatusCallback() {
	    @Override
	    public void call(Session session, SessionState state, Exception exception) {
	        onSessionStateChange(session, state, exception);
	    }
	};
	
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
	    // Only an opened session does work; a closed state falls into the empty branch.
	    if (state.isOpened()) {
	       Log.i("", "Logged in...");
	       facebookUser = new FacebookUser();
	       Bundle params = new Bundle();
	       
	       // With redirect set to false, the Graph API returns JSON whose data.url holds the
	       // picture address instead of the image bytes; width and height ask for a 900 by 900
	       // picture.
	       params.putBoolean("redirect", false);
	       params.putString("width", "900");
	       params.putString("height", "900"); 
	       
	       Request pictureRequest = new Request(session, "/me/picture", params, HttpMethod.GET,
	    	 new Request.Callback() {
			
	    	 @Override
	    	 public void onCompleted(Response response)  throws JSONException {

	    		 // The URL is copied only when both data and data.url are present, and backslashes
	    		 // are stripped from it.
	    		 if(response.getGraphObject() != null && response.getGraphObject().getInnerJSONObject().isNull("data") == false && response.getGraphObject().getInnerJSONObject().getJSONObject("data").isNull("url") == false )
	    			 facebookUser.imageUrl = response.getGraphObject().getInnerJSONObject().getJSONObject("data").getString("url").replace("\\", "");
	    		 // Runs even when no picture URL was found, so a missing picture does not block
	    		 // the login.
	    		 isFacebook = true;
	    		 loginWithFacebook();
	    	 	}
	       });
	       
	       // The profile request runs first and starts the picture request from its callback, so
	       // loginWithFacebook only runs after sessionToken and facebookID are filled.
	       Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
	    	   	  @Override
	    	   	  public void onCompleted(GraphUser user, Response response) throws JSONException
	    	   	  {
	    	   	 	// Without a user the picture request never starts, so no server login happens.
	    	   	 	if(user == null) return;
	    	   	 	facebookUser.sessionToken = session.getAccessToken();
	    	   		if(user.getInnerJSONObject().isNull("email") == false)
	    	   			facebookUser.email = user.getInnerJSONObject().getString("email");
	    	   		facebookUser.firstName = user.getFirstName();
	    	   		facebookUser.lastName = user.getLastName();
	    	   		facebookUser.facebookID = user.getId();
	    	   		if(user.getLocation() != null && user.getLocation().getName().isEmpty() == false)
	    	   			facebookUser.city = user.getLocation().getName();
	    	   		// optString yields an empty string when the gender field is absent.
	    	   		facebookUser.gender = user.getInnerJSONObject().optString("gender");
	    	   		pictureRequest.executeAsync();
	    	   		}
	    	   	  });
	    	    request.executeAsync();   
	    }
	    else if (state.isClosed()) {
	    }
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    uiHelper.onResume();
	    // Refreshes the open-quiz badge each time the fragment returns to the foreground.
	    getOpenQuizzes();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    uiHelper.onActivityResult(requestCode, resultCode, data);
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
    
    /**
     * Plain holder for the Facebook profile; every field defaults to an empty string, so a value
     * the profile lacks is sent as empty.
     */
    public class FacebookUser {
    	String facebookID = "";
    	String firstName = "";
    	String lastName = "";
    	String email = "";
    	String city = "";
    	String gender = "";
    	String imageUrl = "";
    	String sessionToken = "";
    }
	
	public void loginWithFacebook()
    {
    	new AsyncTask<Void, Void, String>() {
    		
            @Override
            protected void onPreExecute() {
            	// Show Progress Dialog
    			dialog = ProgressDialog.show(context, null,
    					"Login...", true);
            }
 
            @Override
            protected void onPostExecute(String result) {
				// When the fragment is no longer attached, the method returns before any dialog or
				// activity work.
				if(getActivity() == null) return;
				// dismiss the dialog
				dialog.dismiss();
				
				// A server error takes precedence over the token check; "facebook_unassigned"
				// opens UserNameActivity with request code 1, and any other error shows a generic
				// alert.
				if(facebookError.isEmpty() == false)
				{
					
					if(facebookError.equals("facebook_unassigned"))
					{
						Intent intent = new Intent(context, UserNameActivity.class);
						intent.putExtra("facebookAccessToken", facebookUser.sessionToken);
						intent.putExtra("facebookUserID", facebookUser.facebookID);
						startActivityForResult(intent, 1);
					}
					else
					{
						AlertDialog alertDialog = new AlertDialog.Builder(context).create();
    					alertDialog.setTitle("Fehler");
    					alertDialog.setMessage("Ein Fehler ist aufgetreten. Versuche es erneut.");
    					alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) {
						}});
                	alertDialog.show();
			
					}
				}
				else if(Common.accessToken.isEmpty())
				{
						AlertDialog alertDialog = new AlertDialog.Builder(context).create();
    					alertDialog.setTitle("Fehler");
    					alertDialog.setMessage("Ein Fehler ist aufgetreten. Versuche es erneut.");
    					alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) {
						}});
                	alertDialog.show();
				}				
            }
 
            @Override
            protected String doInBackground(Void... params) {
			    // Password grant with the Facebook ID as user name and an empty password; the
			    // Facebook session token is passed separately to makeHttpRequestWithFacebookX.
			    List<NameValuePair> searchParams = new ArrayList<NameValuePair>();
			    searchParams.add(new BasicNameValuePair("grant_type", "password"));
			    searchParams.add(new BasicNameValuePair("username", facebookUser.facebookID));
			    searchParams.add(new BasicNameValuePair("password", ""));
    			JSONParser jsonParser = new JSONParser();
			    JSONObject jsonToken = jsonParser.makeHttpRequestWithFacebookX(Common.url_get_token, "POST", searchParams, facebookUser.sessionToken);
			    
			    // On a null response facebookError keeps its previous value.
			    if(jsonToken != null)
			    {
			    	if(jsonToken.has("error"))
			    	{
			    		try {
							facebookError = jsonToken.getString("error");
						} catch (JSONException e) {
							e.printStackTrace();
						}
			    	}else
			    	{
			    		facebookError = "";
			    		if(jsonToken.has("access_token"))
			    		{
			    			try {
								Common.accessToken = jsonToken.getString("access_token");
								// If ".expires" is missing, getString throws after the token was
								// already assigned, so the new token is kept with the old expiry
								// date.
								Common.login_expire_date = jsonToken.getString(".expires");
							} catch (JSONException e) {
								e.printStackTrace();
							}
				    		
			    		}
			    	}
			    }	    	
			return null;
            }
        }.execute();    	
    }
	
	public void getNewAccessToken()
	{
		new AsyncTask<Void, Void, String>() {
    		
            @Override
            protected void onPreExecute() {}
 
            @Override
            protected void onPostExecute(String result) {
            	
            	// doInBackground cleared the stored token, so it is empty when the request fails or
            	// has no access_token, and the reset branch runs.
            	if(!Common.accessToken.equals("")){
            		
    			    //login
    			    Common.login = true;
    			    // Persists the refreshed token and expiry together with the other credentials.
    			    Helper.setLoginDetails(context);
            	}
	    		else {    	
	            	// Same reset as the logout button, but the Facebook session is left as it is.
	            	redCardMyGames.setVisibility(View.GONE);
	        		redCardLabelMyGames.setVisibility(View.GONE);
	        		yellowCardMyGames.setVisibility(View.GONE);
	        		yellowCardLabelMyGames.setVisibility(View.GONE);
		        		
		    		Common.login = false;
		    		Common.userName = "";
		    		Common.userEmail = "";
		    		Common.accessToken = "";
		    		Common.login_expire_date = "";
		    		
		            Helper.setLoginDetails(context);
	            	
			        startActivity(new Intent(context, LoginNewNoBackPressActivity.class));
	            }	     
            }
 
            @Override
            protected String doInBackground(Void... params) {
			    Common.accessToken = "";
			    List<NameValuePair> searchParams = new ArrayList<NameValuePair>();
			    searchParams.add(new BasicNameValuePair("grant_type", "password"));
			    // Uses the user name and password that Helper.getLoginDetails loaded in
			    // onCreateView.
			    searchParams.add(new BasicNameValuePair("username", Common.userName));
			    searchParams.add(new BasicNameValuePair("password", Common.userPassword));
			    
			    JSONParser jsonParser = new JSONParser();
			    JSONObject jsonToken = jsonParser.makeHttpRequest(Common.url_get_token, "POST", searchParams);
			    
			    if(jsonToken != null)
			    {
			    	if(jsonToken.has("access_token"))
			    	{
			    		try {
							Common.accessToken = jsonToken.getString("access_token");
							// A missing ".expires" throws here after the token was set, so the
							// onPostExecute check still sees a non-empty token.
							Common.login_expire_date = jsonToken.getString(".expires");
						} catch (JSONException e) {
							e.printStackTrace();
						}
			    		
			    	} 
			    }	    	
			return null;
            }
        }.execute();
	}
	
	//Google Cloud Messaging

	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
	    boolean isPlay = false;
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
	    // isPlay becomes true only on SUCCESS; a recoverable error shows the resolution dialog and
	    // still returns false, so registration is skipped.
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(),
	                    PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        } else {
	            Log.i("gcm", "This device is not supported.");
	        }
	    } else {
	    	isPlay = true;
	    }
	    return isPlay;
	}
	
	/**
	 * Gets the current registration ID for application on GCM service.
	 * <p>
	 * If result is empty, the registration has failed.
	 *
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId(Context context) {
	    final SharedPreferences prefs = getGCMPreferences(context);
	    String registrationId = prefs.getString(PROPERTY_REG_ID, "");
	    // Callers get an empty string both when the key is absent and when an empty ID was stored.
	    if (registrationId.isEmpty()) {
	        Log.i(TAG, "Registration not found.");
	        return "";
	    }
	    return registrationId;
	}

	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
	    // Reads the file named after MainActivity through getActivity() rather than the context
	    // parameter, so the fragment must be attached.
	    return getActivity().getSharedPreferences(MainActivity.class.getSimpleName(),
	            Context.MODE_PRIVATE);
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Sends the registration ID to the backend, which stores it in the
	 * application's shared preferences once the backend has taken it.
	 */
	private void registerInBackground() {
	    AsyncTask task = new AsyncTask() {
	    	@Override
	    	protected Object doInBackground(Object... params) {
	    		
	            String msg = "";
	            try {
	                // gcm is normally set in onCreateView before this task starts; this covers the
	                // case where it is still null.
	                if (gcm == null) {
	                    gcm = GoogleCloudMessaging.getInstance(context);
	                }
	                // A blocking network call on the worker thread; an IOException skips the
	                // backend call and only changes the message.
	                regid = gcm.register(SENDER_ID);
	                msg = "Device registered, registration ID=" + regid;

	                // Send the registration ID to the server. It is persisted once the server
	                // has taken it - no need to register again.
	                sendRegistrationIdToBackend();
	            } catch (IOException ex) {
	                msg = "Error :" + ex.getMessage();
	            }
	            return msg;
	    	}
	    	
	    	@Override
		    protected void onPostExecute(Object msg) {
	    	}
        };
        // Starts the untyped task with three null parameters, which doInBackground ignores.
        task.execute(null, null, null);
	    
	}

	/**
	 * Sends the registration ID to the server over HTTP.
	 */
	private void sendRegistrationIdToBackend() {
		new AsyncTask<Void, Void, String>() {
    		
            @Override
            protected void onPreExecute() {}
 
            @Override
            protected void onPostExecute(String result) {}
 
            @Override
            protected String doInBackground(Void... params) {
			    List<NameValuePair> searchParams = new ArrayList<NameValuePair>();
			    // Sends only the registration ID; the user is identified by the bearer token.
			    searchParams.add(new BasicNameValuePair("RegistrationID", regid));

			    JSONParser jsonParser = new JSONParser();
			    // The token used is whatever Common.accessToken holds when this task runs.
			    JSONObject jsonReply = jsonParser.makeHttpRequestWithBearer(Common.url_set_notification_id_google, "POST", searchParams, Common.accessToken);
			    // optBoolean returns false when IsError is absent, so a reply without that field
			    // also stores the ID.
			    if (jsonReply != null && !jsonReply.optBoolean("IsError"))
			        storeRegistrationId(context, regid);
			    
			return null;
            }
        }.execute();
	}

	/**
	 * Stores the registration ID in the application's
	 * {@code SharedPreferences}.
	 */
	private void storeRegistrationId(Context context, String regId) {
	    final SharedPreferences prefs = getGCMPreferences(context);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(PROPERTY_REG_ID, regId);
	    // commit writes synchronously, which is acceptable because the only caller runs on a
	    // background thread (sendRegistrationIdToBackend).
	    editor.commit();
	}
	
	//open quizzes
	public void getOpenQuizzes()
    {
    	new AsyncTask<Void, Void, String>() {
    		
            @Override
            protected void onPreExecute() {}
 
            @Override
            protected void onPostExecute(String result) {
            	
            	// For example, a count of 3 shows the yellow badge with "3"; a count of 0, or a
            	// value still at its initial 0, hides it.
            	if(openQuizzes > 0){
            		yellowCardMyGames.setVisibility(View.VISIBLE);
        			yellowCardLabelMyGames.setVisibility(View.VISIBLE);
        			yellowCardLabelMyGames.setText(String.valueOf(openQuizzes));
            	}
            	else{
            		yellowCardMyGames.setVisibility(View.GONE);
            		yellowCardLabelMyGames.setVisibility(View.GONE);
            	}
            }
 
            @Override
            protected String doInBackground(Void... params) {
            	
            	JSONParser jsonParser = new JSONParser();
    			// GET request without parameters, authorized with the current access token.
    			JSONObject jsonOpenQuizzes = jsonParser.makeHttpRequestWithBearer(Common.url_count_open_quizzes, "GET", null, Common.accessToken);
    			
    			if(jsonOpenQuizzes != null)
    			{			
    				try {
    					// getInt throws when OpenQuizzesCount is missing, leaving openQuizzes at
    					// its previous value.
    					openQuizzes  = jsonOpenQuizzes.getInt("OpenQuizzesCount");
	    			} catch (JSONException e) {
						e.printStackTrace();
					}
    			}
    			
            return null;
            }
        }.execute();
    }
	
	//get Premium Status
	public void getPremiumStatus()
    {
    	new AsyncTask<Void, Void, String>() {
    		
            @Override
            protected void onPreExecute() {
            			
            	dialog = new Dialog(context);
    			// The progress dialog replaces the plain Dialog created on the line above; only
    			// this one is dismissed.
    			dialog = ProgressDialog.show(context, null,
    					"Lädt...", true);
            	
            }
 
            @Override
            protected void onPostExecute(String result) {
            	
            	// isPremium is never reset to false, so once a reply sets it to true, later failed
            	// checks still open StatsActivity for this fragment instance.
            	if (isPremium) {
					startActivity(new Intent(context, StatsActivity.class));
				} else {
					startActivity(new Intent(context, GetPremiumActivity.class));
				}
            	dialog.dismiss();
            }
 
            @Override
            protected String doInBackground(Void... params) {
            	
            	JSONParser jsonParser = new JSONParser();
    			JSONObject jsonResponse = jsonParser.makeHttpRequestWithBearer(Common.url_get_player_details, "GET", null, Common.accessToken);
    			
    			if(jsonResponse != null)
    			{			
    				try {
    					// getBoolean throws when IsError or IsPremium is missing, and an IsError
    					// of true skips the update; either way isPremium keeps its value.
    					if(!jsonResponse.getBoolean("IsError"))
    						isPremium = jsonResponse.getBoolean("IsPremium");
	    			} catch (JSONException e) {
						e.printStackTrace();
					}
    			}
    			
            return null;
            }
        }.execute();
    }
}

/*
 * Shows the profile of the player whose name arrives in the "userName" intent extra. onCreate
 * binds and styles the views, then getPlayerDetails runs an AsyncTask. The task fetches the
 * player's JSON with the bearer token on a background thread and copies the values into the
 * activity's fields. FillView then copies those fields into the texts, the images and the click
 * listeners on the UI thread. onRestart sets a flag and repeats the load, so the values are
 * refreshed without a progress dialog.
 */
package opg360.de.kickquiz.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.activities.fragments.FriendsFragment;
import opg360.de.kickquiz.activities.fragments.UserStatisticsActivity;
import opg360.de.kickquiz.activities.questions.ActivityQuestion;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.common.Helper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the user profile of a player. It shows the player's registration date,
 * favourite club and club logo, the number of friends and won quizzes, and offers buttons to
 * the player's friends, more statistics and to start a new quiz against this player.
 *
 * The player's details are queried first and then filled into the views.
 *
 * Usage Example:
        Intent intentItem = new Intent(context, UserProfileActivity.class);
        intentItem.putExtra("userName", user);
        context.startActivity(intentItem);
 *
 */

public class UserProfileActivity extends AppCompatActivity {

    /**
     * Request codes handed to startActivityForResult in GetNewImage to tell a camera result from a
     * gallery result.
     */
    private static final int PICK_FROM_CAMERA = 1;
    private static final int PICK_FROM_GALLERY = 2;
    private static final int IMAGECROP = 3;
    private static Bitmap bitmap;
    /**
     * These defaults stay in place when the request fails or the server reports IsError, and
     * FillView then shows its "noch keine" texts for zero counts.
     */
    int quizzesFinished = 0, quizzesWon = 0;
    String userName, registrationDate = "", picture = "";
    /**
     * favouriteTeamID keeps -1 whenever the server sends FavouriteTeamID as JSON null.
     */
    int friendsCount = 0, favouriteTeamID = -1;
    String favouriteTeamName = "", favouriteTeamLogoURL = "", email = "";
    String changedPlayerImage = "null";

    LinearLayout buttonClub, buttonFriends, buttonAward;
    Context context;
    TextView user, club, playerName, registerText, awardText, moreStats, clubText, friendsText, newQuiz;
    ImageView back, message, clubImage, playerImage;
    Dialog dialog;
    ImageLoader imageLoader;
    /**
     * Set in onRestart and cleared again by the next onPreExecute, so only the reload that follows
     * a restart skips the progress dialog.
     */
    boolean onRestart = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_profile_activity);

        context = this;
        // Get Image loader to load an image
        imageLoader = ImageLoader.getInstance();

        user = (TextView) findViewById(R.id.user);
        user.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        newQuiz = (TextView) findViewById(R.id.newQuiz);
        playerName = (TextView) findViewById(R.id.playerName);
        playerName.setTypeface(Helper.getTypefacePTSans(this, Typeface.BOLD));
        registerText = (TextView) findViewById(R.id.registerText);
        awardText = (TextView) findViewById(R.id.awardText);
        awardText.setTypeface(Helper.getTypefacePTSans(this, Typeface.NORMAL));
        friendsText = (TextView) findViewById(R.id.friendsText);
        friendsText.setTypeface(Helper.getTypefacePTSans(this, Typeface.NORMAL));
        clubText = (TextView) findViewById(R.id.clubText);
        clubText.setTypeface(Helper.getTypefacePTSans(this, Typeface.NORMAL));
        club = (TextView) findViewById(R.id.club);
        club.setTypeface(Helper.getTypefacePTSans(this, Typeface.BOLD));
        moreStats = (TextView) findViewById(R.id.moreStats);
        moreStats.setTypeface(Helper.getTypefacePTSans(this, Typeface.NORMAL));

        //getting the Player Profile Picture view, showing the placeholder until loaded
        playerImage = (ImageView) findViewById(R.id.playerImage);
        // The placeholder stays until FillView either loads the real picture or sets the
        // placeholder again.
        playerImage.setImageDrawable(getResources().getDrawable(R.drawable.avatar_platzhalter));

        clubImage = (ImageView) findViewById(R.id.clubImage);

        buttonClub = (LinearLayout) findViewById(R.id.buttonClub);
        buttonFriends = (LinearLayout) findViewById(R.id.buttonFriends);
        buttonAward = (LinearLayout) findViewById(R.id.buttonAward);

        //getting UserName passed with the intent
        userName = getIntent().getExtras().getString("userName");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("PROFIL");
            setSupportActionBar(toolbar);
        }
        // The up arrow sends android.R.id.home, which onOptionsItemSelected answers by finishing
        // this activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getPlayerDetails();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        onRestart = true;
        // Reloads on return from another screen so that counts and picture match the server again.
        getPlayerDetails();
    }

    /**
     * With userName given, querys everything this activity needs to draw the components and
     * fills the views afterwards.
     */
    public void getPlayerDetails() {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                // The flag is consumed here, so any later call to getPlayerDetails shows the
                // dialog again unless onRestart sets the flag first.
                if(!onRestart) {
                    // Showing progress dialog
                    dialog = ProgressDialog.show(context, null, "Lädt...", true);
                }else {
                    //don't show dialog on restarting
                    onRestart = false;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                dialog.dismiss();

                // onPostExecute runs on the UI thread after doInBackground has written the fields,
                // so FillView can read them and touch the views.
                FillView();
            }

            @Override
            protected String doInBackground(Void... params) {
                JSONParser jsonParser = new JSONParser();

                JSONObject jsonUserDetails = null;
                try
                {
                    // The URL is the base path, a slash, and the encoded name; URLEncoder writes
                    // spaces as "+", which is replaced so the name is valid as a path segment,
                    // e.g. "Max Muster" becomes ".../Max%20Muster". If the encoding throws,
                    // jsonUserDetails stays null and no field changes.
                    jsonUserDetails = jsonParser.makeHttpRequestWithBearer(String.format("%s/%s",
                            Common.url_get_player_details, URLEncoder.encode(userName, "utf-8").replace("+", "%20")), "GET",
                            null, Common.accessToken);
                }
                catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    // Each getX call throws JSONException for a missing key, so fields read before
                    // that key keep their new values while later ones keep their old values.
                    if(jsonUserDetails != null && !jsonUserDetails.getBoolean("IsError"))
                    {
                        quizzesFinished = jsonUserDetails.getInt("QuizzesFinishedCount");
                        quizzesWon = jsonUserDetails.getInt("QuizzesWonCount");
                        // The server's timestamp is turned into dd.MM.yyyy text here, in the
                        // background, so FillView only sets text.
                        registrationDate = parseDate(jsonUserDetails.getString("RegistrationDate"));
                        picture = jsonUserDetails.getString("PictureURL");
                        // getInt would throw on a JSON null, which would skip every field after
                        // this one.
                        if(!jsonUserDetails.isNull("FavouriteTeamID"))
                            favouriteTeamID = jsonUserDetails.getInt("FavouriteTeamID");
                        friendsCount = jsonUserDetails.getInt("FriendsCount");

                        // These names can come back as the text "null", which is why FillView also
                        // compares against that string.
                        favouriteTeamName = jsonUserDetails.getString("FavouriteTeamName");
                        favouriteTeamLogoURL = jsonUserDetails.getString("FavouriteTeamLogoURL");

                        email = jsonUserDetails.getString("EMail");

                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }

                // The result is ignored; onPostExecute works only from the fields set above.
                return null;
            }
        }.execute();
    }

    /**
     * Takes the previously queried values and puts them into the components and text fields,
     * and sets the button listeners.
     */
    public void FillView(){
        playerName.setText(userName);
        // if you tap this you will see the player's friends...
        if(friendsCount > 0) {
            buttonFriends.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, FriendsFragment.class);
                    intent.putExtra("userName", userName);
                    startActivity(intent);
                }
            });
        }
        // more stats
        moreStats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the statistics screen only for a non-empty name.
                if(!userName.isEmpty()) {
                    Intent intent = new Intent(context, UserStatisticsActivity.class);
                    intent.putExtra("userName", userName);
                    context.startActivity(intent);
                }
            }
        });

        //new Quiz Button Listener
        newQuiz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentQuiz = new Intent(context, ActivityQuestion.class);
                // The opponent is fixed to this profile's player, and random=false asks the
                // question screen not to pick an opponent at random.
                intentQuiz.putExtra("opponentUser", userName);
                intentQuiz.putExtra("random", false);
                context.startActivity(intentQuiz);
            }
        });

        //filling user's register date
        registerText.setText(String.format("Registriert seit:\n%s", registrationDate));

        //Filling Club Logo
        imageLoader.displayImage(favouriteTeamLogoURL, clubImage);

        //filling club name
        clubText.setText(String.format("%ss Lieblingsverein:", userName));
        // With no favourite club, the logo view is hidden even though displayImage was already
        // called with the empty URL above.
        if(favouriteTeamName.isEmpty() || favouriteTeamName.equals("null")){
            club.setText("keiner");
            clubImage.setVisibility(View.GONE);
        }
        else {
            club.setText(favouriteTeamName);
        }

        //Filling Friends Count
        if(friendsCount > 0) {
            // For example, userName "Anna" with friendsCount 3 gives "Anna hat aktuell 3 Spieler
            // auf seiner Favoritenliste."
            friendsText.setText(String.format("%s hat aktuell %d Spieler auf seiner Favoritenliste.",
                    userName, friendsCount));
        }else{
            friendsText.setText(String.format("%s hat noch keine Spieler auf seiner Favoritenliste.", userName));
        }

        //filling award text
        if(quizzesFinished > 0) {
            // For example, 4 wins out of 10 finished quizzes gives "Insgesamt hat Anna 4 von 10
            // Spielen gewonnen."
            awardText.setText(String.format("Insgesamt hat %s %d von %d Spielen gewonnen.", userName,
                    quizzesWon, quizzesFinished));
        } else{
            awardText.setText(String.format("%s hat noch keine Spiele beendet.", userName));
        }

        //drawing user's picture
        if (picture != null && !picture.equals("null") && !picture.isEmpty()) {
            imageLoader.displayImage(picture, playerImage);
            // The tag records whether a real picture ("1") or the placeholder ("0") is showing.
            playerImage.setTag("1");
        } else {
            playerImage.setImageDrawable(getResources().getDrawable(R.drawable.avatar_platzhalter));
            playerImage.setTag("0");
        }
    }

    /**
     * Shows a dialog letting the user take a new photo with the camera or pick one from the gallery.
     */
    public void GetNewImage(){
        //choices dialog for the image
        {
            // The click handler matches options by their text, so renaming an entry here needs the
            // same change below; "Abbrechen" matches neither branch and only closes the dialog.
            final CharSequence[] options = {"Foto aufnehmen", "Foto aus der Galerie", "Abbrechen"};
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Foto hinzufügen/ändern");

            builder.setItems(options, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int item) {
                    if (options[item].equals("Foto aufnehmen")) {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        startActivityForResult(intent, PICK_FROM_CAMERA);
                    } else if (options[item].equals("Foto aus der Galerie")) {
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        startActivityForResult(intent, PICK_FROM_GALLERY);
                    }
                }
            });

            builder.show();
        }
    }

    /**
     * A convinient function to convert date to the German style one.
     */
    public String parseDate(String date){
        // When parsing fails, cal keeps the current time, so the current date is shown instead of
        // the registration date.
        Calendar cal = Calendar.getInstance();
        try {
            // The pattern has no time zone, so the time is read in the device's default zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMANY);
            cal.setTime(sdf.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Day and month are padded to two digits, and the month gets +1 because Calendar months
        // start at 0; %02d is only a minimum width, so the year prints in full.
        return String.format("%02d.%02d.%02d", cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH)+1, cal.get(Calendar.YEAR));
    }

    private void centerActionBarTitle() {
        int titleId;

        // From Honeycomb on, the title view belongs to the platform and is looked up by name;
        // getIdentifier returns 0 when it is not found, which the check below catches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            titleId = getResources().getIdentifier("action_bar_title", "id", "android");
        else
            titleId = R.id.action_bar_title;

        if (titleId > 0) {
            TextView titleTextView = (TextView) findViewById(titleId);
            DisplayMetrics metrics = getResources().getDisplayMetrics();

            //Center Title Width with Screen Width
            LinearLayout.LayoutParams txvPars = (LinearLayout.LayoutParams) titleTextView.getLayoutParams();
            txvPars.gravity = Gravity.CENTER_HORIZONTAL;
            // Stretching the title to the full screen width lets centre gravity centre the text
            // across the whole screen rather than only inside the title's own width.
            txvPars.width = metrics.widthPixels;
            titleTextView.setLayoutParams(txvPars);
            titleTextView.setGravity(Gravity.CENTER);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow is handled here; every other item goes to the default handling.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}

/*
 * Shows one player's profile, named by the "userName" argument, and offers actions on it.
 * onCreateView binds the views and starts getPlayerDetails, whose background step fetches the
 * details and writes them into this fragment's fields. onPostExecute then calls FillView, which
 * copies those fields into the views and sets the click handlers. When the request fails or
 * reports IsError, the fields keep their defaults, so the profile shows zero counts, no club and
 * the placeholder avatar.
 */
package opg360.de.kickquiz.activities.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import opg360.de.kickquiz.activities.questions.ActivityQuestion;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.common.Helper;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileFragment extends Fragment {

    TextView user;
    Context context;
    TextView playerName;
    TextView registerText, awardText, friendsText, clubText, club, moreStats;
    TextView newQuiz;
    ImageView playerImage, clubImage;
    ImageLoader imageLoader;
    String userName;
    Dialog dialog;
    LinearLayout buttonClub, buttonFriends, buttonAward;

    /**
     * Written on the background thread and read only in FillView after onPostExecute; keep that
     * order when adding fields.
     */
    int quizzesFinished = 0;
    int quizzesWon = 0;
    String registrationDate = "";
    String picture = "";
    int friendsCount = 0;
    /**
     * Stays -1 when FavouriteTeamID is JSON null or absent, since only then is getInt skipped.
     */
    int favouriteTeamID = -1;
    String favouriteTeamName="";
    String favouriteTeamLogoURL="";
    String email="";
    /**
     * When true, the next load shows no progress dialog, and onPreExecute clears the flag again.
     */
    boolean onRestart = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.user_profile_activity, container, false);
        context = getActivity();
        imageLoader = ImageLoader.getInstance();
        user = (TextView)view.findViewById(R.id.user);
        user.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        newQuiz = (TextView)view.findViewById(R.id.newQuiz);

        playerName = (TextView)view.findViewById(R.id.playerName);
        playerName.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        registerText = (TextView)view.findViewById(R.id.registerText);

        awardText = (TextView)view.findViewById(R.id.awardText);
        awardText.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
        friendsText = (TextView)view.findViewById(R.id.friendsText);
        friendsText.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
        clubText = (TextView)view.findViewById(R.id.clubText);
        clubText.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
        club = (TextView)view.findViewById(R.id.club);
        club.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        moreStats = (TextView)view.findViewById(R.id.moreStats);
        moreStats.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
        playerImage = (ImageView)view.findViewById(R.id.playerImage);
        playerImage.setImageDrawable(getResources().getDrawable(R.drawable.avatar_platzhalter));

        clubImage = (ImageView)view.findViewById(R.id.clubImage);

        buttonClub = (LinearLayout) view.findViewById(R.id.buttonClub);
        buttonFriends = (LinearLayout) view.findViewById(R.id.buttonFriends);
        buttonAward = (LinearLayout) view.findViewById(R.id.buttonAward);

        // SearchFragment passes the tapped row's name under this key.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            userName = bundle.getString("userName");
        }

        getActivity().setTitle("PROFIL");
        // Started after the views are bound because FillView writes into them.
        getPlayerDetails();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the title whenever the profile comes back into view.
        getActivity().setTitle("PROFIL");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A load still running must not leave its dialog behind the view.
        if (dialog != null)
            dialog.dismiss();
    }

    public void getPlayerDetails()
    {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                if(!onRestart)
                {
                    dialog = ProgressDialog.show(context, null, "Lädt...", true);
                }
                else
                    onRestart = false;
            }
            protected void onPostExecute(String result) {
                // The user has left (e.g. rotated): the dialog went with the view, nothing to fill.
                if (getActivity() == null)
                    return;
                dialog.dismiss();
                FillView();
            }
            protected String doInBackground(Void... args) {
                JSONParser jsonParser = new JSONParser();
                JSONObject jsonUserDetails = null;
                try {
                    // The name is encoded as one path segment, with "%20" for spaces, as in the
                    // search request.
                    jsonUserDetails = jsonParser.makeHttpRequestWithBearer(String.format("%s/%s", Common.url_get_player_details, URLEncoder.encode(userName, "utf-8").replace("+", "%20")),
                            "GET", null, Common.accessToken);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    // getBoolean throws if "IsError" is missing, so such a response leaves every
                    // field at its default.
                    if(jsonUserDetails!=null && !jsonUserDetails.getBoolean("IsError"))
                    {
                        // A missing key further down throws and stops here, so fields read before
                        // it keep their new values and the rest keep their defaults. For example,
                        // without "EMail" every field but email is filled.
                        quizzesFinished = jsonUserDetails.getInt("QuizzesFinishedCount");
                        quizzesWon = jsonUserDetails.getInt("QuizzesWonCount");
                        // Stored already formatted for display by parseDate.
                        registrationDate = parseDate(jsonUserDetails.getString("RegistrationDate"));
                        picture = jsonUserDetails.getString("PictureURL");
                        if(!jsonUserDetails.isNull("FavouriteTeamID"))
                            favouriteTeamID = jsonUserDetails.getInt("FavouriteTeamID");
                        friendsCount = jsonUserDetails.getInt("FriendsCount");
                        favouriteTeamName = jsonUserDetails.getString("FavouriteTeamName");
                        favouriteTeamLogoURL = jsonUserDetails.getString("FavouriteTeamLogoURL");
                        email = jsonUserDetails.getString("EMail");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    public void FillView()
    {
        playerName.setText(userName);

        // The friends list is wired only when there is at least one friend; with zero friends, no
        // handler is set.
        if(friendsCount>0)
        {
            buttonFriends.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    //gehe zur freundesliste

                    Intent intent = new Intent(context, FriendsFragment.class);
                    intent.putExtra("userName", userName);
                    startActivity(intent);
                }
            });
        }
        moreStats.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // An empty name starts nothing.
                if(!userName.isEmpty())
                {
                    Intent intent = new Intent(context, UserStatisticsActivity.class);
                    intent.putExtra("userName", userName);
                    context.startActivity(intent);
                }
            }
        });

        newQuiz.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intentQuiz = new Intent(context, ActivityQuestion.class);
                intentQuiz.putExtra("opponentUser", userName);
                intentQuiz.putExtra("random", false);
                context.startActivity(intentQuiz);
            }
        });


        registerText.setText(String.format("Registriert seit:\n%s", registrationDate));

        // The logo is requested before the check below, which hides clubImage when there is no
        // team name.
        imageLoader.displayImage(favouriteTeamLogoURL, clubImage);
        clubText.setText(String.format("%ss Lieblingsverein:", userName));
        // An empty name or the text "null" both show "keiner".
        if(favouriteTeamName.isEmpty() || favouriteTeamName.equals("null")) {
            club.setText("keiner");
            clubImage.setVisibility(View.GONE);
        }else {
            club.setText(favouriteTeamName);
        }
        if(friendsCount>0)
            friendsText.setText(String.format("%s hat aktuell %d Spieler auf seiner Favoritenliste.", userName, friendsCount));
        else
            friendsText.setText(String.format("%s hat noch keine Spieler auf seiner Favoritenliste.", userName));
        // Example: 3 wins from 5 finished games reads "Insgesamt hat <name> 3 von 5 Spielen
        // gewonnen."; with no finished games, the win count is not shown.
        if(quizzesFinished>0)
            awardText.setText(String.format("Insgesamt hat %s %d von %d Spielen gewonnen.", userName, quizzesWon, quizzesFinished));
        else
            awardText.setText(String.format("%s hat noch keine Spiele beendet.", userName));

        // The tag records whether a real picture was requested ("1") or the placeholder set ("0").
        if((picture!=null && !picture.equals("null") && !picture.isEmpty())) {
            imageLoader.displayImage(picture, playerImage);
            playerImage.setTag("1");
        }
        else
        {
            playerImage.setImageDrawable(getResources().getDrawable(R.drawable.avatar_platzhalter));
            playerImage.setTag("0");
        }
    }

    /**
     * Turns a "yyyy-MM-dd'T'HH:mm:ss" timestamp into day.month.year, with two-digit day and month
     * and the full year; day 7 of the third month gives "07.03." followed by the year. If parsing
     * fails, cal keeps the current time, so today's date is returned.
     */
    public String parseDate(String date)
    {
        Calendar cal = Calendar.getInstance();

        try {
            // Trailing text after the seconds, such as fractions, is ignored, because parse reads
            // only the leading part it can match.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMANY);
            cal.setTime(sdf.parse(date));

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Calendar.MONTH is zero-based, hence the +1.
        return String.format("%02d.%02d.%02d",cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH)+1,cal.get(Calendar.YEAR));
    }
}

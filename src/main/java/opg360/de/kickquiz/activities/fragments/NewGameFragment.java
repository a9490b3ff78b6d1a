/*
 * Builds the new-game screen, which offers three actions: recommending the app through a two-item
 * share dialog, picking a friend by swapping in ChooseFriendFragment, or starting a random quiz in
 * ActivityQuestion. The context field is filled from the hosting activity in onCreateView and is
 * used by the click handlers and the share helper. getMyFavoriteClub fetches the favourite team on
 * a background thread into playerHasFavouriteTeam. Back on the main thread, it opens either the
 * opponent's-club picker or the club picker, depending on that flag. The host is expected to be
 * MainActivity, whose toolbar gets the screen title.
 */
package opg360.de.kickquiz.activities.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.activities.ChooseEnemysClubActivity;
import opg360.de.kickquiz.activities.ClubActivity;
import opg360.de.kickquiz.activities.ShareEmailActivity;
import opg360.de.kickquiz.activities.questions.ActivityQuestion;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.common.Common;

import org.json.JSONException;
import org.json.JSONObject;

public class NewGameFragment extends android.support.v4.app.Fragment {

    Context context;
    RelativeLayout friend, random;
    Dialog dialog;

    TextView share;

    /**
     * Written by getMyFavoriteClub's background step and read in its onPostExecute. It keeps its
     * previous value when there is no response or the response reports an error, so with the
     * initial false the club picker opens.
     */
    boolean playerHasFavouriteTeam = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.choose_enemy_activity, container, false);

        context = getActivity();

        share = (TextView) view.findViewById(R.id.share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
                builderSingle.setTitle("Kickquiz Freunden empfehlen: ");

                // The adapter's item order must match the switch below: index 0 shares through
                // WhatsApp and index 1 opens the e-mail screen, so reordering the add calls swaps
                // the actions.
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);

                arrayAdapter.add("WhatsApp");
                arrayAdapter.add("E-Mail");

                builderSingle.setNegativeButton(
                        "Abbrechen",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                builderSingle.setAdapter(
                        arrayAdapter,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the position of the tapped row in arrayAdapter; the
                                // Abbrechen button has its own listener, so only 0 or 1 reach this
                                // switch.
                                switch (which) {
                                    case 0:
                                        ShareWhatsApp(context);
                                        break;
                                    case 1:
                                        startActivity(new Intent(context, ShareEmailActivity.class));
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                builderSingle.show();
            }
        });

        friend = (RelativeLayout) view.findViewById(R.id.challengeFriend);
        friend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment nextFrag = new ChooseFriendFragment();
                // Replaces whatever is in content_frame with the friend picker and puts the
                // transaction on the back stack, so Back returns to this screen instead of leaving
                // the activity.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, nextFrag, "CHOOSE_ENEMY")
                        .addToBackStack(null)
                        .commit();
            }
        });

        random = (RelativeLayout) view.findViewById(R.id.challengeRandom);
        random.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A random match is signalled by an empty opponentUser and random set to true; no
                // quizID is sent, unlike the open-quiz rows, which send one with random false.
                Intent intent = new Intent(context, ActivityQuestion.class);
                intent.putExtra("opponentUser", "");
                intent.putExtra("random", true);
                startActivity(intent);
            }
        });

        ((MainActivity) getActivity()).toolbar.setTitle("NEUES KICKQUIZ");

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the title again on every resume, so it is restored when Back brings this fragment
        // back after the friend picker replaced it.
        getActivity().setTitle("NEUES KICKQUIZ");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void getMyFavoriteClub() {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected void onPostExecute(String result) {
                // Runs on the main thread after doInBackground has set the flag: with a team,
                // ChooseEnemysClubActivity opens, otherwise ClubActivity opens with fromProfile
                // false.
                if (playerHasFavouriteTeam) {
                    startActivity(new Intent(context, ChooseEnemysClubActivity.class));
                }
                else {
                    Intent intent = new Intent(context, ClubActivity.class);
                    intent.putExtra("fromProfile", false);
                    startActivity(new Intent(intent));
                }
            }

            @Override
            protected String doInBackground(Void... params) {

                JSONParser jsonParser = new JSONParser();
                // Authenticated GET using the stored access token; a null result skips all parsing
                // and leaves the flag unchanged.
                JSONObject jsonResponse = jsonParser.makeHttpRequestWithBearer(Common.url_get_favourite_team, "GET", null, Common.accessToken);

                if (jsonResponse != null) {
                    try {
                        if (!jsonResponse.getBoolean("IsError")) {
                            // A FavouriteTeamID of 0 means no team, and any other value, e.g. 17,
                            // counts as having one. A response with IsError true, or one missing a
                            // key (JSONException), leaves the flag as it was.
                            if (jsonResponse.getInt("FavouriteTeamID") == 0) { // no club yet
                                playerHasFavouriteTeam = false;
                            }
                            else { // user has a favourite team
                                playerHasFavouriteTeam = true;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The returned string is not used; the flag field carries the outcome to
                // onPostExecute.
                return null;
            }
        }.execute();
    }

    /**
     * Builds a plain-text ACTION_SEND invitation containing Common.userName and a store link, and
     * limits the intent to the WhatsApp package so it resolves only to that app. It is static, so
     * the caller passes the context to start it from.
     */
    public static void ShareWhatsApp(Context context) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, String.format("Hallo!\nHiermit lade ich dich zur Kickquiz App ein! Kostenfrei runterladen und direkt losquizzen. Mein Benutzername ist %s. Zu den Stores: %s", Common.userName, "http://app-download.example/app"));
        sendIntent.setType("text/plain");
        context.startActivity(sendIntent.setPackage("com.whatsapp"));
    }
}

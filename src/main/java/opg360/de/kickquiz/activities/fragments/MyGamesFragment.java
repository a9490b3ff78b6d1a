/*
 * Shows how many of the user's quizzes are open, waiting and finished, and lets each non-empty
 * category open its list screen. onCreateView prepares the three rows with their number fields
 * hidden and starts getOpenGames, whose background task fetches the three counts with the stored
 * bearer token into fields. onPostExecute then closes the progress dialog and calls fillView,
 * which writes the numbers, shows them and attaches click handlers only to categories with a count
 * above zero. Each handler replaces this screen in the content frame, keeps it on the back stack
 * and clears the activity's inMainFragment flag, which this screen sets again on creation and
 * resume.
 */
package opg360.de.kickquiz.activities.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.common.Helper;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGamesFragment extends Fragment {

    RelativeLayout openGames, runningGames, closedGames;
    TextView myGamesHeader, myGamesHeader2, openGamesText, openGamesText1, runningGamesText, runningGamesText1,
            closedGamesText, closedGamesText1, openGamesVal, runningGamesVal, closedGamesVal;
    Dialog dialog;
    Context context;
    /**
     * Counts written by doInBackground and read by fillView; they start at 0, so a failed first
     * request shows 0 in all three rows and leaves them without click handlers.
     */
    int openQuizzesNum = 0, runningGamesNum = 0, finishedQuizzesNum = 0;
    /**
     * When true, the next getOpenGames runs without showing a progress dialog and sets the flag
     * back to false, so it affects only one load.
     */
    boolean onRestart = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.my_games_activity, container, false);

        context = getActivity();

        myGamesHeader = (TextView) rootView.findViewById(R.id.myGamesHeader);
        myGamesHeader.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

        myGamesHeader2 = (TextView) rootView.findViewById(R.id.myGamesHeader2);
        myGamesHeader2.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

        openGames = (RelativeLayout) rootView.findViewById(R.id.openGames);
        openGamesText = (TextView) rootView.findViewById(R.id.openGamesText);
        openGamesText.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        openGamesText1 = (TextView) rootView.findViewById(R.id.openGamesText1);
        openGamesText1.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));

        runningGames = (RelativeLayout) rootView.findViewById(R.id.runningGames);
        runningGamesText = (TextView) rootView.findViewById(R.id.runningGamesText);
        runningGamesText.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        runningGamesText1 = (TextView) rootView.findViewById(R.id.runningGamesText1);
        runningGamesText1.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));

        closedGames = (RelativeLayout) rootView.findViewById(R.id.closedGames);
        closedGamesText = (TextView) rootView.findViewById(R.id.closedGamesText);
        closedGamesText.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        closedGamesText1 = (TextView) rootView.findViewById(R.id.closedGamesText1);
        closedGamesText1.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));

        // The number fields stay invisible until fillView has the counts, so the initial 0 values
        // never show while loading.
        openGamesVal = (TextView) rootView.findViewById(R.id.openGamesValue);
        openGamesVal.setVisibility(View.INVISIBLE);
        runningGamesVal = (TextView) rootView.findViewById(R.id.runningGamesValue);
        runningGamesVal.setVisibility(View.INVISIBLE);
        closedGamesVal = (TextView) rootView.findViewById(R.id.closedGamesValue);
        closedGamesVal.setVisibility(View.INVISIBLE);

        // The request runs off the UI thread, so the view is returned at once and filled later by
        // fillView.
        getOpenGames();

        ((MainActivity) getActivity()).toolbar.setTitle("MEINE SPIELE");
        ((MainActivity) getActivity()).inMainFragment = true;

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        //while onresume the title of this fragment should be set again
        getActivity().setTitle("MEINE SPIELE");
        ((MainActivity) getActivity()).inMainFragment = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A load still running when the screen goes must not leave its progress dialog behind.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * Must run on the UI thread and only after the counts are read, since it touches views and
     * reads the count fields; getOpenGames calls it from onPostExecute.
     */
    public void fillView() {

        openGamesVal.setText(String.valueOf(openQuizzesNum));
        openGamesVal.setVisibility(View.VISIBLE);
        openGamesVal.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        runningGamesVal.setText(String.valueOf(runningGamesNum));
        runningGamesVal.setVisibility(View.VISIBLE);
        runningGamesVal.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        closedGamesVal.setText(String.valueOf(finishedQuizzesNum));
        closedGamesVal.setVisibility(View.VISIBLE);
        closedGamesVal.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

        // A zero count attaches no listener: with OpenQuizzesCount 0, the row still shows 0 but
        // tapping it does nothing.
        if (openQuizzesNum > 0) {
            openGames.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OpenQuizzesFragment nextFrag = new OpenQuizzesFragment();
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.content_frame, nextFrag, "OPEN_QUIZZES")
                            .addToBackStack(null)
                            .commit();
                    ((MainActivity) getActivity()).inMainFragment = false;
                }
            });
        }

        if (runningGamesNum > 0) {
            runningGames.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WaitingQuizzesFragment nextFrag = new WaitingQuizzesFragment();
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.content_frame, nextFrag, "WAITING_QUIZZES")
                            .addToBackStack(null)
                            .commit();
                    ((MainActivity) getActivity()).inMainFragment = false;
                }
            });
        }

        if (finishedQuizzesNum > 0) {
            closedGames.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FinishedQuizzesFragment nextFrag = new FinishedQuizzesFragment();
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.content_frame, nextFrag, "FINISHED_QUIZZES")
                            .addToBackStack(null)
                            .commit();
                    ((MainActivity) getActivity()).inMainFragment = false;
                }
            });
        }
    }

    public void getOpenGames() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                // onPreExecute runs on the UI thread before doInBackground, so the dialog is
                // already up when the request starts.
                if (!onRestart) {
                    dialog = ProgressDialog.show(context, null, "Lädt...", true);
                } else {
                    onRestart = false;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                // Runs on the UI thread after the counts are read, and fills the view even when
                // the request failed, unless the screen has gone meanwhile.
                if (getActivity() == null) return;
                dialog.dismiss();
                fillView();
            }

            @Override
            protected String doInBackground(Void... params) {
                JSONParser jsonParser = new JSONParser();
                // Sends a GET to the counts URL with Common.accessToken as the bearer token; a
                // null result skips parsing and leaves all three counts unchanged.
                JSONObject jsonCountGames = jsonParser.makeHttpRequestWithBearer(Common.url_get_quiz_counts, "GET", null, Common.accessToken);
                if (jsonCountGames != null) {
                    try {
                        // The reads happen in order and stop at the first JSONException: if
                        // OpenQuizzesCount is 4 but WaitingQuizzesCount is missing, openQuizzesNum
                        // becomes 4 while the other two keep their earlier values.
                        openQuizzesNum = jsonCountGames.getInt("OpenQuizzesCount");
                        runningGamesNum = jsonCountGames.getInt("WaitingQuizzesCount");
                        finishedQuizzesNum = jsonCountGames.getInt("FinishedQuizzesCount");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The returned string is not used; onPostExecute relies on the count fields
                // instead.
                return null;
            }
        }.execute();
    }
}

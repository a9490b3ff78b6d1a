/*
 * Statistics menu screen: onCreate inflates the layout, sets the PT Sans typeface from Helper on a
 * header and two labels, and gives each clickable row a listener that starts its own statistics
 * activity. The back icon closes this screen and the search icon opens SearchActivity. Each target
 * is started on top of this activity, so leaving it returns here. No state is kept beyond the view
 * references and the context.
 */
package opg360.de.kickquiz.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.common.Helper;

public class StatsActivity extends Activity {

    TextView chooseEnemyHeader, chooseEnemyHeader2, randomText, randomText1, friendText, friendText1;
    ImageView back, search;

    RelativeLayout agb, fanStats, datenschutz, favoritesStats;

    Dialog dialog;
    /**
     * Holds this Activity so the anonymous click listeners can build Intents with it; inside those
     * listeners `this` would be the listener, not the Activity.
     */
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stats_activity);

        context = this;

        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing pops this screen off the back stack and returns to the activity that
                // opened it; no result is set.
                finish();
            }
        });

        search = (ImageView) findViewById(R.id.search);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SearchActivity.class);
                startActivity(intent);
            }
        });

        chooseEnemyHeader2 = (TextView) findViewById(R.id.chooseEnemyHeader2);
        // Bold weight is passed as a Typeface style constant; friendText1 below uses NORMAL, so
        // the two labels differ only in weight.
        chooseEnemyHeader2.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

        // The row with id agb opens PersonalStatisticsActivity; go by this Intent, not by the view
        // id, when changing which screen a row leads to.
        agb = (RelativeLayout) findViewById(R.id.agb);
        agb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                Intent startNewActivityOpen = new Intent(context, PersonalStatisticsActivity.class);
                startActivity(startNewActivityOpen);
            }
        });

        friendText = (TextView) findViewById(R.id.friendText);
        friendText.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

        friendText1 = (TextView) findViewById(R.id.friendText1);
        friendText1.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));

        // The row with id datenschutz opens GeneralStatisticsActivity.
        datenschutz = (RelativeLayout) findViewById(R.id.datenschutz);
        datenschutz.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                Intent startNewActivityOpen = new Intent(context, GeneralStatisticsActivity.class);
                startActivity(startNewActivityOpen);
            }
        });

        // Row rlFanStats opens GeneralFavTeamStatisticsActivity; none of these Intents carry
        // extras, so each target must work from shared state alone.
        fanStats = (RelativeLayout) findViewById(R.id.rlFanStats);
        fanStats.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                Intent startNewActivityOpen = new Intent(context, GeneralFavTeamStatisticsActivity.class);
                startActivity(startNewActivityOpen);
            }
        });

        // Row favoritesStats opens GeneralFriendsStatisticsActivity.
        favoritesStats = (RelativeLayout) findViewById(R.id.favoritesStats);
        favoritesStats.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                Intent startNewActivityOpen = new Intent(context, GeneralFriendsStatisticsActivity.class);
                startActivity(startNewActivityOpen);
            }
        });
    }
}

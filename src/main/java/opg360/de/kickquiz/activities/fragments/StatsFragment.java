/*
 * Hub screen for the statistics section: each of four tappable areas replaces content_frame with
 * one statistics fragment under the tag "STATS" and adds the swap to the back stack. Every click
 * handler, onCreateView and onResume cast the host activity to MainActivity, so this fragment
 * works only inside it. Each tap sets MainActivity.inMainFragment to false, while onCreateView and
 * onResume set it back to true, so the flag is true while this hub is shown.
 */
package opg360.de.kickquiz.activities.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.common.Helper;

public class StatsFragment extends Fragment {

    Context context;
    TextView chooseEnemyHeader, chooseEnemyHeader2;
    TextView friendText, friendText1, randomText, randomText1;
    RelativeLayout agb, datenschutz, fanStats, favoritesStats;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.stats_activity, container, false);
        context = getActivity();
        chooseEnemyHeader2 = (TextView)view.findViewById(R.id.chooseEnemyHeader2);
        chooseEnemyHeader2.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        agb = (RelativeLayout)view.findViewById(R.id.agb);
        // Opens PersonalStatisticsFragment. The back-stack entry lets Back return here, where
        // onResume restores the title and the flag.
        agb.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                //Solo-Stats

                PersonalStatisticsFragment nextFrag = new PersonalStatisticsFragment();
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, nextFrag, "STATS")
                        .addToBackStack(null)
                        .commit();
                ((MainActivity)getActivity()).inMainFragment = false;

            }
        });
        friendText = (TextView)view.findViewById(R.id.friendText);
        friendText.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

        friendText1 = (TextView)view.findViewById(R.id.friendText1);
        friendText1.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));

        datenschutz = (RelativeLayout)view.findViewById(R.id.datenschutz);
        // Opens GeneralStatisticsFragment the same way, under the same "STATS" tag.
        datenschutz.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                //Allgemeine Statistiken
                GeneralStatisticsFragment nextFrag = new GeneralStatisticsFragment();
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, nextFrag, "STATS")
                        .addToBackStack(null)
                        .commit();
                ((MainActivity)getActivity()).inMainFragment = false;

            }
        });
        fanStats = (RelativeLayout)view.findViewById(R.id.rlFanStats);
        // Opens GeneralFavTeamStatisticsFragment the same way.
        fanStats.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                //Lieblingsstats
                GeneralFavTeamStatisticsFragment nextFrag = new GeneralFavTeamStatisticsFragment();
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, nextFrag, "STATS")
                        .addToBackStack(null)
                        .commit();
                ((MainActivity)getActivity()).inMainFragment = false;

            }
        });
        favoritesStats = (RelativeLayout)view.findViewById(R.id.favoritesStats);
        // Opens GeneralFriendsStatisticsFragment the same way.
        favoritesStats.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                //Freundestats
                GeneralFriendsStatisticsFragment nextFrag = new GeneralFriendsStatisticsFragment();
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, nextFrag, "STATS")
                        .addToBackStack(null)
                        .commit();
                ((MainActivity)getActivity()).inMainFragment = false;

            }
        });

        ((MainActivity)getActivity()).toolbar.setTitle("STATISTIK CENTER");
        ((MainActivity)getActivity()).inMainFragment = true;
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the title and inMainFragment each time the hub comes back into view, for
        // example on Back from a sub-screen.
        getActivity().setTitle("STATISTIK CENTER");
        ((MainActivity)getActivity()).inMainFragment = true;
    }
}

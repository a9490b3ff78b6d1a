package opg360.de.kickquiz.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.common.Helper;

public class StatisticCenterActivity extends Activity {

    /**
     * The activity itself, stored once and passed to Helper for every typeface lookup.
     */
    Context context;

    ImageView back, search;
    Button statisticcenterText, myStats, ligaStats, allgStats, fanStats;
    TextView copyRight, impressum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.statistic_center_activity);
        context = this;

        back = (ImageView) findViewById(R.id.back);
        // finish() returns the user to whatever screen opened the statistics centre.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        search = (ImageView) findViewById(R.id.search);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        statisticcenterText = (Button) findViewById(R.id.statisticcenterText);
        // The title and myStats are bold. The other three buttons are normal.
        statisticcenterText.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

        myStats = (Button) findViewById(R.id.myStats);
        myStats.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

        ligaStats = (Button) findViewById(R.id.ligaStats);
        ligaStats.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));

        allgStats = (Button) findViewById(R.id.allgStats);
        allgStats.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));

        fanStats = (Button) findViewById(R.id.fanStats);
        fanStats.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));

        copyRight = (TextView) findViewById(R.id.copyright);
        copyRight.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

        impressum = (TextView) findViewById(R.id.impressum);
        impressum.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
    }

}

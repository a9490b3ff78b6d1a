/*
 * Shows a menu of three legal entries, AGB, Datenschutz and Impressum, each of which opens
 * RightsDetailActivity. The three entries differ only in the "currIntent" string extra they put on
 * the intent. The header bar's back icon closes this screen and its search icon opens
 * SearchActivity on top of it. The rest of onCreate only binds views and sets the PT Sans typeface
 * on the text views.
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

public class RightsActivity extends Activity {

    /**
     * Holds the activity itself, because inside the anonymous click listeners below `this` refers
     * to the listener and cannot serve as a Context for new Intents.
     */
    Context context;
    Dialog dialog;

    ImageView back, search;
    TextView fanDuellText, randomText, friendText,
            chooseEnemyHeader2, friendText1, randomText1, fanDuellText1;
    RelativeLayout agbLayout, impressumLayout, datenschutzLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rights_activity);
        context = this;

        back = (ImageView) findViewById(R.id.back);
        // finish() drops this screen from the back stack, so the user returns to whatever screen
        // started it.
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
                // SearchActivity is pushed on top of this screen without finishing it, so leaving
                // the search returns here.
                startActivity(new Intent(context, SearchActivity.class));
            }
        });

        chooseEnemyHeader2 = (TextView) findViewById(R.id.chooseEnemyHeader2);
        // Headings and first lines are bold, the second lines normal. The pairs
        // friendText/friendText1, randomText/randomText1 and fanDuellText/fanDuellText1 follow
        // this split.
        chooseEnemyHeader2.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

        agbLayout = (RelativeLayout) findViewById(R.id.agb);
        agbLayout .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extra's value ("AGB", "Datenschutz" or "Impressum") is the only thing that
                // separates the three rows. Any change to these strings must match what
                // RightsDetailActivity reads under the "currIntent" key.
                Intent intent = new Intent(context, RightsDetailActivity.class);
                intent.putExtra("currIntent", "AGB");
                startActivity(intent);
            }
        });
        friendText = (TextView) findViewById(R.id.friendText);
        // Each bold/normal pair is styled right after the row whose click handler precedes it.
        // Moving a pair does not change behaviour, since none of these calls depends on order.
        friendText.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        friendText1 = (TextView) findViewById(R.id.friendText1);
        friendText1.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));

        datenschutzLayout = (RelativeLayout) findViewById(R.id.datenschutz);
        datenschutzLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, RightsDetailActivity.class);
                intent.putExtra("currIntent", "Datenschutz");
                startActivity(intent);
            }
        });
        randomText = (TextView) findViewById(R.id.randomText);
        randomText.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        randomText1 = (TextView) findViewById(R.id.randomText1);
        randomText1.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));

        impressumLayout = (RelativeLayout) findViewById(R.id.impress);
        impressumLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, RightsDetailActivity.class);
                intent.putExtra("currIntent", "Impressum");
                startActivity(intent);
            }
        });
        fanDuellText = (TextView) findViewById(R.id.fanDuellText);
        fanDuellText.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        fanDuellText1 = (TextView) findViewById(R.id.fanDuellText1);
        fanDuellText1.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
    }

}

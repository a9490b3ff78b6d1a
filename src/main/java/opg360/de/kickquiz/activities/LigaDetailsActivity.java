/*
 * Builds the league details screen: onCreate inflates the layout, looks up the header, name,
 * description and matchday text views and gives each the PT Sans typeface through Helper, then
 * wires the back button to close the screen and the search button to open SearchActivity. No text,
 * image or list content is set here, only fonts and click handlers, so ligaImage stays as the
 * layout defines it and listView is never assigned.
 */
package opg360.de.kickquiz.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.common.Helper;

public class LigaDetailsActivity extends Activity {

    TextView ligaDetailsText;
    TextView ligaText;

    TextView ligaName;
    TextView ligaDescription;

    ImageView ligaImage;

    TextView currDay;
    TextView currDayValue;

    TextView lastDay;
    TextView lastDayValue;

    ImageView back;
    ImageView search;

    Context context;

    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.league_details_activity);

        // The click listeners below need the activity as context, since inside an anonymous
        // listener this refers to the listener itself.
        context = this;

        ligaDetailsText = (TextView)findViewById(R.id.ligaDetailsText);
        // The second argument selects the typeface variant. The header is bold and the subtitle normal.
        ligaDetailsText.setTypeface(Helper.getTypefacePTSans(context,Typeface.BOLD));
        ligaText = (TextView)findViewById(R.id.ligaText);
        ligaText.setTypeface(Helper.getTypefacePTSans(context,Typeface.NORMAL));

        back = (ImageView)findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the activity returns the user to whichever screen started it.
                finish();
            }
        });

        search = (ImageView)findViewById(R.id.search);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SearchActivity opens on top while this screen stays on the back stack, so
                // leaving search comes back here.
                Intent intent = new Intent(context, SearchActivity.class);
                startActivity(intent);
            }
        });

        ligaName = (TextView)findViewById(R.id.ligaName);
        ligaName.setTypeface(Helper.getTypefacePTSans(context,Typeface.BOLD));

        ligaDescription = (TextView)findViewById(R.id.ligaDescription);
        ligaDescription.setTypeface(Helper.getTypefacePTSans(context,Typeface.NORMAL));

        currDay = (TextView)findViewById(R.id.currDay);
        currDay.setTypeface(Helper.getTypefacePTSans(context,Typeface.NORMAL));
        currDayValue = (TextView)findViewById(R.id.currDayValue);
        currDayValue.setTypeface(Helper.getTypefacePTSans(context,Typeface.BOLD));

        lastDay = (TextView)findViewById(R.id.lastDay);
        lastDay.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
        // Unlike currDayValue, the last matchday value keeps the normal weight, so only the
        // current matchday value stands out in bold.
        lastDayValue = (TextView)findViewById(R.id.lastDayValue);
        lastDayValue.setTypeface(Helper.getTypefacePTSans(context,Typeface.NORMAL));

        ligaImage = (ImageView)findViewById(R.id.ligaImage);
    }
}

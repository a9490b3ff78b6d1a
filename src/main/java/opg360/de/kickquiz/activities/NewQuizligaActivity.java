/*
 * Sets up the screen for creating a new league. onCreate inflates the layout, then looks up each
 * header, label, date and countdown view and the two text inputs and gives them the PT Sans
 * typeface: bold for headings, the button and labels, normal for values and input fields. The back
 * arrow closes the screen with finish.
 */
package opg360.de.kickquiz.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.common.Helper;

public class NewQuizligaActivity extends Activity {

    /**
     * The activity itself, kept in a field so the anonymous listeners and the Helper typeface
     * calls can use it as a Context.
     */
    Context context;
    EditText ligaName, ligaDescription;
    ImageView back, search;
    TextView ligaDetailsText, ligaText, nameText, dInvites, dDaysText, dateTime, dDays, dHours, dMinutes;
    Button addFriend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_league_activity);
        // Must be assigned before the Helper.getTypefacePTSans calls below, because they all read
        // this field.
        context = this;

        back = (ImageView) findViewById(R.id.back);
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
        // Headings, labels and the add-friend button share the bold weight.
        ligaDetailsText = (TextView) findViewById(R.id.ligaDetailsText);
        ligaDetailsText.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        ligaText = (TextView) findViewById(R.id.ligaText);
        ligaText.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        addFriend = (Button) findViewById(R.id.addFriend);
        addFriend.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        nameText = (TextView) findViewById(R.id.nameText);
        nameText.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        dInvites = (TextView) findViewById(R.id.dInvites);
        dInvites.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        dDaysText = (TextView) findViewById(R.id.dDaysText);
        dDaysText.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        dateTime = (TextView) findViewById(R.id.dateTime);
        // The date and the day, hour and minute values use the normal weight, which sets them
        // apart from their bold labels.
        dateTime.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
        dDays = (TextView) findViewById(R.id.dDays);
        dDays.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
        dHours = (TextView) findViewById(R.id.dHours);
        dHours.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
        dMinutes = (TextView) findViewById(R.id.dMinutes);
        dMinutes.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));

        // The two inputs only get a typeface here; nothing in this class reads their text.
        ligaName = (EditText) findViewById(R.id.ligaName);
        ligaName.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
        ligaDescription = (EditText) findViewById(R.id.ligaDescription);
        ligaDescription.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
    }
}

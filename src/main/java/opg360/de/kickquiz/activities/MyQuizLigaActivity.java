/*
 * Shows the quiz league screen: onCreate inflates the layout, sets the PT Sans typefaces on the
 * heading texts and the three league buttons, and wires the back and search icons. The three
 * buttons and ligaImage are only looked up here; no click handlers or data loading are attached to
 * them.
 */
package opg360.de.kickquiz.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.common.Helper;

public class MyQuizLigaActivity extends Activity {

	TextView ligaDetailsText,ligaText;
	Context context;
	Button activeLeagues,openLeagues,archive;
	ImageView back,search,ligaImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_quiz_league_activity);

		context = this;

		ligaDetailsText=(TextView) findViewById(R.id.ligaDetailsText);
		ligaDetailsText.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

		ligaText=(TextView) findViewById(R.id.ligaText);
		ligaText.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));

		// Closing the activity returns to whichever screen started it.
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();

			}
		});

		// SearchActivity opens on top and this screen stays on the back stack, so pressing back
		// returns here.
		search = (ImageView) findViewById(R.id.search);
		search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, SearchActivity.class);
				startActivity(intent);
			}
		});

		// The second getTypefacePTSans argument selects the font variant; activeLeagues is bold
		// like the heading, the other two buttons normal.
		activeLeagues=(Button) findViewById(R.id.activeLeagues);
		activeLeagues.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

		openLeagues=(Button) findViewById(R.id.openLeagues);
		openLeagues.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));

		archive=(Button) findViewById(R.id.archive);
		archive.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));

		ligaImage=(ImageView) findViewById(R.id.ligaImage);

	}
}

/*
 * Entry screen for the quiz league. It binds the header, navigation buttons, footer texts and card
 * views and gives them the PT Sans typeface from Helper. Back closes the screen and search opens
 * SearchActivity. The new-league and my-league buttons start NewQuizligaActivity and
 * MyQuizLigaActivity through the stored context.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.common.Helper;

public class QuizligaActivity extends Activity {
	RelativeLayout	rlCards;
	ImageView		search, back, yellowCard, redCard;
	Button			myQuizliga, newquizliga, openInvites, quizligaText;
	TextView		copyRight, impressum, yellowCardLabel, redCardLabel;
	Context			context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quiz_league_activity);
		// Kept as a field so the anonymous click listeners below can build intents from the
		// activity, since inside them this refers to the listener.
		context = this;

		// Back and search buttons
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Closes this activity and returns to whatever started it, with no result set.
				finish();
			}
		});

		search = (ImageView) findViewById(R.id.search);
		search.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, SearchActivity.class));
			}
		});

		// Buttons & TextViews
		quizligaText = (Button) findViewById(R.id.quizligaText);
		quizligaText.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
		newquizliga = (Button) findViewById(R.id.newquizliga);
		newquizliga.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

		// Each tap starts a new activity on top of this one, and this screen stays on the back
		// stack.
		newquizliga.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, NewQuizligaActivity.class));
			}
		});

		myQuizliga = (Button) findViewById(R.id.myQuizliga);
		myQuizliga.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
		myQuizliga.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, MyQuizLigaActivity.class));
			}
		});

		openInvites = (Button) findViewById(R.id.openInvites);
		openInvites.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));
		copyRight = (TextView) findViewById(R.id.copyright);
		copyRight.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
		impressum = (TextView) findViewById(R.id.impressum);
		impressum.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));

		// Yellow and Red Card Layout
		rlCards = (RelativeLayout) findViewById(R.id.cards);
        // The card images and labels are only bound and styled here; no listener or content is set
        // on them.
        yellowCard = (ImageView) findViewById(R.id.yellow_card);
        yellowCardLabel = (TextView) findViewById(R.id.yellow_card_label);
		yellowCardLabel.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
		redCard = (ImageView) findViewById(R.id.red_card);
		redCardLabel = (TextView) findViewById(R.id.red_card_label);
		redCardLabel.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
	}
}

/*
 * Shows the final score screen for one quiz, chosen by the "quizID" intent extra. onCreate binds
 * the views and then starts two independent background requests. The first fills quizResults; on
 * success, fillViews writes the seven round scores, the totals and the winner labels. The second
 * fills quiz; once it has loaded, onClickRoundDetails makes each round row open
 * RoundResultActivity with the question, hints and answers built by getHintsForQuestion and
 * getAnswersForQuestion. The logged-in user (Common.userName) is always placed in the left column,
 * so originator and player-two data swap sides when the user is not the originator.
 */
package opg360.de.kickquiz.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.common.Helper;
import opg360.de.kickquiz.object.Goal;
import opg360.de.kickquiz.object.Question;
import opg360.de.kickquiz.object.Quiz;
import opg360.de.kickquiz.object.QuizResults;
import opg360.de.kickquiz.object.RoundResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both downloaded models live in fields that the background tasks write and that the UI callbacks
 * read. The two requests may finish in either order, because neither reads the other's field.
 */
public class CopyResultActivity extends Activity {

	/**
	 * Holds the activity itself so the anonymous task and listener classes can build dialogs,
	 * toasts and intents and can load resources.
	 */
	Context context;
	/**
	 * Created in getQuizResults' onPreExecute and dismissed in the same task's onPostExecute; no
	 * other code touches it.
	 */
	Dialog dialog;
	
	// UI
	TextView tvEnd, tvResults, resultP1, resultP2, labelP1, labelP2, player1, player2, r1p1, r2p1, r3p1, r4p1, r5p1, r6p1, r7p1, r1p2, r2p2, r3p2, r4p2, r5p2, r6p2, r7p2;
	/**
	 * back closes the screen; search has a listener attached in onCreate but its body does
	 * nothing.
	 */
	ImageView back, search; 
	/**
	 * Written on the worker thread of getQuestionsForQuizID and read by the round row listeners,
	 * which index questions 0 through 6.
	 */
	public Quiz quiz;
	/**
	 * One marker per round, index 0 for round 1. fillViews animates a marker when a player's
	 * firstCorrectBonus for that round is non-zero.
	 */
	RelativeLayout timePoint0, timePoint1, timePoint2, timePoint3, timePoint4, timePoint5, timePoint6;
	/**
	 * These stay null until onClickRoundDetails looks them up, which happens only after the quiz
	 * has loaded.
	 */
	LinearLayout round1, round2, round3, round4, round5, round6, round7;
	
	// Params
	int quizID = -1;
	/**
	 * Stays null until the results request succeeds; fillViews runs only once it is set.
	 */
	QuizResults quizResults = null;
	
	/**
	 * Every view field that fillViews writes is bound here before either request starts, so a fast
	 * response cannot reach an unbound field.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.copy_result_activity);
		
		context = this;
		
		tvEnd = (TextView) findViewById(R.id.tvEnd);
		tvEnd.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
		tvResults = (TextView) findViewById(R.id.tvResults);
		tvResults.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
		
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		search = (ImageView) findViewById(R.id.search);
		search.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		
		// getExtras() is null when the starting intent carries no extras, so callers must put
		// "quizID". Bundle.getInt returns 0 for a missing key, which replaces the -1 default.
		quizID = getIntent().getExtras().getInt("quizID");
		
		player1 = (TextView) findViewById(R.id.player1);
		player2 = (TextView) findViewById(R.id.player2);
		
		r1p1 = (TextView) findViewById(R.id.r1p1);
		r2p1 = (TextView) findViewById(R.id.r2p1);
		r3p1 = (TextView) findViewById(R.id.r3p1);
		r4p1 = (TextView) findViewById(R.id.r4p1);
		r5p1 = (TextView) findViewById(R.id.r5p1);
		r6p1 = (TextView) findViewById(R.id.r6p1);
		r7p1 = (TextView) findViewById(R.id.r7p1);
		
		r1p2 = (TextView) findViewById(R.id.r1p2);
		r2p2 = (TextView) findViewById(R.id.r2p2);
		r3p2 = (TextView) findViewById(R.id.r3p2);
		r4p2 = (TextView) findViewById(R.id.r4p2);
		r5p2 = (TextView) findViewById(R.id.r5p2);
		r6p2 = (TextView) findViewById(R.id.r6p2);
		r7p2 = (TextView) findViewById(R.id.r7p2);
		
		resultP1 = (TextView) findViewById(R.id.resultP1);
		resultP2 = (TextView) findViewById(R.id.resultP2);
		
		timePoint0 = (RelativeLayout) findViewById(R.id.timePoint0);
		timePoint1 = (RelativeLayout) findViewById(R.id.timePoint1);
		timePoint2 = (RelativeLayout) findViewById(R.id.timePoint2);
		timePoint3 = (RelativeLayout) findViewById(R.id.timePoint3);
		timePoint4 = (RelativeLayout) findViewById(R.id.timePoint4);
		timePoint5 = (RelativeLayout) findViewById(R.id.timePoint5);
		timePoint6 = (RelativeLayout) findViewById(R.id.timePoint6);
		
		labelP1 = (TextView) findViewById(R.id.labelP1);
		labelP2 = (TextView) findViewById(R.id.labelP2);

		// The results request shows a blocking progress dialog. The quiz request runs alongside it
		// with no dialog and only enables the round rows.
		getQuizResults();
		getQuestionsForQuizID();
	}

	/**
	 * Runs one AsyncTask: the HTTP call and JSON parsing happen in doInBackground, and the view
	 * updates happen in onPostExecute on the UI thread. The result travels through the quizResults
	 * field rather than the task's String result.
	 */
	public void getQuizResults(){
		
		new AsyncTask<Void, Void, String>(){
			@Override
			protected void onPreExecute() {
				// An indeterminate spinner with no title stays up until onPostExecute dismisses
				// it.
				dialog = ProgressDialog.show(context, null, "Lädt...", true);
			}
			@Override
			protected void onPostExecute(String result) {
				// The dialog is dismissed before fillViews so the progress overlay goes away even
				// if filling the views throws. Without results the screen stays empty and says so.
				dialog.dismiss();
				
				if ( quizResults == null ){
					Toast.makeText(context, "Die Ergebnisse konnten nicht geladen werden.", Toast.LENGTH_LONG).show();
					return;
				}
				fillViews();
			}

			@Override
			protected String doInBackground(Void... arg0) {
			
				JSONParser jsonParser = new JSONParser();
				 
				// The URL is the base address, a slash and the id, so quizID 42 gives
				// "<url_get_quiz_results>/42". The request is a GET with no parameters and carries
				// Common.accessToken as a bearer token.
				JSONObject jsonQuizResults = jsonParser.makeHttpRequestWithBearer(String.format("%s/%d", Common.url_get_quiz_results, quizID), "GET", null, Common.accessToken);
				
				// A null response skips parsing, so quizResults stays null and onPostExecute shows
				// the error toast.
				if ( jsonQuizResults != null ){
				
					try {
						// AsyncTask runs onPostExecute after doInBackground returns, so this
						// assignment is visible there on the UI thread.
						quizResults = new QuizResults(jsonQuizResults);
					} catch (JSONException e) {
						// A parse failure is only logged. It leaves quizResults at its previous
						// value, which is null on the first load.
						e.printStackTrace();
					}
				}
				// The returned value is ignored; onPostExecute checks the field instead.
				return null;
			}
			
		}.execute();
	}
	
	/**
	 * Needs a non-null quizResults whose roundResults list has at least seven entries; otherwise
	 * the get calls throw. Each round cell shows points plus timeBonus plus firstCorrectBonus for
	 * one player. It is green when answerCorrectness is 1 and red otherwise. Totals, winner labels
	 * and bonus animations are added only when both players' status is 3.
	 */
	public void fillViews(){
		Animation leftAnim, rightAnim;
		
		// Each animation is loaded once and shared by every marker that starts it below.
		leftAnim = AnimationUtils.loadAnimation(context, R.anim.animation_left);
		rightAnim = AnimationUtils.loadAnimation(context, R.anim.animation_right);
		
		// List index 0 through 6 maps to round rows r1 through r7 and markers timePoint0 through
		// timePoint6.
		RoundResult r1 = quizResults.roundResults.get(0);
		RoundResult r2 = quizResults.roundResults.get(1);
		RoundResult r3 = quizResults.roundResults.get(2);
		RoundResult r4 = quizResults.roundResults.get(3);
		RoundResult r5 = quizResults.roundResults.get(4);
		RoundResult r6 = quizResults.roundResults.get(5);
		RoundResult r7 = quizResults.roundResults.get(6);
		
		// Eigener Name steht auf Platz 1 !!!!!!!!!!!!!!!!
		if ( quizResults.userNameOriginator.equals( Common.userName )){
			
			// This branch is taken when the user is the originator, so originator data fills the
			// p1 (left) views and player-two data fills the p2 (right) views.
			player1.setText(quizResults.userNameOriginator);
			player2.setText(quizResults.userNamePlayer2);
		
			// Only round 1's answerDataOriginator is tested. If it is -1 the whole left column is
			// left untouched; otherwise all seven cells are filled. For example, points 10, time
			// bonus 3 and first-correct bonus 5 display as "18".
			if ( r1.answerDataOriginator != -1) {
			
				r1p1.setText(String.valueOf(r1.pointsOriginator + r1.timeBonusOriginator + r1.firstCorrectBonusOriginator));
				// Only the value 1 gives green. Any other value, including 0 or a missing answer
				// in a later round, gives red.
				if ( r1.answerCorrectnessOriginator == 1 ) {
					r1p1.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_green_fat));
				} else {
					r1p1.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_red_fat));
				}
			
				r2p1.setText(String.valueOf(r2.pointsOriginator + r2.timeBonusOriginator + r2.firstCorrectBonusOriginator));
				if ( r2.answerCorrectnessOriginator == 1 ) {
					r2p1.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_green_fat));
				} else {
					r2p1.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_red_fat));
				}
				
				r3p1.setText(String.valueOf(r3.pointsOriginator + r3.timeBonusOriginator + r3.firstCorrectBonusOriginator));
				if ( r3.answerCorrectnessOriginator == 1 ) {
					r3p1.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_green_fat));
				} else {
					r3p1.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_red_fat));
				}
			
				r4p1.setText(String.valueOf(r4.pointsOriginator + r4.timeBonusOriginator + r4.firstCorrectBonusOriginator));
				if ( r4.answerCorrectnessOriginator == 1 ) {
					r4p1.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_green_fat));
				} else {
					r4p1.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_red_fat));
				}
				
				r5p1.setText(String.valueOf(r5.pointsOriginator + r5.timeBonusOriginator + r5.firstCorrectBonusOriginator));
				if ( r5.answerCorrectnessOriginator == 1 ) {
					r5p1.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_green_fat));
				} else {
					r5p1.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_red_fat));
				}
			
				r6p1.setText(String.valueOf(r6.pointsOriginator + r6.timeBonusOriginator + r6.firstCorrectBonusOriginator));
				if ( r6.answerCorrectnessOriginator == 1 ) {
					r6p1.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_green_fat));
				} else {
					r6p1.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_red_fat));
				}
				
				r7p1.setText(String.valueOf(r7.pointsOriginator + r7.timeBonusOriginator + r7.firstCorrectBonusOriginator));
				if ( r7.answerCorrectnessOriginator == 1 ) {
					r7p1.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_green_fat));
				} else {
					r7p1.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_red_fat));
				}
			}
			
			// Fills the right column from player two's values. It uses the same gate on round 1's
			// answerData, so one side can be shown while the other is still blank.
			if ( r1.answerDataPlayer2 != -1){

				r1p2.setText(String.valueOf(r1.pointsPlayer2 + r1.timeBonusPlayer2 + r1.firstCorrectBonusPlayer2));
				if ( r1.answerCorrectnessPlayer2 == 1 ) {
					r1p2.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_green_fat));
				} else {
					r1p2.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_red_fat));
				}
			
				r2p2.setText(String.valueOf(r2.pointsPlayer2 + r2.timeBonusPlayer2 + r2.firstCorrectBonusPlayer2));
				if ( r2.answerCorrectnessPlayer2 == 1 ) {
					r2p2.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_green_fat));
				} else {
					r2p2.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_red_fat));
				}
				
				r3p2.setText(String.valueOf(r3.pointsPlayer2 + r3.timeBonusPlayer2 + r3.firstCorrectBonusPlayer2));
				if ( r3.answerCorrectnessPlayer2 == 1 ) {
					r3p2.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_green_fat));
				} else {
					r3p2.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_red_fat));
				}
			
				r4p2.setText(String.valueOf(r4.pointsPlayer2 + r4.timeBonusPlayer2 + r4.firstCorrectBonusPlayer2));
				if ( r4.answerCorrectnessPlayer2 == 1 ) {
					r4p2.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_green_fat));
				} else {
					r4p2.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_red_fat));
				}
				
				r5p2.setText(String.valueOf(r5.pointsPlayer2 + r5.timeBonusPlayer2 + r5.firstCorrectBonusPlayer2));
				if ( r5.answerCorrectnessPlayer2 == 1 ) {
					r5p2.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_green_fat));
				} else {
					r5p2.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_red_fat));
				}
			
				r6p2.setText(String.valueOf(r6.pointsPlayer2 + r6.timeBonusPlayer2 + r6.firstCorrectBonusPlayer2));
				if ( r6.answerCorrectnessPlayer2 == 1 ) {
					r6p2.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_green_fat));
				} else {
					r6p2.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_red_fat));
				}
				
				r7p2.setText(String.valueOf(r7.pointsPlayer2 + r7.timeBonusPlayer2 + r7.firstCorrectBonusPlayer2));
				if ( r7.answerCorrectnessPlayer2 == 1 ) {
					r7p2.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_green_fat));
				} else {
					r7p2.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_red_fat));
				}
			}
			
			// beide Seiten haben alle Runden beendet
			if ( quizResults.quizStatusOriginator == 3 && quizResults.statusPlayer2 == 3 ) {
				
				// The totals are taken directly from the server's totalPoints fields and are not
				// summed from the round cells above.
				resultP1.setText(String.valueOf(quizResults.totalPointsOriginator));
				resultP2.setText(String.valueOf(quizResults.totalPointsPlayer2));
				
				// The higher total gets a green border and "Sieg!" on its label, and the other
				// side gets red. With originator 50 and player two 42, resultP1 shows 50 in green
				// with "Sieg!", and resultP2 shows 42 in red with an empty label.
				if ( quizResults.totalPointsOriginator > quizResults.totalPointsPlayer2 ){
					
					resultP1.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_green_fat));
					resultP2.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_red_fat));
				
					labelP1.setText("Sieg!");
					labelP1.setTextColor(this.getResources().getColor(R.color.kickquiz_green));
					
					labelP2.setText("");
					labelP2.setTextColor(this.getResources().getColor(R.color.red));
					
				} else if ( quizResults.totalPointsOriginator < quizResults.totalPointsPlayer2 ){
					
					resultP2.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_green_fat));
					resultP1.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_red_fat));
					
					labelP2.setText("Sieg!");
					labelP2.setTextColor(this.getResources().getColor(R.color.kickquiz_green));
					
					labelP1.setText("");
					labelP1.setTextColor(this.getResources().getColor(R.color.red));
					
				} else { // Unentschieden
					resultP2.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_green_fat));
					resultP1.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_green_fat));
					
					labelP2.setText("");
					labelP2.setTextColor(this.getResources().getColor(R.color.dark_grey));
					
					labelP1.setText("");
					labelP2.setTextColor(this.getResources().getColor(R.color.dark_grey));
				}
			}
			
		} else {
			// Mirror branch: the user is player two, so player-two data goes on the left and
			// originator data on the right.
			player1.setText(quizResults.userNamePlayer2);
			player2.setText(quizResults.userNameOriginator);
		
			// Same round-1 gate as above, applied here to player two's data for the left column.
			if ( r1.answerDataPlayer2 != -1){
				
				r1p1.setText(String.valueOf(r1.pointsPlayer2 + r1.timeBonusPlayer2 + r1.firstCorrectBonusPlayer2));
				if ( r1.answerCorrectnessPlayer2 == 1 ) {
					r1p1.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_green_fat));
				} else {
					r1p1.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_red_fat));
				}
			
				r2p1.setText(String.valueOf(r2.pointsPlayer2 + r2.timeBonusPlayer2 + r2.firstCorrectBonusPlayer2));
				if ( r2.answerCorrectnessPlayer2 == 1 ) {
					r2p1.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_green_fat));
				} else {
					r2p1.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_red_fat));
				}
				
				r3p1.setText(String.valueOf(r3.pointsPlayer2 + r3.timeBonusPlayer2 + r3.firstCorrectBonusPlayer2));
				if ( r3.answerCorrectnessPlayer2 == 1 ) {
					r3p1.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_green_fat));
				} else {
					r3p1.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_red_fat));
				}
			
				r4p1.setText(String.valueOf(r4.pointsPlayer2 + r4.timeBonusPlayer2 + r4.firstCorrectBonusPlayer2));
				if ( r4.answerCorrectnessPlayer2 == 1 ) {
					r4p1.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_green_fat));
				} else {
					r4p1.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_red_fat));
				}
				
				r5p1.setText(String.valueOf(r5.pointsPlayer2 + r5.timeBonusPlayer2 + r5.firstCorrectBonusPlayer2));
				if ( r5.answerCorrectnessPlayer2 == 1 ) {
					r5p1.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_green_fat));
				} else {
					r5p1.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_red_fat));
				}
			
				r6p1.setText(String.valueOf(r6.pointsPlayer2 + r6.timeBonusPlayer2 + r6.firstCorrectBonusPlayer2));
				if ( r6.answerCorrectnessPlayer2 == 1 ) {
					r6p1.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_green_fat));
				} else {
					r6p1.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_red_fat));
				}
				
				r7p1.setText(String.valueOf(r7.pointsPlayer2 + r7.timeBonusPlayer2 + r7.firstCorrectBonusPlayer2));
				if ( r7.answerCorrectnessPlayer2 == 1 ) {
					r7p1.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_green_fat));
				} else {
					r7p1.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_red_fat));
				}
			}
			
			// The originator's values fill the right column here, gated on round 1's
			// answerDataOriginator.
			if ( r1.answerDataOriginator != -1){
				
				r1p2.setText(String.valueOf(r1.pointsOriginator + r1.timeBonusOriginator + r1.firstCorrectBonusOriginator));
				if ( r1.answerCorrectnessOriginator == 1 ) {
					r1p2.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_green_fat));
				} else {
					r1p2.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_red_fat));
				}
			
				r2p2.setText(String.valueOf(r2.pointsOriginator + r2.timeBonusOriginator + r2.firstCorrectBonusOriginator));
				if ( r2.answerCorrectnessOriginator == 1 ) {
					r2p2.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_green_fat));
				} else {
					r2p2.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_red_fat));
				}
				
				r3p2.setText(String.valueOf(r3.pointsOriginator + r3.timeBonusOriginator + r3.firstCorrectBonusOriginator));
				if ( r3.answerCorrectnessOriginator == 1 ) {
					r3p2.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_green_fat));
				} else {
					r3p2.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_red_fat));
				}
			
				r4p2.setText(String.valueOf(r4.pointsOriginator + r4.timeBonusOriginator + r4.firstCorrectBonusOriginator));
				if ( r4.answerCorrectnessOriginator == 1 ) {
					r4p2.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_green_fat));
				} else {
					r4p2.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_red_fat));
				}
				
				r5p2.setText(String.valueOf(r5.pointsOriginator + r5.timeBonusOriginator + r5.firstCorrectBonusOriginator));
				if ( r5.answerCorrectnessOriginator == 1 ) {
					r5p2.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_green_fat));
				} else {
					r5p2.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_red_fat));
				}
			
				r6p2.setText(String.valueOf(r6.pointsOriginator + r6.timeBonusOriginator + r6.firstCorrectBonusOriginator));
				if ( r6.answerCorrectnessOriginator == 1 ) {
					r6p2.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_green_fat));
				} else {
					r6p2.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_red_fat));
				}
				
				r7p2.setText(String.valueOf(r7.pointsOriginator + r7.timeBonusOriginator + r7.firstCorrectBonusOriginator));
				if ( r7.answerCorrectnessOriginator == 1 ) {
					r7p2.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_green_fat));
				} else {
					r7p2.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_red_fat));
				}
			}
			
			if ( quizResults.quizStatusOriginator == 3 && quizResults.statusPlayer2 == 3 ) {
				// The left column now shows player two's total. The comparisons below still
				// compare originator against player two, so the colours are mirrored. With
				// originator 40 and player two 35, resultP1 shows 35 in red, and resultP2 shows 40
				// in green with "Sieg!" on labelP2.
				resultP1.setText(String.valueOf(quizResults.totalPointsPlayer2));
				resultP2.setText(String.valueOf(quizResults.totalPointsOriginator));
				
				if ( quizResults.totalPointsOriginator > quizResults.totalPointsPlayer2 ){
					
					resultP2.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_green_fat));
					resultP1.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_red_fat));
					
					labelP2.setText("Sieg!");
					labelP2.setTextColor(this.getResources().getColor(R.color.kickquiz_green));
					
					labelP1.setText("");
					labelP1.setTextColor(this.getResources().getColor(R.color.red));
					
				} else if ( quizResults.totalPointsOriginator < quizResults.totalPointsPlayer2 ){
					
					resultP1.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_green_fat));
					resultP2.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_red_fat));
					
					labelP1.setText("Sieg!");
					labelP1.setTextColor(this.getResources().getColor(R.color.kickquiz_green));
					
					labelP2.setText("");
					labelP2.setTextColor(this.getResources().getColor(R.color.red));
	
				} else { // Unentschieden
					resultP1.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_green_fat));
					resultP2.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.relativelayout_border_green_fat));
					
					labelP2.setText("");
					labelP2.setTextColor(this.getResources().getColor(R.color.dark_grey));
					
					labelP1.setText("");
					labelP2.setTextColor(this.getResources().getColor(R.color.dark_grey));
				}
			}
		}
		
		// Beide Seiten haben alle Fragen beendet 
		if ( quizResults.quizStatusOriginator == 3
				&& quizResults.statusPlayer2 == 3 ) {
			
			// The user's own bonuses use leftAnim and the opponent's use rightAnim, which matches
			// which column each player occupies.
			if ( quizResults.userNameOriginator.equals( Common.userName )){
			
				// Any non-zero firstCorrectBonus, positive or negative, starts the animation on
				// that round's marker.
				if ( r1.firstCorrectBonusOriginator != 0 ){
					timePoint0.startAnimation(leftAnim);
				}
				if ( r2.firstCorrectBonusOriginator != 0 ){
					timePoint1.startAnimation(leftAnim);
				}
				if ( r3.firstCorrectBonusOriginator != 0 ){
					timePoint2.startAnimation(leftAnim);
				}
				if ( r4.firstCorrectBonusOriginator != 0 ){
					timePoint3.startAnimation(leftAnim);
				}
				if ( r5.firstCorrectBonusOriginator != 0 ){
					timePoint4.startAnimation(leftAnim);
				}
				if ( r6.firstCorrectBonusOriginator != 0 ){
					timePoint5.startAnimation(leftAnim);
				}
				if ( r7.firstCorrectBonusOriginator != 0 ){
					timePoint6.startAnimation(leftAnim);
				}
				
				// startAnimation replaces any animation already set on the view. If both players
				// have a non-zero bonus in the same round, the rightAnim started here is the one
				// that plays.
				if ( r1.firstCorrectBonusPlayer2 != 0 ){
					timePoint0.startAnimation(rightAnim);
				}
				if ( r2.firstCorrectBonusPlayer2 != 0 ){
					timePoint1.startAnimation(rightAnim);
				}
				if ( r3.firstCorrectBonusPlayer2 != 0 ){
					timePoint2.startAnimation(rightAnim);
				}
				if ( r4.firstCorrectBonusPlayer2 != 0 ){
					timePoint3.startAnimation(rightAnim);
				}
				if ( r5.firstCorrectBonusPlayer2 != 0 ){
					timePoint4.startAnimation(rightAnim);
				}
				if ( r6.firstCorrectBonusPlayer2 != 0 ){
					timePoint5.startAnimation(rightAnim);
				}
				if ( r7.firstCorrectBonusPlayer2 != 0 ){
					timePoint6.startAnimation(rightAnim);
				}
		
			} else {
				
				// Mirror case: player two is the user, so player two's bonuses use leftAnim.
				if ( r1.firstCorrectBonusPlayer2 != 0 ){
					timePoint0.startAnimation(leftAnim);
				}
				if ( r2.firstCorrectBonusPlayer2 != 0 ){
					timePoint1.startAnimation(leftAnim);
				}
				if ( r3.firstCorrectBonusPlayer2 != 0 ){
					timePoint2.startAnimation(leftAnim);
				}
				if ( r4.firstCorrectBonusPlayer2 != 0 ){
					timePoint3.startAnimation(leftAnim);
				}
				if ( r5.firstCorrectBonusPlayer2 != 0 ){
					timePoint4.startAnimation(leftAnim);
				}
				if ( r6.firstCorrectBonusPlayer2 != 0 ){
					timePoint5.startAnimation(leftAnim);
				}
				if ( r7.firstCorrectBonusPlayer2 != 0 ){
					timePoint6.startAnimation(leftAnim);
				}
				
				// As above, the opponent's animation started here replaces the user's when both
				// have a bonus in that round.
				if ( r1.firstCorrectBonusOriginator != 0 ){
					timePoint0.startAnimation(rightAnim);
				}
				if ( r2.firstCorrectBonusOriginator != 0 ){
					timePoint1.startAnimation(rightAnim);
				}
				if ( r3.firstCorrectBonusOriginator != 0 ){
					timePoint2.startAnimation(rightAnim);
				}
				if ( r4.firstCorrectBonusOriginator != 0 ){
					timePoint3.startAnimation(rightAnim);
				}
				if ( r5.firstCorrectBonusOriginator != 0 ){
					timePoint4.startAnimation(rightAnim);
				}
				if ( r6.firstCorrectBonusOriginator != 0 ){
					timePoint5.startAnimation(rightAnim);
				}
				if ( r7.firstCorrectBonusOriginator != 0 ){
					timePoint6.startAnimation(rightAnim);
				}
			}
		}
	}
	
	/**
	 * Fetches the quiz through the url_resume_quiz endpoint for the same quizID without blocking
	 * the screen. The parsed quiz is later read by the round row listeners.
	 */
	public void getQuestionsForQuizID(){
		
		new AsyncTask<Void, Void, String>(){
			
			@Override
			protected void onPreExecute() {
			}
			@Override
			protected void onPostExecute(String result) {
				// The round rows become clickable only once the quiz has loaded. Until then, or if
				// it fails, taps on them do nothing here.
				if ( quiz != null )
					onClickRoundDetails();
			}

			@Override
			protected String doInBackground(Void... arg0) {
			
				JSONParser jsonParser = new JSONParser();
				 
				// Runs on a background thread. A null response or a parse error leaves quiz at its
				// previous value, null on the first load, and the round rows without listeners.
				JSONObject jsonQuiz = jsonParser.makeHttpRequestWithBearer(String.format("%s/%d", Common.url_resume_quiz, quizID), "GET", null, Common.accessToken);
				
				if ( jsonQuiz != null ){
				
					try {
						quiz = new Quiz(jsonQuiz);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return null;
			}
			
		}.execute();
	}
	
	/**
	 * Looks up the seven round rows and attaches their listeners. Each listener reads
	 * quiz.questions at click time, so the list must hold at least seven entries or a tap throws.
	 * Every tap sends four extras: the 1-based "roundNumber", and "question", "hints" and
	 * "answers" as strings.
	 */
	public void onClickRoundDetails(){
		
		round1 = (LinearLayout) findViewById(R.id.round1);
		round1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Row 1 uses list index 0; the 1-based number 1 goes into the "roundNumber" extra.
				Question currQuestion = quiz.questions.get(0);
				
				Intent intent = new Intent(context, RoundResultActivity.class);
				intent.putExtra("roundNumber", 1);
				intent.putExtra("question", currQuestion.question );
				// Hints and answers are rebuilt from the question on each tap rather than cached.
				intent.putExtra("hints", getHintsForQuestion(currQuestion));
				intent.putExtra("answers", getAnswersForQuestion(currQuestion));
				startActivity(intent);
			}
		});
		
		round2 = (LinearLayout) findViewById(R.id.round2);
		round2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Question currQuestion = quiz.questions.get(1);
				
				Intent intent = new Intent(context, RoundResultActivity.class);
				intent.putExtra("roundNumber", 2);
				intent.putExtra("question", currQuestion.question );
				intent.putExtra("hints", getHintsForQuestion(currQuestion));
				intent.putExtra("answers", getAnswersForQuestion(currQuestion));
				startActivity(intent);
			}
		});
		
		round3 = (LinearLayout) findViewById(R.id.round3);
		round3.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Question currQuestion = quiz.questions.get(2);
				
				Intent intent = new Intent(context, RoundResultActivity.class);
				intent.putExtra("roundNumber", 3);
				intent.putExtra("question", currQuestion.question );
				intent.putExtra("hints", getHintsForQuestion(currQuestion));
				intent.putExtra("answers", getAnswersForQuestion(currQuestion));
				startActivity(intent);
			}
		});
		
		round4 = (LinearLayout) findViewById(R.id.round4);
		round4.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Question currQuestion = quiz.questions.get(3);
				
				Intent intent = new Intent(context, RoundResultActivity.class);
				intent.putExtra("roundNumber", 4);
				intent.putExtra("question", currQuestion.question );
				intent.putExtra("hints", getHintsForQuestion(currQuestion));
				intent.putExtra("answers", getAnswersForQuestion(currQuestion));
				startActivity(intent);
			}
		});
		
		round5 = (LinearLayout) findViewById(R.id.round5);
		round5.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Question currQuestion = quiz.questions.get(4);
				
				Intent intent = new Intent(context, RoundResultActivity.class);
				intent.putExtra("roundNumber", 5);
				intent.putExtra("question", currQuestion.question );
				intent.putExtra("hints", getHintsForQuestion(currQuestion));
				intent.putExtra("answers", getAnswersForQuestion(currQuestion));
				startActivity(intent);
			}
		});
		
		round6 = (LinearLayout) findViewById(R.id.round6);
		round6.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Question currQuestion = quiz.questions.get(5);
				
				Intent intent = new Intent(context, RoundResultActivity.class);
				intent.putExtra("roundNumber", 6);
				intent.putExtra("question", currQuestion.question );
				intent.putExtra("hints", getHintsForQuestion(currQuestion));
				intent.putExtra("answers", getAnswersForQuestion(currQuestion));
				startActivity(intent);
			}
		});
		
		round7 = (LinearLayout) findViewById(R.id.round7);
		round7.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The last row uses list index 6 and round number 7, following the same pattern as
				// the rows above.
				Question currQuestion = quiz.questions.get(6);
				
				Intent intent = new Intent(context, RoundResultActivity.class);
				intent.putExtra("roundNumber", 7);
				intent.putExtra("question", currQuestion.question );
				intent.putExtra("hints", getHintsForQuestion(currQuestion));
				intent.putExtra("answers", getAnswersForQuestion(currQuestion));
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Builds newline-separated hint text chosen by question.type. Type 2 takes one line per goal.
	 * Types 3, 4 and 6 take one line per entry of gameAnswersWhichPlayerHints. Any other type, or
	 * an empty list, returns "".
	 */
	public String getHintsForQuestion( Question question ) {
	
		String hints = "";
		
		switch ( question.type ){
			
			case 2:
				
				for ( int i = 0; i < question.goals.size(); i++ ) {
					Goal currGoal = question.goals.get(i);
				
					// The isEmpty check decides whether a newline is added before the next hint.
					// If the first list hint is itself "", the accumulator stays empty, so the
					// second hint is appended without a leading newline.
					if ( hints.isEmpty() ){
						// The score and the home name are separated by a space, but the home and
						// away names are joined with nothing between them. Score "2:1" with home
						// "X" and away "" gives "2:1 X".
						hints = String.format("%s %s%s", currGoal.score, currGoal.scoreNameHome, currGoal.scoreNameAway);
					} else {
						hints = String.format("%s\n%s %s%s", hints, currGoal.score, currGoal.scoreNameHome, currGoal.scoreNameAway);
					}
				}
				break;
			case 3:
			case 4:
			case 6:
				
				for ( int i = 0; i < question.gameAnswersWhichPlayerHints.size(); i++ ) {
					String currHint = question.gameAnswersWhichPlayerHints.get(i);
					
					if ( hints.isEmpty() ){
						hints = String.format("%s", currHint);
					} else {
						hints = String.format("%s\n%s", hints, currHint );
					}
				}
				break;
			
			default:
				break;
		}
	
		return hints;	
	}
	
	/**
	 * Builds one line per answer option chosen by question.type. Types 1 and 5 use the free-text
	 * team names; type 2 uses "home - away"; types 3 and 6 use gameAnswersWhichPlayer_Season; type
	 * 4 uses only the home team name. The option whose index equals correctAnswerIndex gets "
	 * (korrekt)" appended. Any other type returns "".
	 */
	public String getAnswersForQuestion( Question question ){
		
		String answers = "";
		
		
		switch ( question.type ){
		
		case 1:
		case 5:

			for ( int i = 0; i < question.gameAnswersFreeText.size(); i++ ) {
				
				String currAnswer = question.gameAnswersFreeText.get(i).teamName;
				
				if ( answers.isEmpty() ) {
					answers = String.format("%s", currAnswer);
					
					// correctAnswerIndex is compared with the 0-based loop index. A value outside
					// 0 through size - 1 marks no line.
					if ( question.correctAnswerIndex == i ) {
						// The format puts a space before " (korrekt)", which itself starts with
						// one, so "A" becomes "A  (korrekt)" with two spaces.
						answers = String.format("%s %s", answers, " (korrekt)");
					}
				} else {
					answers = String.format("%s\n%s", answers, currAnswer);
					
					if ( question.correctAnswerIndex == i ) {
						answers = String.format("%s %s", answers, " (korrekt)");
					}
				}
			}
			break;
		case 2:
			
			for ( int i = 0; i < question.gameAnswers.size(); i++ ) {
				
				// Home "A" and away "B" give the line "A - B".
				String currAnswer = String.format("%s - %s",
						question.gameAnswers.get(i).homeTeamName,
						question.gameAnswers.get(i).awayTeamName );
		
				if( answers.isEmpty() ){
					answers = String.format("%s", currAnswer);
					
					if ( question.correctAnswerIndex == i ) {
						answers = String.format("%s %s", answers, " (korrekt)");
					}
				} else {
					answers = String.format("%s\n%s", answers, currAnswer );
				
					if ( question.correctAnswerIndex == i ) {
						answers = String.format("%s %s", answers, " (korrekt)");
					}
				}
			}

			break;
		case 3:
		case 6:
		
			// Here the list entries are plain strings, so each one is used as the line text
			// without formatting.
			for ( int i = 0; i < question.gameAnswersWhichPlayer_Season.size(); i++ ) {
				
				String currAnswer = question.gameAnswersWhichPlayer_Season.get(i);
				
				if ( answers.isEmpty() ) {
					answers = String.format("%s", currAnswer);
					
					if ( question.correctAnswerIndex == i ) {
						answers = String.format("%s %s", answers, " (korrekt)");
					}
					
				} else {
					answers = String.format("%s\n%s", answers, currAnswer);
					
					if ( question.correctAnswerIndex == i ) {
						answers = String.format("%s %s", answers, " (korrekt)");
					}
				}
			}
			
			break;
		case 4:
			
			for ( int i = 0; i < question.gameAnswers.size(); i++ ) {
				// Type 4 uses only homeTeamName from each gameAnswers entry; the away name is not
				// shown.
				String currAnswer = question.gameAnswers.get(i).homeTeamName;
				
				if ( answers.isEmpty() ){
					answers = String.format("%s", currAnswer);
					
					if ( question.correctAnswerIndex == i ) {
						answers = String.format("%s %s", answers, " (korrekt)");
					}					
					
				} else {
					answers = String.format("%s\n%s", answers, currAnswer );
					
					if ( question.correctAnswerIndex == i ) {
						answers = String.format("%s %s", answers, " (korrekt)");
					}	
				}
			}

			break;
			
		default:
			break;
		}
		
		return answers;
	}
}

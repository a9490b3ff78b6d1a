/*
 * Runs one "which match" quiz question: goal hints appear in a list, the candidate matches fill a
 * two-row grid, and a progress bar tracks a 15-second countdown. fillView reads the quiz, the
 * round number and earlier results from the hosting ActivityQuestion, then starts a Timer whose
 * task posts a 10 ms tick to the handler. A tap on a cell stops the countdown, marks the answer
 * right or wrong, saves it and enables the full-screen layout, and a timeout does the same through
 * stopTimer without an answer. Tapping the full-screen layout calls startNextQuestion, which sends
 * the results after round 6 and otherwise opens the fragment for the next question's type.
 */
package opg360.de.kickquiz.activities.questions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import io.elrarel.androidsdk.api.ElrarelAPI;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.adapter.MyGridView;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.object.GameAnswer;
import opg360.de.kickquiz.object.Goal;
import opg360.de.kickquiz.object.Question;
import opg360.de.kickquiz.object.Quiz;

import org.json.JSONException;

public class WhichMatchQuestion extends Fragment {
	/**
	 * screenWidth is the display width in pixels and is the full width of the progress bar;
	 * rowHeight is half the grid height and is set once, by the layout listener in fillView.
	 */
	int screenWidth = 0, rowHeight;
	/**
	 * Remaining countdown time in ms; each timer tick subtracts 10, so it reaches 0 after 1500
	 * ticks.
	 */
	long millisUntilFinish = 15000;
	MyTimerTask myTimerTask; Timer timer;
	/**
	 * The handler is bound to the looper of the thread that constructs the fragment;
	 * startNextQuestion builds fragments from a click handler, so ticks posted to it run on the UI
	 * thread and may change views.
	 */
	final Handler handler = new Handler();
	Dialog dialog;
	TextView question, tv0, tv1, tv2, tv3, tv4, tv5, tv6;
	TextView[] tvIndicators;
	RelativeLayout progressBar, progressIndicator, ri0, ri1, ri2, ri3, ri4, ri5, ri6;
	RelativeLayout[] indicators;
	LinearLayout fullScreen;
	MyGridView gridView;
	ListView listHints;
	ImageLoader imageLoader;
	WhichMatchAnswerAdapter whichMatchAnswerAdapter;
	Context context;
	
	String rightAnswer = "";
	Question currQuestion;
	Quiz quiz = null;
	int qqid = 0;
	/**
	 * Answer state for saveQuizresultsLocally: the chosen grid position as text ("" when
	 * unanswered), 1 or 0 for correct, and the elapsed ms at the answer (-1 on timeout).
	 */
	String answerData = "";
	int answerCorrectness = 0;
	int timeMS = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Measures the display once per fragment, before any view exists, so the timer can scale
		// the bar.
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenWidth = size.x;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.which_match_question, container, false);
		
		this.context = getActivity();
		this.fullScreen = (LinearLayout) view.findViewById(R.id.fullScreen);
		// Clicking the full-screen layout moves to the next question; it stays disabled until an
		// answer or the timeout enables it, so the question cannot be skipped early.
		this.fullScreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ActivityQuestion)getActivity()).hideBanner();
				startNextQuestion();	
			}
		});
		this.fullScreen.setEnabled(false);
		this.gridView = (MyGridView) view.findViewById(R.id.gridView);
		this.listHints = (ListView) view.findViewById(R.id.listHints);

		this.question = (TextView) view.findViewById(R.id.question);

		this.progressBar = (RelativeLayout) view.findViewById(R.id.progressBar);
		this.progressIndicator = (RelativeLayout) view.findViewById(R.id.progressIndicator);

		ri0 = (RelativeLayout) view.findViewById(R.id.roundIndicator0);
		ri1 = (RelativeLayout) view.findViewById(R.id.roundIndicator1);
		ri2 = (RelativeLayout) view.findViewById(R.id.roundIndicator2);
		ri3 = (RelativeLayout) view.findViewById(R.id.roundIndicator3);
		ri4 = (RelativeLayout) view.findViewById(R.id.roundIndicator4);
		ri5 = (RelativeLayout) view.findViewById(R.id.roundIndicator5);
		ri6 = (RelativeLayout) view.findViewById(R.id.roundIndicator6);

		this.tv0 = (TextView) view.findViewById(R.id.indicatorTv0);
		this.tv1 = (TextView) view.findViewById(R.id.indicatorTv1);
		this.tv2 = (TextView) view.findViewById(R.id.indicatorTv2);
		this.tv3 = (TextView) view.findViewById(R.id.indicatorTv3);
		this.tv4 = (TextView) view.findViewById(R.id.indicatorTv4);
		this.tv5 = (TextView) view.findViewById(R.id.indicatorTv5);
		this.tv6 = (TextView) view.findViewById(R.id.indicatorTv6);

		this.indicators = new RelativeLayout[] { ri0, ri1, ri2, ri3, ri4, ri5, ri6 };
		this.tvIndicators = new TextView[] { tv0, tv1, tv2, tv3, tv4, tv5, tv6 };

		this.imageLoader = ImageLoader.getInstance();

		ImageView giveUp = (ImageView) view.findViewById(R.id.giveUp);
		giveUp.setOnClickListener(new View.OnClickListener() {
		     @Override
		     public void onClick(View v) {
		    	 // Giving up needs confirmation; only "Ja" tracks the event and cancels the quiz,
		    	 // "Nein" just closes the dialog.
		    	 AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				 builder.setMessage("Möchtest du dieses Match wirklich aufgeben?")
				        .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
				    	 @Override
				           public void onClick(DialogInterface dialog, int id) {
				    		 ElrarelAPI.track("view.cancel");
				    		 cancelQuiz();
				           }
				       })
				       .setNegativeButton("Nein", new DialogInterface.OnClickListener() {
				    	   @Override
				           public void onClick(DialogInterface dialog, int id) {
				               // do nothing
				           }
				       });
				    AlertDialog alert = builder.create();
				    
				    alert.show();
		     }
		});

		// fillView must run after all views and the two indicator arrays are assigned, because it
		// writes to them and starts the timer.
		fillView();
		return view;
	}
	
	// Timer alle 10 ms, aktualisiert den Fortschrittsbalken
	class MyTimerTask extends TimerTask {
		/**
		 * Runs on the Timer's own thread, so it only posts the work; the decrement and layout
		 * change happen on the handler's thread.
		 */
		public void run() {
			handler.post(new Runnable() {
				@Override
				public void run() {
						millisUntilFinish = millisUntilFinish - 10;
					// Wenn Zeit abgelaufen, Frage stoppen
					if (millisUntilFinish <= 0) {
						((ActivityQuestion) getActivity()).saveQuizresultsLocally(((ActivityQuestion) getActivity()).roundNumber, qqid, answerData, answerCorrectness, timeMS, quiz.quizID);
						stopTimer();
					}
					// The bar's width is the elapsed share of 15000 ms: with 6000 ms left,
					// 9000/15000 = 0.6, so on a 1080 px screen the width becomes 648 px.
					progressIndicator.getLayoutParams().width = (int) (screenWidth * ((15000 - millisUntilFinish) / 15000.0));
					progressIndicator.requestLayout();
				}
			});
		}
	}

	public void cancelQuiz() {
		// A modal progress dialog stays up while the cancel request runs off the UI thread; after
		// it finishes, the timer is stopped and the activity is closed.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				dialog = ProgressDialog.show(context, null,
						"Aufgeben...", true);
			}

			protected void onPostExecute(String result) {
				dialog.dismiss();
				if(timer != null) {
					timer.cancel();
					// Elapsed time is recorded only when a timer exists, e.g. 4000 ms left gives
					// timeMS 11000.
					timeMS = (int) (15000 - millisUntilFinish);
				}
				getActivity().finish();
			}

			@Override
			protected String doInBackground(Void... params) {
				// Quiz auf dem Server abbrechen
				JSONParser jsonParser = new JSONParser();
				// Builds the cancel URL as the base URL, a slash and the quiz ID, so quiz 42 gives
				// "…/42"; the response is not read.
				jsonParser.makeHttpRequestWithBearer(String.format("%s/%d",
						Common.url_cancel_quiz, ((ActivityQuestion) getActivity()).quiz.quizID), "GET", null,
						Common.accessToken);

				return null;
			}
		}.execute();
	}

	public void fillView() {
		this.quiz = ((ActivityQuestion) getActivity()).quiz;
		final int roundNumber = ((ActivityQuestion) getActivity()).roundNumber;
		// Seven round indicators; an indicator shows the points of an earlier result only when
		// quizResult has at least i + 1 entries.
		for (int i = 0; i < this.indicators.length; i++) {
			if (((ActivityQuestion) getActivity()).quizResult.size() >= i + 1)
				this.tvIndicators[i].setText(String.valueOf(((ActivityQuestion) getActivity()).quizResult.get(i).points));
			RelativeLayout tv = this.indicators[i];

			// Rounds after the current one are dimmed black at 0.32 alpha; the current and earlier
			// ones are green with alpha i/6, so indicator 0 is fully transparent, 3 is at 0.5 and
			// 6 is opaque.
			if (i > roundNumber) {
				tv.setBackgroundColor(getResources().getColor(R.color.black));
				tv.setAlpha(0.32f);
			} else {
				final float alpha = (float) i / 6;
				tv.setBackgroundColor(getResources().getColor(R.color.kickquiz_green));
				tv.setAlpha(alpha);
			}
		}

		// roundNumber is the question index, so it must be below quiz.questions.size().
		this.currQuestion = this.quiz.questions.get(roundNumber);
		this.rightAnswer = String.format("%s%s", this.currQuestion.gameAnswers.get(currQuestion.correctAnswerIndex).homeTeamName, 
				this.currQuestion.gameAnswers.get(currQuestion.correctAnswerIndex).awayTeamName);
		this.qqid = this.currQuestion.qqid;
		this.question.setText(this.currQuestion.question);
		
		this.listHints.setAdapter(new ListAdapterHints(this.context, this.currQuestion.goals));
		
		// The grid's height is only known after layout, so row sizing and adapter creation wait
		// for the first global layout pass.
		this.gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Two rows share the height left after one vertical spacing: height 810 with
				// spacing 10 gives 800, so rowHeight is 400.
				int gridViewHeight = gridView.getHeight() - gridView.getVerticalSpacing();
				rowHeight = gridViewHeight/2;
				
				// The adapter is created only here, so cells are inflated with rowHeight
				// already set. getCount relies on currQuestion, which fillView assigns before this
				// listener runs.
				whichMatchAnswerAdapter = new WhichMatchAnswerAdapter(context);
				gridView.setAdapter(whichMatchAnswerAdapter);
				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			        @Override
			        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			        	TextView tv = (TextView) view.findViewById(R.id.textView);
			        	// getChildAt counts the cells currently attached to the grid, so this
			        	// finds the correct cell when the grid starts at position 0.
			        	final TextView rtv = (TextView) gridView.getChildAt((currQuestion.correctAnswerIndex)).findViewById(R.id.textView);
			        	// Disabling the grid lets only one answer be taken per question.
			        	gridView.setEnabled(false);
			        	
			        	
						if(timer != null) {
							timer.cancel();
							// Elapsed answer time, e.g. 11230 ms left gives timeMS 3770.
							timeMS = (int) (15000 - millisUntilFinish);
						}
						
			        	answerData = String.valueOf(position);
			        	
			            // A correct pick turns only its own cell green; a wrong pick turns its
			            // cell red and also marks the correct cell green.
			            if(currQuestion.correctAnswerIndex == position) {
			            	tv.setTextColor(getResources().getColor(R.color.kickquiz_green));
			            	RelativeLayout rl = (RelativeLayout) tv.getParent();
			            	rl.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_transparent_border_green_fat));
			            	answerCorrectness = 1;
			            	ElrarelAPI.track("view.q" + String.valueOf(currQuestion.qqid) + ".correct");	
			            } else {
			            	tv.setTextColor(getResources().getColor(R.color.wrong_answer));
			            	RelativeLayout rlTV = (RelativeLayout) tv.getParent();
			            	rlTV.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_transparent_border_red_fat));

			            	rtv.setTextColor(getResources().getColor(R.color.kickquiz_green));
			            	RelativeLayout rtvRL = (RelativeLayout) rtv.getParent();
			            	rtvRL.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_transparent_border_green_fat));
			            	answerCorrectness = 0;	
			            	ElrarelAPI.track("view.q" + String.valueOf(currQuestion.qqid) + ".false");
			            }
			            // Wert zwischenspeichern, um später zu versenden
						((ActivityQuestion) getActivity()).saveQuizresultsLocally(((ActivityQuestion) getActivity()).roundNumber, qqid, answerData, answerCorrectness, timeMS, quiz.quizID);	
						// After the answer in round 5 the activity's banner is shown; the
						// full-screen click hides it again.
						if (roundNumber == 5)
							((ActivityQuestion) getActivity()).showBanner();
						fullScreen.setEnabled(true);
		        	}
			    });
				
				// The listener removes itself after the first pass, so the adapter and click
				// handler are created only once; the removal method has a different name from API
				// 16 on.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		        } else {
		        	gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		        }
			}
        });
		
		timer = new Timer();
		myTimerTask = new MyTimerTask();
		// The first tick runs at once, then one every 10 ms until the timer is cancelled.
		timer.schedule(myTimerTask, 0, 10);
	}
	
	/**
	 * Lists one row per Goal, with the home scorer, the score and the away scorer; reused rows
	 * keep their views in a ViewHolder tag.
	 */
	public class ListAdapterHints extends BaseAdapter {
		public ArrayList<Goal> goals = new ArrayList<Goal>();
		private LayoutInflater l_Inflater;

		public ListAdapterHints(Context context, ArrayList<Goal> goals) {
			this.l_Inflater = LayoutInflater.from(context);
			this.goals = goals;
		}

		public int getCount() {
			return this.goals.size();
		}

		public Object getItem(int position) {
			return this.goals.get(position);
		}

		public long getItemId(int position) {
			return position;
		}	

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = l_Inflater.inflate(R.layout.hint_score_adapter, null);
				holder = new ViewHolder();
				
				holder.scorerHome = (TextView) convertView.findViewById(R.id.scorerHome);
				holder.score = (TextView) convertView.findViewById(R.id.score);
				holder.scorerAway = (TextView) convertView.findViewById(R.id.scorerAway);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			final Goal currGoal = goals.get(position);
			
			holder.scorerHome.setText(currGoal.scoreNameHome);
			
			holder.score.setText(currGoal.score);
			
			holder.scorerAway.setText(currGoal.scoreNameAway);
			
			return convertView;
		}
		
		class ViewHolder {
			TextView score, scorerHome, scorerAway;
		}
	}
	
	/**
	 * One grid cell per GameAnswer of the current question; cells are looked up by position, so
	 * getItem is never needed and returns null.
	 */
	public class WhichMatchAnswerAdapter extends BaseAdapter {

		private LayoutInflater l_Inflater;
		private Context mContext;
		
		public WhichMatchAnswerAdapter(Context context) {
			this.mContext = context; 
			this.l_Inflater = LayoutInflater.from(context);
	    }

	    public int getCount() {
	        return currQuestion.gameAnswers.size();
	    }

	    public Object getItem(int position) {
	        return null;
	    }

	    public long getItemId(int position) {
	        return position;
	    }
	    
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ViewHolder holder;
	        if (convertView == null) {
		        convertView = l_Inflater.inflate(R.layout.which_match_answer_adapter, null);
		        holder = new ViewHolder();
		        
		        holder.textView = (TextView) convertView.findViewById(R.id.textView);
		        
		        holder.imageHome = (ImageView) convertView.findViewById(R.id.imageHome);
				// Cells are sized only when first inflated. Recycled views keep that size, which
				// holds because rowHeight is set once before the adapter exists.
				holder.imageHome.getLayoutParams().width = rowHeight;
				holder.imageHome.getLayoutParams().height = rowHeight;
				holder.imageHome.setPadding(-holder.imageHome.getLayoutParams().width, 0, 0, 0);
		        
		        holder.imageAway = (ImageView) convertView.findViewById(R.id.imageAway);
		        holder.imageAway.getLayoutParams().width = rowHeight;
		        holder.imageAway.getLayoutParams().height = rowHeight;
		        holder.imageAway.setPadding(0, 0, -holder.imageAway.getLayoutParams().width, 0);
		       
		        // Each cell is exactly one row high, so the grid shows two rows.
		        convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, rowHeight));
		        convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }
	        
    		GameAnswer currAnswer = currQuestion.gameAnswers.get(position);
        	// The cell text stacks the names as "Home", "-" and "Away" on three lines, and both
        	// logos load through the shared ImageLoader.
        	holder.textView.setText(String.format("%s\n-\n%s", currAnswer.homeTeamName, currAnswer.awayTeamName));
        	imageLoader.displayImage(currAnswer.homeTeamLogo, holder.imageHome);
        	imageLoader.displayImage(currAnswer.awayTeamLogo, holder.imageAway);

        	// Each bind sets the cell's background back to the plain drawable.
        	convertView.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_no_border));
	        	
	        return convertView;
	    }
	    
	    class ViewHolder {
	    	TextView textView;
	    	ImageView imageHome, imageAway;
	    	RelativeLayout rl;
	    }
	}

	/**
	 * Saves the current answer state again, so the stored result always matches what was shown
	 * when the user left the question.
	 */
	public void startNextQuestion() {
		((ActivityQuestion) getActivity()).saveQuizresultsLocally(((ActivityQuestion) getActivity()).roundNumber, qqid, answerData, answerCorrectness, timeMS, this.quiz.quizID);	
		// Round 6 is the last one: the results are sent and no new fragment is opened; a
		// JSONException is only printed.
		if(((ActivityQuestion) getActivity()).roundNumber == 6)
			try {
				((ActivityQuestion) getActivity()).sendQuizResult();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		else {
			((ActivityQuestion) getActivity()).roundNumber++;
			final Quiz quiz = ((ActivityQuestion) getActivity()).quiz;
			final Question currQuestion = quiz.questions.get(((ActivityQuestion) getActivity()).roundNumber);
			
			Fragment f = null;
			// Types 1 and 5 both open FreeTextQuestionFragment; a type outside 1 to 7 leaves f
			// null, and it is passed to SwitchToFragment as is.
			if(currQuestion.type == 1) {
				f = new FreeTextQuestionFragment(); // Freitextfrage
			} else if(currQuestion.type == 2) {
				f = new WhichMatchQuestion();
			} else if(currQuestion.type == 3) {
				f = new WhichSeasonQuestion();
			} else if(currQuestion.type == 4) {
				f = new WhichTeamQuestion();
			} else if(currQuestion.type == 5) {
				f = new FreeTextQuestionFragment();
			} else if(currQuestion.type == 6) {
				f = new WhichPlayerQuestion();
			} else if(currQuestion.type == 7) {
				f = new ImageQuestionFragment();
			}
			((ActivityQuestion) getActivity()).SwitchToFragment(f);
		}
	}
	
	/**
	 * Used at timeout: it stops the timer, locks the grid and highlights the correct cell in
	 * green.
	 */
	public void stopTimer() {
		if(timer != null)
			timer.cancel();
		this.gridView.setEnabled(false);
    	final TextView rtv = (TextView) this.gridView.getChildAt((this.currQuestion.correctAnswerIndex)).findViewById(R.id.textView);
    	rtv.setTextColor(getResources().getColor(R.color.kickquiz_green));
    	RelativeLayout rl = (RelativeLayout) rtv.getParent();
    	rl.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_transparent_border_green_fat));
		// Resets the answer to the no-answer values before saving, so a timeout is recorded as
		// unanswered and wrong with time -1.
		this.answerData = "";
		this.answerCorrectness = 0;
		this.timeMS = -1;
		((ActivityQuestion) getActivity()).saveQuizresultsLocally(((ActivityQuestion) getActivity()).roundNumber, qqid, answerData, answerCorrectness, timeMS, this.quiz.quizID);	
		this.fullScreen.setEnabled(true);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The countdown stops with the screen, so its timeout never runs without an activity.
		if(timer != null)
			timer.cancel();
	}
}

/*
 * Runs one "which player" question round: a question text, a list of hints, a grid of answer
 * choices, a row of seven round indicators and a 15-second progress bar. onCreateView binds the
 * views and calls fillView, which reads quiz, roundNumber and quizResult from the hosting
 * ActivityQuestion (every cast assumes that host), builds the answer grid once its height is known
 * and starts a 10 ms timer. The round ends either by a grid tap or by the countdown reaching zero
 * (stopTimer). Both paths set answerData, answerCorrectness and timeMS, save them through
 * saveQuizresultsLocally and enable the full-screen tap. That tap calls startNextQuestion, which
 * saves again and then either sends the results or swaps in the fragment for the next question
 * type.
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

import io.elrarel.androidsdk.api.ElrarelAPI;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.adapter.MyGridView;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.object.Question;
import opg360.de.kickquiz.object.Quiz;

import org.json.JSONException;

public class WhichPlayerQuestion extends android.app.Fragment {

	TextView question;
	RelativeLayout progressBar, ri0, ri1, ri2, ri3, ri4, ri5, ri6, progressIndicator;
	RelativeLayout indicators[];
	MyGridView gridView;
	ListView listHints;
	TextView tv0, tv1, tv2, tv3, tv4, tv5, tv6;
	TextView tvIndicators[];
	Question currQuestion;
	LinearLayout fullScreen;
	
	WhichPlayerAnswerAdapter whichPlayerAnswerAdapter;
	
    int screenWidth = 0;
    /**
     * Remaining countdown time out of 15000 ms, lowered by 10 per tick; 15000 minus this value
     * gives the elapsed time stored in timeMS.
     */
    long millisUntilFinish = 15000L;
    final Handler handler = new Handler();
    Timer timer;
    MyTimerTask myTimerTask;
    Context context;
    /**
     * Set in the grid's layout listener to half the usable grid height before the adapter is
     * created, so two rows of answers fill the grid.
     */
    int rowHeight;
    String rightAnswer = "";
    Dialog dialog;
    Quiz quiz = null;
    int qqid = 0;
    /**
     * Default answer state: empty data, 0 correctness and timeMS -1; stopTimer resets to these
     * same values when time runs out.
     */
    String answerData = "";
    int answerCorrectness = 0;
    int timeMS = -1;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Full screen width in pixels, used as the width the progress indicator reaches at 100 %.
        screenWidth = size.x;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
    	View view = inflater.inflate(R.layout.which_player_season_question, container, false);
    	context = getActivity();
		
    	fullScreen = (LinearLayout) view.findViewById(R.id.fullScreen);
    	fullScreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ActivityQuestion) getActivity()).hideBanner();
				startNextQuestion();
			}
		});
		
		// Stays disabled until an answer is given or time runs out, so tapping the screen cannot
		// skip an unanswered question.
		fullScreen.setEnabled(false);
		
		// Views definieren
		question = (TextView) view.findViewById(R.id.question);
		listHints = (ListView) view.findViewById(R.id.listHints);
		progressBar = (RelativeLayout) view.findViewById(R.id.progressBar);
		progressIndicator = (RelativeLayout) view.findViewById(R.id.progressIndicator);
		gridView = (MyGridView) view.findViewById(R.id.gridView);
		
		// Rundenanzeige
		ri0 = (RelativeLayout) view.findViewById(R.id.roundIndicator0);
		ri1 = (RelativeLayout) view.findViewById(R.id.roundIndicator1);
		ri2 = (RelativeLayout) view.findViewById(R.id.roundIndicator2);
		ri3 = (RelativeLayout) view.findViewById(R.id.roundIndicator3);
		ri4 = (RelativeLayout) view.findViewById(R.id.roundIndicator4);
		ri5 = (RelativeLayout) view.findViewById(R.id.roundIndicator5);
		ri6 = (RelativeLayout) view.findViewById(R.id.roundIndicator6);

		tv0 = (TextView) view.findViewById(R.id.indicatorTv0);
		tv1 = (TextView) view.findViewById(R.id.indicatorTv1);
		tv2 = (TextView) view.findViewById(R.id.indicatorTv2);
		tv3 = (TextView) view.findViewById(R.id.indicatorTv3);
		tv4 = (TextView) view.findViewById(R.id.indicatorTv4);
		tv5 = (TextView) view.findViewById(R.id.indicatorTv5);
		tv6 = (TextView) view.findViewById(R.id.indicatorTv6);
		
		// Index i of both arrays belongs to round i, covering rounds 0 to 6.
		indicators = new RelativeLayout[] {ri0, ri1, ri2, ri3, ri4, ri5, ri6};
		tvIndicators = new TextView[] {tv0, tv1, tv2, tv3, tv4, tv5, tv6};
		
		final ImageView giveUp = (ImageView) view.findViewById(R.id.giveUp);
		giveUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage("Möchtest du dieses Match wirklich aufgeben?")
				       .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   ElrarelAPI.track("view.cancel");
				        	  cancelQuiz();
				           }
				       })
				       .setNegativeButton("Nein", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				               // Dialog schließen
				           }
				       });
				
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
		
		fillView();
		
    	return view;
    }
    
	/**
	 * Shows a progress dialog, sends a GET to the cancel URL with the quiz id and bearer token in
	 * the background and ignores the response. Afterwards it stops the countdown, records elapsed
	 * time and finishes the activity.
	 */
	public void cancelQuiz() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				dialog = ProgressDialog.show(context, null, "Aufgeben...", true);
			}
			
			@Override
			protected void onPostExecute(String result) {
				
				dialog.dismiss();
				if(timer != null) {
					timer.cancel();
					// Example: with 9000 ms left, timeMS becomes 15000 - 9000 = 6000.
					timeMS = (int) (15000L-millisUntilFinish);
				}
				
				getActivity().finish();
			}

			@Override
			protected String doInBackground(Void... arg0) {
				
				JSONParser jsonParser = new JSONParser();
				
				jsonParser.makeHttpRequestWithBearer(String.format("%s/%d", Common.url_cancel_quiz, ((ActivityQuestion) getActivity()).quiz.quizID), "GET", null, Common.accessToken);
				
				return null;
			}
		}.execute();
		
    }
	
	public void fillView() {
		quiz = ((ActivityQuestion) getActivity()).quiz;
		final int roundNumber = ((ActivityQuestion) getActivity()).roundNumber;
		
		for(int i = 0; i < indicators.length; i++) {
			
			// Points are written only for rounds that already have a result; with three results,
			// indices 0 to 2 get text.
			if(((ActivityQuestion) getActivity()).quizResult.size() >= i+1)
				tvIndicators[i].setText(String.valueOf(((ActivityQuestion) getActivity()).quizResult.get(i).points));
			
			RelativeLayout tv = indicators[i];
			
			// Rounds after the current one are dark and translucent; the current and earlier
			// rounds are green with alpha i/6, so round 0 gets 0, round 3 gets 0.5 and round 6
			// gets 1.0.
			if(i>roundNumber) {
				tv.setBackgroundColor(getResources().getColor(R.color.black));
				tv.setAlpha(0.32f);
			}
			else {
				float alpha = (float) i / 6;
				tv.setBackgroundColor(getResources().getColor(R.color.kickquiz_green));
				tv.setAlpha(alpha);
			}
		}
		
		currQuestion = quiz.questions.get(roundNumber);
		rightAnswer = currQuestion.gameAnswersWhichPlayer_Season.get(currQuestion.correctAnswerIndex);
		qqid = currQuestion.qqid;
		
		question.setText(currQuestion.question);
		
		listHints.setAdapter(new ListAdapterHints(context, currQuestion.gameAnswersWhichPlayerHints));
		
		// The grid has no height before its first layout, so row height and adapter are set up in
		// this listener. Example: height 610 and spacing 10 give rowHeight 300.
		gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = (gridView.getHeight() - gridView.getVerticalSpacing());
                rowHeight = height / 2;
                
                whichPlayerAnswerAdapter = new WhichPlayerAnswerAdapter(context);
                gridView.setAdapter(whichPlayerAnswerAdapter);
                
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						
						TextView tv = (TextView) view.findViewById(R.id.textView);
						// Looks up the correct answer's cell by child index, which relies on every
						// answer being shown as a child of the grid.
						TextView rtv = (TextView) gridView.getChildAt(currQuestion.correctAnswerIndex).findViewById(R.id.textView);
			    		// Disabling the grid keeps a second tap from changing the recorded answer.
			    		gridView.setEnabled(false);
			    		
			    		if(timer != null) {
							timer.cancel();
							timeMS = (int) (15000L-millisUntilFinish);
						}
						// The chosen position is stored as text, e.g. "2".
						answerData = String.valueOf(position);
						
						// A right answer gets a green border; a wrong one gets a red border and
						// the correct cell is marked green as well.
						if(currQuestion.correctAnswerIndex == position) {
							tv.setTextColor(getResources().getColor(R.color.kickquiz_green));
							RelativeLayout rl = (RelativeLayout) tv.getParent();
							rl.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_transparent_border_green_fat));
							
							answerCorrectness = 1;
							ElrarelAPI.track("view.q" + String.valueOf(currQuestion.qqid) + ".correct");
						}
						else {
							tv.setTextColor(getResources().getColor(R.color.wrong_answer));
							RelativeLayout rlTV = (RelativeLayout) tv.getParent();
							rlTV.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_transparent_border_red_fat));
							
							rtv.setTextColor(getResources().getColor(R.color.kickquiz_green));
							RelativeLayout rtvRL = (RelativeLayout) rtv.getParent();
							rtvRL.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_transparent_border_green_fat));
							
					    	answerCorrectness = 0;
					    	ElrarelAPI.track("view.q" + String.valueOf(currQuestion.qqid) + ".false");
						}
						
						((ActivityQuestion) getActivity()).saveQuizresultsLocally(((ActivityQuestion) getActivity()).roundNumber, qqid, answerData, answerCorrectness, timeMS, quiz.quizID);
				    	
				    	// Round 5 shows the banner here; the full-screen tap hides it again before
				    	// moving on.
				    	if(roundNumber == 5) {
				    		((ActivityQuestion) getActivity()).showBanner();
				    	}
				    	
				    	fullScreen.setEnabled(true);
					}
                	
                });

                // Removing the listener after the first run keeps later layouts from recreating
                // the adapter; the method name differs before API level 16.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                else {
                    gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

		timer = new Timer();
		myTimerTask = new MyTimerTask();
		
		// Starts immediately and ticks every 10 ms, so 1500 ticks bring the countdown from 15000
		// to 0.
		timer.schedule(myTimerTask, 0L, 10);
		
	}
	
	/**
	 * Saves the current round again, then treats round 6 as the last: it sends the results.
	 * Otherwise it advances roundNumber and picks the fragment by the next question's type: 1 and
	 * 5 free text, 2 match, 3 season, 4 team, 6 this class, 7 image. Any other type passes null to
	 * SwitchToFragment.
	 */
	public void startNextQuestion() {
		
		((ActivityQuestion) getActivity()).saveQuizresultsLocally(((ActivityQuestion) getActivity()).roundNumber, qqid, answerData, answerCorrectness, timeMS, quiz.quizID);
		
		if(((ActivityQuestion) getActivity()).roundNumber == 6) {
			try {
				((ActivityQuestion) getActivity()).sendQuizResult();
			} catch (JSONException e) {
				// A JSON failure is only printed; nothing else happens on this path.
				e.printStackTrace();
			}
		}
		else {
		((ActivityQuestion) getActivity()).roundNumber++;
		Quiz quiz = ((ActivityQuestion) getActivity()).quiz;
		Question currQuestion = quiz.questions.get(((ActivityQuestion) getActivity()).roundNumber);
		
		Fragment f = null;
		
		int nextQuestionType = currQuestion.type;
				
		if(nextQuestionType == 1) {
			f = new FreeTextQuestionFragment();
		}
		else if(nextQuestionType == 2) {
			f = new WhichMatchQuestion();
		}
		else if(nextQuestionType == 3) {
			f = new WhichSeasonQuestion();
		}
		else if(nextQuestionType == 4) {
			f = new WhichTeamQuestion();
		}
		else if(nextQuestionType == 5) {
			f = new FreeTextQuestionFragment();
		}
		else if(nextQuestionType == 6) {
			f = new WhichPlayerQuestion();
		}
		else if(nextQuestionType == 7) {
			f = new ImageQuestionFragment();
		}
		
		((ActivityQuestion) getActivity()).SwitchToFragment(f);
		}
	}
    
	/**
	 * Timeout path: stops the countdown, locks the grid, marks the correct answer green, resets
	 * the answer state to "no answer" and saves it, then enables the full-screen tap to continue.
	 */
	public void stopTimer() {
		if(timer != null) {
			timer.cancel();
		}
		
		gridView.setEnabled(false);
		
		TextView rtv = (TextView) gridView.getChildAt(currQuestion.correctAnswerIndex).findViewById(R.id.textView);
		rtv.setTextColor(getResources().getColor(R.color.kickquiz_green));
		RelativeLayout rl = (RelativeLayout) rtv.getParent();
		rl.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_transparent_border_green_fat));
		
		answerData = "";
    	answerCorrectness = 0;
    	timeMS = -1;
		
		((ActivityQuestion) getActivity()).saveQuizresultsLocally(((ActivityQuestion) getActivity()).roundNumber, qqid, answerData, answerCorrectness, timeMS, quiz.quizID);
		fullScreen.setEnabled(true);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The countdown stops with the screen, so its timeout never runs without an activity.
		if(timer != null) {
			timer.cancel();
		}
	}
	
	/**
	 * Supplies one grid cell per answer choice; getItem returns null, so the click handler works
	 * with positions only.
	 */
	public class WhichPlayerAnswerAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater l_Inflater;
		
		public WhichPlayerAnswerAdapter(Context c) {
			mContext = c;
			l_Inflater = LayoutInflater.from(c);
		}

		@Override
		public int getCount() {
			return currQuestion.gameAnswersWhichPlayer_Season.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
	        if (convertView == null) {
	            convertView = l_Inflater.inflate(R.layout.free_text_answer_adapter, null);
	            
	            holder = new ViewHolder();
	            
	            holder.textView = (TextView) convertView.findViewById(R.id.textView);
	            
	            // The row height is applied only when a cell is first inflated; recycled cells
	            // keep the height they were given.
	            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, rowHeight));
	            convertView.setTag(holder);
	            
	        } else {
	            
	        	 holder = (ViewHolder) convertView.getTag();
	        }
	        
			String currAnswer = currQuestion.gameAnswersWhichPlayer_Season.get(position);
	        holder.textView.setText(currAnswer);
	        
	        // Every bind resets the cell to the plain background, clearing any green or red border
	        // a recycled view might carry.
	        convertView.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_no_border));
	        
			return convertView;
		}
		
		class ViewHolder {
			TextView textView;
			RelativeLayout rl; 
		}
	}
    
    /**
     * Runs on the Timer's own thread and posts each tick to handler, so the countdown and view
     * changes run on the handler's thread.
     */
    class MyTimerTask extends TimerTask{
 
        @Override
        public void run() {
 
            handler.post(new Runnable() {
                public void run() {
                	millisUntilFinish -= 10;
            		 
                	// Timer Finish
                	if (millisUntilFinish <= 0) {
                		((ActivityQuestion) getActivity()).saveQuizresultsLocally(((ActivityQuestion) getActivity()).roundNumber, qqid, answerData, answerCorrectness, timeMS, quiz.quizID);
                		
                		stopTimer();
                	}
            		 
                	// Elapsed fraction of 15 s. Example: 6000 ms left gives (15000 - 6000) / 15000
                	// = 0.6, so the bar is 0.6 times the screen width.
                	double progress = (15000L - millisUntilFinish) / 15000D;
                	progressIndicator.getLayoutParams().width = (int) (screenWidth * progress);
                	progressIndicator.requestLayout();
                }
            });
        }
    }
    
	/**
	 * Fills the hints list, one row per string, from the list handed in by fillView.
	 */
	public class ListAdapterHints extends BaseAdapter{

		private LayoutInflater l_Inflater;
		public ArrayList<String> hints = new ArrayList<String>();
		
		public ListAdapterHints(Context context, ArrayList<String> hints) {
			l_Inflater = LayoutInflater.from(context);
			// Replaces the empty default list with the caller's list, so getCount and getView read
			// that list directly.
			this.hints = hints;
		}
		
		@Override
		public int getCount() {
			return hints.size();
		}

		@Override
		public Object getItem(int pos) {
			return hints.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
	        // Inflates a row and caches its TextView only when no view is passed in for recycling;
	        // recycled rows reuse the holder stored in their tag.
	        if (convertView == null) {
	            convertView = l_Inflater.inflate(R.layout.hint_adapter, null);
	            holder = new ViewHolder();
	            
	            holder.hint = (TextView) convertView.findViewById(R.id.hint);
	            
	            convertView.setTag(holder);
	        } else {
	             holder = (ViewHolder) convertView.getTag();
	        }
	        
			String currHint = hints.get(pos);
	        holder.hint.setText(currHint);
	        
			return convertView;
		}
		
		class ViewHolder {
			TextView hint;
		}
	}
}

/*
 * Runs one image round of a quiz. It downloads a picture off the UI thread and shows it blurred.
 * It then fills in the question text and answer grid and starts a 15 second countdown that
 * sharpens the picture and widens a progress bar every 10 ms. The host ActivityQuestion supplies
 * the quiz, the round number and the results so far, and it receives each saved result. Tapping an
 * answer or letting the countdown reach zero stops the timer, marks the right answer, saves the
 * result and enables a full-screen tap that moves on. fillView must run first, since the
 * download's completion calls fillView2 and starts the timer, so currQuestion and myBitmap are set
 * before any tick.
 */
package opg360.de.kickquiz.activities.questions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.majestylabs.helpers.ImageBlurrer;

import io.elrarel.androidsdk.api.ElrarelAPI;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.adapter.MyGridView;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.object.GameAnswerFreeText;
import opg360.de.kickquiz.object.Question;
import opg360.de.kickquiz.object.Quiz;

import org.json.JSONException;

public class ImageQuestionFragment extends Fragment {

	Timer timer;
	MyTimerTask myTimerTask;
	
	/**
	 * Screen width in pixels, read in onCreate; the progress indicator's width is this times the
	 * elapsed fraction of the 15 seconds.
	 */
	int screenWidth = 0;
	
	/**
	 * Milliseconds left in the countdown, lowered by 10 on each tick; the answer time is 15000
	 * minus this, e.g. 4200 left gives timeMS 10800.
	 */
	long millisUntilFinish = 15000;
	final Handler handler = new Handler();
	
	RelativeLayout progressBar;
	RelativeLayout progressIndicator;
	
	ImageView image;
	MyGridView gridView;
	TextView question;
	
	TextView tv0;
	TextView tv1;
	TextView tv2;
	TextView tv3;
	TextView tv4;
	TextView tv5;
	TextView tv6;
	
	RelativeLayout rlImage;
	
	RelativeLayout ri0;
	RelativeLayout ri1;
	RelativeLayout ri2;
	RelativeLayout ri3;
	RelativeLayout ri4;
	RelativeLayout ri5;
	RelativeLayout ri6;
	
	/**
	 * Set to 1 for a right tap and 0 for a wrong tap or a timeout, and saved with the round's
	 * result.
	 */
	int answerCorrectness;
	
	String rightAnswer = "";
	
	/*FreeTextAnswerAdapter*/
	FreeTextAnswerAdapter freeTextAnswerAdapter;
	
	/**
	 * Half the grid's usable height, computed in the grid's layout listener before the adapter
	 * exists, so every cell the adapter inflates gets this height.
	 */
	int rowHeight;
	
	Bitmap myBitmap;
	Context context;
	LinearLayout fullScreen;
	
	Question currQuestion;
	
	/**
	 * Index i holds round i's indicator, 0 to 6, matching the roundNumber values used below.
	 */
	RelativeLayout[] indicators;
	TextView[] tvIndicators;
	
	Dialog dialog;
	
	Quiz quiz = null;
	
	/**
	 * Blur state for blurImage: the first tick draws at the starting radius 15, and later ticks
	 * lower currBlur one step at a time.
	 */
	boolean firstBlur = true;
	float currBlur = 15f;

	int qqid = 0;
	/**
	 * Position of the tapped answer as text, or empty when the countdown ran out.
	 */
	String answerData = "";
	
	/**
	 * Stays -1 when no answer time is known, e.g. on timeout.
	 */
	int timeMS = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    Display display = getActivity().getWindowManager().getDefaultDisplay(); 
	    Point size = new Point(); 
	    display.getSize(size); 
	    // Read once per fragment, before the view exists, so the tick handler can size the
	    // progress bar without querying the display.
	    screenWidth = size.x; 
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.image_question_fragment, container, false);
		
		// Kept for the progress dialog in cancelQuiz and for the grid adapter, which run after
		// this method returns.
		this.context = getActivity();
		
		fullScreen = (LinearLayout) view.findViewById(R.id.fullScreen);
		fullScreen.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				((ActivityQuestion)getActivity()).hideBanner();
				startNextQuestion();			
			}
		});
		
		// Stays disabled until the round is settled by a tap or a timeout, so the player cannot
		// skip ahead mid-question.
		fullScreen.setEnabled(false);
		
		question = (TextView) view.findViewById(R.id.question);
		
		rlImage = (RelativeLayout) view.findViewById(R.id.rlImage);
		image = (ImageView) view.findViewById(R.id.image);
		gridView = (MyGridView) view.findViewById(R.id.gridView);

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
		
		// Grouping the views lets fillView colour and label each round by its index in one loop.
		indicators = new RelativeLayout[]
				  {
				    ri0, ri1, ri2, ri3, ri4, ri5, ri6
				  };
		
		tvIndicators = new TextView[]
				  {
				    tv0, tv1, tv2, tv3, tv4, tv5, tv6
				  };
		
		progressBar = (RelativeLayout) view.findViewById(R.id.progressBar);
		progressIndicator = (RelativeLayout) view.findViewById(R.id.progressIndicator);
		
		ImageView giveUp = (ImageView)view.findViewById(R.id.giveUp);
		giveUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage("Möchtest du dieses Match wirklich aufgeben?")
						.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
						    @Override
						    public void onClick(DialogInterface dialog, int id) {
						      ElrarelAPI.track("view.cancel");
						      // The tracking call happens before the cancel request starts, so it
						      // is sent even if the request fails.
						      cancelQuiz();
						    }
						  })
						.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
						    @Override
						    public void onClick(DialogInterface dialog, int id) {
						      // User cancelled the dialog
							     
						    }
						  });
	
				// Create the AlertDialog object and show it
				AlertDialog alert = builder.create();
				
				alert.show();
				
			}
		});
		
		// fillView only starts the download here, so the exception is printed and the view is
		// still returned.
		try {
			fillView();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return view;
	}

	
	/**
	 * Sends a GET to the cancel address plus the quiz id with the bearer token on a background
	 * thread, with a blocking progress dialog meanwhile. After that it stops the countdown and
	 * finishes the host activity; the server's reply is not read.
	 */
	public void cancelQuiz()
	{
		new AsyncTask<Void,Void,String>()
		{
	 		
			@Override
	        protected void onPreExecute() 
	        {
	            dialog = ProgressDialog.show(context, null, "Aufgeben...", true);
	        }

			@Override
			protected void onPostExecute(String result) 
			{
				dialog.dismiss();
				
				if (timer != null)
				{
					timer.cancel();
					timeMS = (int)(15000-millisUntilFinish);
				}

				getActivity().finish();
			}

			@Override
	 		protected String doInBackground(Void... params) { 			
				JSONParser jsonParser = new JSONParser();
				jsonParser.makeHttpRequestWithBearer(
						String.format("%s/%d",Common.url_cancel_quiz, ((ActivityQuestion)getActivity()).quiz.quizID), "GET", null, Common.accessToken);
	            return null;
	 		}

	 	 }.execute();
	 	
	}	
	
	
	public void fillView() throws IOException
	{
		quiz = ((ActivityQuestion)getActivity()).quiz;
		
		int roundNumber = ((ActivityQuestion)getActivity()).roundNumber;
		
		// Rounds already played show their points when quizResult has an entry at i. Rounds after
		// the current one are black at alpha 0.32, and the current and earlier ones are green with
		// alpha i/6, e.g. round 3 gives 0.5 and round 0 gives 0.
		for(int i = 0; i < indicators.length; i++)
		{
			if (((ActivityQuestion)getActivity()).quizResult.size() >= i+1)
				tvIndicators[i].setText(String.valueOf(((ActivityQuestion)getActivity()).quizResult.get(i).points));
			
			RelativeLayout tv = indicators[i];
			if (i > roundNumber)
			{
				tv.setBackgroundColor(getResources().getColor(R.color.black)); 
				tv.setAlpha(0.32f);
			}
			else
			{
				float alpha = ((float)i)/6.0f;
				tv.setBackgroundColor(getResources().getColor(R.color.kickquiz_green)); 
				tv.setAlpha(alpha);
			}
		}
		
		currQuestion = quiz.questions.get(roundNumber);
		
		// After the first layout, the width is set from the measured height at a 1920:1120 ratio,
		// e.g. height 560 gives width 960. The listener then removes itself, using the method name
		// that suits the running API level.
		image.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				
				int height = image.getHeight();
				double aspectRatio = 1920f/1120f;
				double width = height * aspectRatio;
				
				image.getLayoutParams().width = (int) Math.floor(width);
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {   
					image.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					image.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			    }
				
			}
      
		});
		
		getBitmapFromURL(currQuestion.imageURL);
	}
	
	
	/**
	 * Called only from the download's completion, after the blurred picture is set; it fills the
	 * text and wires the grid for this round.
	 */
	public void fillView2()
	{
		final int roundNumber = ((ActivityQuestion)getActivity()).roundNumber;
		
		// The right answer's name comes from the free-text answer at correctAnswerIndex.
		rightAnswer = currQuestion.gameAnswersFreeText.get(currQuestion.correctAnswerIndex).teamName;

		qqid = currQuestion.qqid;
		
		question.setText(currQuestion.question);
		
		
		
		gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
			
				// The grid shows two rows, so one spacing is taken off before halving.
				int height = gridView.getHeight() - gridView.getVerticalSpacing(); 
				rowHeight = height / 2; // minus spacing
				
				freeTextAnswerAdapter = new FreeTextAnswerAdapter(context);
				gridView.setAdapter(freeTextAnswerAdapter);
				
				//Click-Event to select an answer
				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
				{
					@Override
					public void onItemClick(AdapterView<?> parent, final View view, int position, long id) 
					{
						TextView tv = (TextView) view.findViewById(R.id.textView);	
				    	TextView rtv = (TextView) gridView.getChildAt(currQuestion.correctAnswerIndex).findViewById(R.id.textView);
				    	
						// Disabling the grid lets only the first tap count.
						gridView.setEnabled(false);
	
						if (timer != null)
						{
							timer.cancel();
							
							// Elapsed time is taken when the timer stops, e.g. 9000 ms left
							// records 6000.
							timeMS = (int)(15000-millisUntilFinish);
						}

						answerData = String.valueOf(position);
						
						// A right tap turns only that cell green; a wrong tap turns it red and
						// also turns the correct cell green.
						if (currQuestion.correctAnswerIndex == position)
						{
							tv.setTextColor(getResources().getColor(R.color.kickquiz_green));
							RelativeLayout rl = (RelativeLayout) tv.getParent();
							rl.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_transparent_border_green_fat));
							answerCorrectness = 1;
							ElrarelAPI.track("view.q"+String.valueOf(currQuestion.qqid)+".correct");
						}
						else
						{
							tv.setTextColor(getResources().getColor(R.color.wrong_answer));
							RelativeLayout rlTV = (RelativeLayout) tv.getParent();
							rlTV.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_transparent_border_red_fat));
							
							rtv.setTextColor(getResources().getColor(R.color.kickquiz_green));
							RelativeLayout rtvRL = (RelativeLayout) rtv.getParent();
							rtvRL.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_transparent_border_green_fat));
							answerCorrectness = 0;
							
							ElrarelAPI.track("view.q"+String.valueOf(currQuestion.qqid)+".false");
						}

						((ActivityQuestion)getActivity()).saveQuizresultsLocally(((ActivityQuestion)getActivity()).roundNumber,  qqid,  answerData, answerCorrectness, timeMS, quiz.quizID);

						// Blur radius 0 reveals the sharp picture once the player has answered.
						Bitmap bitm = ImageBlurrer.blurImage(getActivity(), myBitmap, 0f, 1f);				
						image.setImageBitmap(bitm);

						// roundNumber was captured when this round was filled, so the banner
						// appears on round 5's answer; the full-screen tap hides it again.
						if (roundNumber == 5)
							((ActivityQuestion)getActivity()).showBanner();
						
						fullScreen.setEnabled(true);
					}
				});
				 
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {   
					gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			    }
			}
      
		});
		
		
	}
	
	
	/**
	 * The background step decodes into the myBitmap field and returns null, so the completion
	 * reads the field rather than its parameter. If the download throws, myBitmap keeps whatever
	 * it held before.
	 */
	public void getBitmapFromURL(final String src) {
		 
        new AsyncTask<Void,Void,Bitmap>()
		{
			
			@Override
	        protected void onPreExecute() {
	         
	        }


			@Override
			protected void onPostExecute(Bitmap bitmap) 
			{
				// The question text, answers and timer only start once the image has loaded and
				// been shown at blur 15, and not at all if the screen was left meanwhile.
				if (getActivity() == null)
					return;
				Bitmap bitm = ImageBlurrer.blurImage(getActivity(), myBitmap, 15f, 1f);
				image.setImageBitmap(bitm);
				
				fillView2();
				
				rlImage.setVisibility(View.VISIBLE);
				
				// Ticks start at once and repeat every 10 ms on the timer's thread; each tick
				// posts its work to the handler.
				timer = new Timer();
				myTimerTask = new MyTimerTask();
		    	timer.schedule(myTimerTask, 0, 10);			
			}

			@Override
	 		protected Bitmap doInBackground(Void... params) { 			
	 			try {
	                URL url = new URL(src);
	                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	                connection.setDoInput(true);
	                connection.connect();
	                InputStream input = connection.getInputStream();
	                myBitmap = BitmapFactory.decodeStream(input);
	           
	            } catch (IOException e) {
	                // Log exception
	        		e.printStackTrace();
	            }
	            return null;

	 		}

	 	 }.execute();
        
    }
	
	
	/**
	 * The round's result is saved again before moving on. After round 6 the results are sent.
	 * Otherwise the round number is raised and the next fragment is chosen by question type: 1 and
	 * 5 give free text, 7 gives another image round, and any other value passes null.
	 */
	public void startNextQuestion()
	{

		((ActivityQuestion)getActivity()).saveQuizresultsLocally(((ActivityQuestion)getActivity()).roundNumber,  qqid,  answerData, answerCorrectness, timeMS, quiz.quizID);
		
		if (((ActivityQuestion)getActivity()).roundNumber == 6)
		{
			try {
				((ActivityQuestion)getActivity()).sendQuizResult();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else
		{
			((ActivityQuestion)getActivity()).roundNumber++;
			
			Quiz quiz = ((ActivityQuestion)getActivity()).quiz;
			Question currQuestion = quiz.questions.get(((ActivityQuestion)getActivity()).roundNumber);

			int nextQuestionType = currQuestion.type;
			
			Fragment f = null;
			if (nextQuestionType == 1)
				f = new FreeTextQuestionFragment();
			else if (nextQuestionType == 2)
				f = new WhichMatchQuestion();
			else if (nextQuestionType == 3)
				f = new WhichSeasonQuestion();
			else if (nextQuestionType == 4)
				f = new WhichTeamQuestion();
			else if (nextQuestionType == 5)
				f = new FreeTextQuestionFragment();
			else if (nextQuestionType == 6)
				f = new WhichPlayerQuestion();
			else if (nextQuestionType == 7)
				f = new ImageQuestionFragment();
			
			((ActivityQuestion)getActivity()).SwitchToFragment(f);
		}

 	}

	/**
	 * On each later tick the radius drops by one while it exceeds the whole seconds left by at
	 * least one, so it follows the remaining seconds. E.g. at 14980 ms, 14980/1000 is 14 and 15-14
	 * is 1, so the blur goes to 14; it reaches 0 at the end.
	 */
	public void blurImage()
	{	
		if (firstBlur)
		{
	    	Bitmap bitm = ImageBlurrer.blurImage(getActivity(), myBitmap, currBlur, 1f);				
			image.setImageBitmap(bitm);
			
			firstBlur = false;
		}
    	else if (currBlur-(millisUntilFinish/1000) >= 1)
    	{
 		    currBlur -= 1;	
	    	Bitmap bitm = ImageBlurrer.blurImage(getActivity(), myBitmap, currBlur, 1f);			
			image.setImageBitmap(bitm);	
    	}
	}
	
	
	/**
	 * Runs when the countdown ends: it shows the correct cell, resets the answer fields to the
	 * no-answer values (empty, 0, -1), saves them and enables the tap that moves on.
	 */
	public void stopTimer()
	{
		if (timer != null)
			timer.cancel();
		
		gridView.setEnabled(false);
		
    	TextView rtv = (TextView) gridView.getChildAt(currQuestion.correctAnswerIndex).findViewById(R.id.textView);
		rtv.setTextColor(getResources().getColor(R.color.kickquiz_green));
		RelativeLayout rl = (RelativeLayout) rtv.getParent();
		rl.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_transparent_border_green_fat));
		
		answerData = "";
		answerCorrectness = 0;
		timeMS = -1;

		((ActivityQuestion)getActivity()).saveQuizresultsLocally(((ActivityQuestion)getActivity()).roundNumber,  qqid,  answerData, answerCorrectness, timeMS, quiz.quizID);
		
		fullScreen.setEnabled(true);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The countdown stops with the screen, so its timeout never runs without an activity.
		if (timer != null)
			timer.cancel();
	}
	
	
	/**
	 * Ticks run on the timer's thread, so all view work is posted to the handler created with the
	 * fragment.
	 */
	class MyTimerTask extends TimerTask {
  	  @Override
  	  public void run() {
  	 
  	      handler.post(new Runnable() {
  	        public void run() {
  	        	
  	        	millisUntilFinish -= 10;
  	        	blurImage();
  	      
  	    		// A result is saved with the current fields, and then stopTimer saves again after
  	    		// resetting them to the no-answer values.
  	    		if (millisUntilFinish <= 0)
  	    		{
  	    			((ActivityQuestion)getActivity()).saveQuizresultsLocally(((ActivityQuestion)getActivity()).roundNumber,  qqid,  answerData, answerCorrectness, timeMS, quiz.quizID);
  	    			stopTimer();
  	    		}
  	    		

  	    		// Resizing width of indicator
  	    		progressIndicator.getLayoutParams().width = (int) (screenWidth * ((15000.0-millisUntilFinish) / 15000.0));
  	    		// The width set above is applied now, e.g. 6000 ms left on a 1080 px screen gives
  	    		// 1080 × 0.6 = 648 px.
  	    		progressIndicator.requestLayout();
  	    		
  	        }
  	      });
  	  }
  	}
	
	
	/*----------------------*/
	/*GridView FreeTextAnswerAdapter*/
    public class FreeTextAnswerAdapter extends BaseAdapter 
    {
    	 
        private Context mContext;
        private LayoutInflater l_Inflater;
     
        /**
         * Keeps an inflater from the given context to build the answer cells.
         */
        public FreeTextAnswerAdapter(Context c) {
            mContext = c;
            l_Inflater = LayoutInflater.from(c);
        }
     
        @Override
        public int getCount() {
        	// One cell for each free-text answer of the current question.
        	return currQuestion.gameAnswersFreeText.size();
        }
     
        @Override
        public Object getItem(int position) {
            // No item object is returned; the click handler works from the position alone.
            return null;
        }
     
        @Override
        public long getItemId(int position) {
            return position;
        }
     
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
             
            ViewHolder holder;
            if (convertView == null)
            {  
            	// The cell is inflated without a parent, so its layout parameters are set here,
            	// with the row height computed before the adapter was made; recycled cells keep
            	// that height.
            	convertView = l_Inflater.inflate(R.layout.free_text_answer_adapter, null);
                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.textView);
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, rowHeight));
                convertView.setTag(holder);
            } 
            else 
            {
                holder = (ViewHolder) convertView.getTag();
            }
     
            GameAnswerFreeText currAnswer = currQuestion.gameAnswersFreeText.get(position);
            holder.textView.setText(currAnswer.teamName);
            // Each bind resets the cell to the no-border background, so a recycled view does not
            // keep a green or red border.
            convertView.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_no_border));
             
            return convertView;
        }
         
        class ViewHolder {
            RelativeLayout rl;
            TextView textView;
        }
    }
	
}

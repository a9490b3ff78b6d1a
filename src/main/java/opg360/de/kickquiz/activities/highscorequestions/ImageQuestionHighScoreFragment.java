/*
 * Shows one timed picture question in a high-score race. The picture is downloaded in the
 * background and shown blurred, and the player picks one of the answer cells in a two-row grid.
 * Once the picture arrives, a 10 ms timer drives a 15-second countdown that lowers the blur step
 * by step and widens a progress bar across the screen. A tap or the end of the countdown sends the
 * answer to the server through checkAnswer, and the reply decides whether the right-answer or
 * wrong-answer screen opens. The tap handler, the tick task and the result handler share the
 * timer, the countdown fields and the grid's enabled flag.
 */
package opg360.de.kickquiz.activities.highscorequestions;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.majestylabs.helpers.ImageBlurrer;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.activities.HighscoreRightAnswer;
import opg360.de.kickquiz.activities.HighscoreWrongAnswer;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.adapter.MyGridView;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.object.GameAnswerFreeText;
import opg360.de.kickquiz.object.Question;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageQuestionHighScoreFragment extends Fragment {
    /**
     * Created only after the picture has loaded, and cancelled on a tap, on timeout and when the
     * view is destroyed. It stays null if the download never finishes.
     */
    Timer timer;
    MyTimerTask myTimerTask;
    Context context;
    RelativeLayout progressBar;
    RelativeLayout progressIndicator;
    MyGridView gridView;
    TextView question;
    /**
     * Written from the server reply in checkAnswer's background step and read afterwards in its
     * onPostExecute.
     */
    boolean right;
    // Set once the server's reply held both fields; otherwise the answer could not be checked
    boolean answerChecked;
    FreeTextAnswerAdapter freeTextAnswerAdapter;
    /**
     * Grid position of the correct answer as reported by the server, used to draw the green
     * border.
     */
    int correctAnswerIndex;
    /**
     * Cell height in pixels, computed in the grid's first layout pass before the adapter exists.
     */
    int rowHeight;

    int screenWidth = 0;

    RelativeLayout rlImage;
    ImageView image;
    Bitmap myBitmap;
    /**
     * Remaining time in milliseconds out of 15000. Each timer tick takes 10 off, so a full
     * countdown is 1500 ticks.
     */
    long millisUntilFinish = 15000;
    /**
     * Bound to the looper of the thread that constructs the fragment, so timer ticks posted here
     * run there rather than on the Timer's own thread.
     */
    final Handler handler = new Handler();
    Question questionObj = null;
    /**
     * The first tick only applies the starting blur; later ticks may reduce it.
     */
    boolean firstBlur = true;
    float currBlur = 15f;
    /**
     * Position of the chosen cell as text, or empty when the countdown ran out.
     */
    String answerData = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Full screen width in pixels, which is the width the progress bar reaches when time is
        // up.
        screenWidth = size.x;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_highscore_question_fragment, container, false);
        context = getActivity();

        question = (TextView)view.findViewById(R.id.question);
        rlImage = (RelativeLayout)view.findViewById(R.id.rlImage);
        image = (ImageView)view.findViewById(R.id.image);
        gridView = (MyGridView)view.findViewById(R.id.gridView);
        progressBar = (RelativeLayout)view.findViewById(R.id.progressBar);
        progressIndicator = (RelativeLayout)view.findViewById(R.id.progressIndicator);
        // A failure here is only logged, and the inflated view is still returned.
        try {
            fillView();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return view;
    }

    public void fillView() throws IOException {
        // The host must be a HighScoreQuestionActivity; its question supplies the text, the
        // picture address and the answers.
        questionObj = ((HighScoreQuestionActivity)getActivity()).question;
        question.setText(questionObj.question);

        ImageLoader.getInstance();

        gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Two rows share the grid height minus one vertical gap, so a 410 px grid with 10
                // px spacing gives rows of 200 px.
                int measuredHeight = gridView.getHeight() - gridView.getVerticalSpacing();
                rowHeight = measuredHeight / 2;
                // The adapter is created only here, so getView already has rowHeight when
                // it sizes the cells.
                freeTextAnswerAdapter = new FreeTextAnswerAdapter(context);
                gridView.setAdapter(freeTextAnswerAdapter);
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Disabling the grid blocks a second tap and also tells the timer tick
                        // that an answer is already under way.
                        gridView.setEnabled(false);
                        if (timer != null)
                        {
                            timer.cancel();
                        }
                        // The tapped position is sent as the answer and later used to find the
                        // cell to mark red.
                        answerData = String.valueOf(position);

                        // The picture is redrawn with a blur value of 0 as soon as the player
                        // answers.
                        Bitmap bitm = ImageBlurrer.blurImage(getActivity(), myBitmap, 0, 1);
                        image.setImageBitmap(bitm);

                        checkAnswer(answerData);
                    }
                });

                // Removing the listener makes this setup run once; below API 16 the older removal
                // call is used, because the newer name does not exist there.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }else{
                    gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        image.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // keep the image at a 12:7 width/height ratio
                int measuredHeight = image.getHeight();
                // For example, a height of 280 px gives just over 480.0, which is floored to a
                // width of 480 px.
                double imgWidth = measuredHeight * 1.7142857313156128;
                image.getLayoutParams().width = (int) Math.floor(imgWidth);

                // Same one-shot removal as for the grid listener.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    image.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }else{
                    image.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        // The download runs asynchronously, so fillView returns before the picture is available.
        getBitmapFromURL(questionObj.imageURL);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Once the user has left, the countdown must not send a timeout answer.
        if (timer != null)
        {
            timer.cancel();
        }
    }

    public void getBitmapFromURL(final String src) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected void onPreExecute() {
            }

            // doInBackground stores the decoded image in myBitmap and returns null, so this reads
            // the field, not the parameter. The countdown only starts here, once the image
            // download has finished; without the image the question cannot be played.
            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // The fragment may have been detached while the download ran; in that case nothing
                // is shown or started.
                if (getActivity() == null)
                    return;
                if (myBitmap == null)
                {
                    Toast.makeText(context, "Das Bild konnte nicht geladen werden.", Toast.LENGTH_LONG).show();
                    getActivity().finish();
                    return;
                }
                // The first frame uses the full starting blur of 15, matching currBlur.
                Bitmap bitm = ImageBlurrer.blurImage(getActivity(), myBitmap, 15f, 1);
                image.setImageBitmap(bitm);
                rlImage.setVisibility(View.VISIBLE);
                timer = new Timer();
                myTimerTask = new MyTimerTask();
                // The timer starts with no delay and a 10 ms period. The TimerTask runs on the
                // Timer's thread and hands each tick to the handler.
                timer.schedule(myTimerTask, 0, 10);
            }

            @Override
            protected Bitmap doInBackground(Void... voids) {
                try {
                    URL url = new URL(src);
                    HttpURLConnection connection = (HttpURLConnection) url
                            .openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    // decodeStream yields null when the data cannot be decoded, which leads to the
                    // same error toast as a failed connection.
                    myBitmap = BitmapFactory.decodeStream(input);

                } catch (IOException e) {
                    e.printStackTrace();

                }
                return null;
            }


        }.execute();
    }

    public void checkAnswer(final String answerData)
    {
        new AsyncTask<Void, Void, String>() {
            @Override

            protected void onPreExecute() {

            }

            @Override
            protected void onPostExecute(String result) {
                if (getActivity() == null)
                    return;
                // If the reply could not be read, the host activity handles it and no result
                // screen opens.
                if (!answerChecked)
                {
                    ((HighScoreQuestionActivity) getActivity()).answerNotChecked();
                    return;
                }
                if (right == true)
                {
                    Intent intent = new Intent(context, HighscoreRightAnswer.class);
                    // The race ID is passed on so the next screen continues the same race.
                    intent.putExtra("RaceID", ((HighScoreQuestionActivity)getActivity()).raceID);
                    startActivity(intent);
                    getActivity().finish();
                }
                else
                {
                    // no answer is selected when the timer ran out
                    if (!answerData.isEmpty())
                    {
                        // Marks the chosen cell with a red border.
                        gridView.getChildAt(Integer.valueOf(answerData)).setBackground(getResources().getDrawable(R.drawable.relativelayout_transparent_transparent_border_red_fat));
                    }
                    // The correct cell is marked green both on a wrong answer and on a timeout.
                    gridView.getChildAt(correctAnswerIndex).setBackground(getResources().getDrawable(R.drawable.relativelayout_transparent_transparent_border_green_fat));
                    // The marks stay visible for 3 seconds before the wrong-answer screen opens.
                    // The check inside the runnable covers a fragment that was detached in the
                    // meantime.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (getActivity() == null)
                                return;
                            Intent intent = new Intent(context, HighscoreWrongAnswer.class);
                            intent.putExtra("RaceID", ((HighScoreQuestionActivity)getActivity()).raceID);
                            // The current score is taken as text from the extras that started the
                            // host activity and handed on.
                            intent.putExtra("currScore", getActivity().getIntent().getExtras().getString("currScore"));
                            startActivity(intent);
                            getActivity().finish();
                        }
                    }, 3000);
                }
            }

            @Override
            protected String doInBackground(Void... voids) {
                // Building Parameters

                List<NameValuePair> params = new ArrayList<>();
                // The server receives the question ID, the chosen position (empty on timeout) and
                // the race ID.
                params.add(new BasicNameValuePair("QuestionId", String.valueOf(questionObj.questionID)));
                params.add(new BasicNameValuePair("AnswerData", answerData));
                params.add(new BasicNameValuePair("HiRaceId", String.valueOf(((HighScoreQuestionActivity) getActivity()).raceID)));

                JSONParser jsonParser = new JSONParser();
                // Sends a POST to the check-answer address, with the stored access token as
                // bearer.
                JSONObject jsonResult = jsonParser.makeHttpRequestWithBearer(Common.url_check_answer_high_race, "POST", params, Common.accessToken);

                try {
                    // On a null response or a JSON error, answerChecked stays false and
                    // onPostExecute shows the error instead of a result.
                    if (jsonResult != null) {
                        right = jsonResult.getBoolean("IsAnswerCorrect");
                        correctAnswerIndex = jsonResult.getInt("CorrectAnswerIndex");
                        answerChecked = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return null;
            }
        }.execute();
    }

    /**
     * Called on every tick. It keeps the blur level at about the number of whole seconds
     * remaining, dropping it by at most one step per tick.
     */
    public void blurImage()
    {
        if (firstBlur == true)
        {
            Bitmap bitm = ImageBlurrer.blurImage(getActivity(), myBitmap, currBlur, 1);
            image.setImageBitmap(bitm);
            firstBlur = false;
        }
        else
        {
            // This uses integer division. At 14980 ms left, 15 − 14 = 1, so currBlur drops to 14;
            // at 13990 ms, 14 − 13 = 1 gives 13. Below 1000 ms it reaches 0 and stays there.
            if ((currBlur - (millisUntilFinish / 1000)) >= 1)
            {
                currBlur--;
                Bitmap bitm = ImageBlurrer.blurImage(getActivity(), myBitmap, currBlur, 1);
                image.setImageBitmap(bitm);
            }
        }


    }

    /**
     * Timeout path: stops the ticks, blocks the grid and sends an empty answer.
     */
    public void stopTimer()
    {
        if (timer != null)
        {
            timer.cancel();
        }
        gridView.setEnabled(false);
        answerData = "";
        checkAnswer(answerData);
    }

    /**
     * Supplies one cell per free-text answer of the current question, each showing its team name.
     */
    public class FreeTextAnswerAdapter extends BaseAdapter {

        private LayoutInflater l_Inflater;
        private Context mContext;

        public FreeTextAnswerAdapter(Context c) {
            mContext = c;
            l_Inflater = LayoutInflater.from(c);
        }

        public int getCount() {
            return questionObj.gameAnswersFreeText.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                convertView = l_Inflater.inflate(R.layout.free_text_answer_adapter, null);
                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.textView);
                // Only newly inflated cells get the row height; recycled cells keep the height
                // they already have.
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, rowHeight));
                convertView.setTag(holder);
            } else {

                holder = (ViewHolder) convertView.getTag();
            }

            GameAnswerFreeText answer = questionObj.gameAnswersFreeText.get(position);

            holder.textView.setText(answer.teamName);
            // Each bind resets the plain background, so a recycled cell does not keep a red or
            // green border.
            convertView.setBackgroundDrawable(getResources().getDrawable(R.drawable.relativelayout_no_border));

            return convertView;
        }

        class ViewHolder {
            RelativeLayout rl;
            TextView textView;
        }

    }

    /**
     * One tick of the countdown. The Timer calls it every 10 ms, and it posts the real work to the
     * handler.
     */
    class MyTimerTask extends TimerTask {
        public void run() {

            handler.post(new Runnable() {
                public void run() {
                    millisUntilFinish -= 10;
                    blurImage();

                    // Time is up: stopTimer submits an empty answer, which checkAnswer reads as a
                    // timeout. The grid is disabled as soon as an answer is on its way, so leftover
                    // ticks after zero send no second one.
                    if (millisUntilFinish <= 0 && gridView.isEnabled())
                    {
                        stopTimer();

                    }

                    // The bar grows with elapsed time. With 7500 ms left on a 1080 px screen, 1080
                    // × 0.5 gives a width of 540 px.
                    progressIndicator.getLayoutParams().width = (int) (screenWidth * ((15000 - millisUntilFinish) / 15000.0));
                    progressIndicator.requestLayout();
                }
            });
        }
    }
}

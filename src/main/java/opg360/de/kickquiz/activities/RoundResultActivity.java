/*
 * Shows a summary of one finished quiz round: its number, the question, optional hints and the
 * answers. All four values come from the starting intent's extras. On Honeycomb and later the
 * window background is made transparent, so the layout draws over the screen below it. Tapping
 * okay closes the summary.
 */
package opg360.de.kickquiz.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import opg360.de.kickquiz.R;

public class RoundResultActivity extends Activity {

    Context context;
    Dialog dialog;

    RelativeLayout okay;
    TextView roundNumber, question, hints, answers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.round_result_activity);
        context = this;

        // Clearing the window background removes the theme's opaque fill. Without it, a solid
        // colour would hide the previous screen around the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // getExtras() must not be null, so the caller has to put at least one extra. A missing
        // "roundNumber" reads as 0 and shows "Runde 0". The three strings are read with getString
        // and are null when absent, and "hints" must not be null because isEmpty is called on it.
        final int roundNumberVal = getIntent().getExtras().getInt("roundNumber");
        final String questionVal = getIntent().getExtras().getString("question");
        final String hintsVal = getIntent().getExtras().getString("hints");
        final String answersVal = getIntent().getExtras().getString("answers");

        okay = (RelativeLayout) findViewById(R.id.okay);
        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // runde
        roundNumber = (TextView) findViewById(R.id.roundNumber);
        // %d formats the int in the default locale, so a round number of 3 shows as "Runde 3".
        roundNumber.setText(String.format("Runde %d", roundNumberVal));

        // frage
        question = (TextView) findViewById(R.id.question);
        question.setText(questionVal);

        // hinweise
        hints = (TextView) findViewById(R.id.hints);
        // An empty hints string uses GONE rather than INVISIBLE, so the hints view takes no space
        // and the answers move up. The else branch sets VISIBLE explicitly so the view's state
        // always follows the data.
        if (hintsVal.isEmpty()) {
            hints.setVisibility(View.GONE);
        } else {
            hints.setText(hintsVal);
            hints.setVisibility(View.VISIBLE);
        }

        // antworten
        answers = (TextView) findViewById(R.id.answers);
        answers.setText(answersVal);
    }

}

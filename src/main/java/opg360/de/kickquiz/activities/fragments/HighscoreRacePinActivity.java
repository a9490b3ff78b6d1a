/*
 * Asks the user for a race's code, checking it against the Code extra of the starting intent. When
 * the code matches, it is added to Common.privateHighRaces and passed to
 * Helper.SetHighscoreRacePins. The activity then finishes with result 123 and the RaceID extra, so
 * the caller can open that race.
 */
package opg360.de.kickquiz.activities.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.common.Helper;

/**
 * Activity for showing pinscreen for Highscoreraces.
 */
public class HighscoreRacePinActivity extends Activity {
    Button button;
    EditText code;
    Context context;
    Dialog dialog;
    String currCode = ""; // Expected code, passed in by the intent

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.highscore_pin_activity);
        context = this;
        // The activity must be started with an extras bundle; the expected code is read from it
        // once here.
        currCode = getIntent().getExtras().getString("Code");

        code = (EditText) findViewById(R.id.code);

        button = (Button) findViewById(R.id.button);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is ignored; a wrong code shows an alert and keeps the activity open.
                if (!code.getText().toString().isEmpty()) {
                    if (CodeIsRight(code.getText().toString())) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(code.getWindowToken(), 0);
                        Common.privateHighRaces.add(code.getText().toString());
                        Helper.SetHighscoreRacePins(context, false);
                        // The RaceID from the starting intent is written back onto that same
                        // intent, which becomes the result data; 123 is the value
                        // HighScoreRaceOverviewFragment checks in onActivityResult.
                        getIntent().putExtra("RaceID", getIntent().getExtras().getInt("RaceID"));
                        setResult(123, getIntent());
                        finish();
                    } else {
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Code ungültig");
                        alertDialog.setMessage("Der angegebene Code ist ungültig.");
                        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        alertDialog.show();
                    }
                }
            }
        });

    }

    /**
     * Checks, if the entered code is the right one. Compares current set code with argument.
     *
     * @param code Entered code by the user.
     * @return true if the entered code matches the expected code
     */
    public boolean CodeIsRight(String code) {
        boolean codeTrue = false;
        if (currCode.equals(code))
            codeTrue = true;
        return codeTrue;
    }
}

/*
 * Sends the player's feedback text to the server from a fragment. The button trims the text and
 * either warns that it is empty or calls sendFeedback. Its AsyncTask posts the text with the
 * stored bearer token and sets error and errorMessage for onPostExecute. On success the field is
 * cleared and a thank-you alert is shown; on failure the text stays so it can be sent again.
 */
package opg360.de.kickquiz.activities.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.common.Helper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * "FEEDBACK" in the drawer: a text the player writes is sent to the server. An empty text is not
 * sent.
 */
public class FeedbackFragment extends Fragment {

    TextView header;
    EditText feedback;
    Button send;
    Context context;
    Dialog dialog;

    /**
     * Shared by the background step and onPostExecute of one task; each send starts with error set
     * to true.
     */
    boolean error = false;
    String errorMessage = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.feedback_activity, container, false);

        context = getActivity();

        header = (TextView) rootView.findViewById(R.id.feedbackHeader);
        header.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

        feedback = (EditText) rootView.findViewById(R.id.feedback);
        feedback.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));

        send = (Button) rootView.findViewById(R.id.send);
        send.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only input counts as empty, and the trimmed text is what gets sent.
                if (!feedback.getText().toString().trim().isEmpty()) {
                    sendFeedback(feedback.getText().toString().trim());
                } else {
                    showAlert("Fehler", "Bitte schreib uns zuerst dein Feedback.");
                }
            }
        });

        return rootView;
    }

    public void sendFeedback(final String text) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                dialog = ProgressDialog.show(context, null, "L\u00e4dt...", true);
            }

            @Override
            protected void onPostExecute(String result) {
                dialog.dismiss();

                if (!error) {
                    // Cleared only after the server has accepted the text.
                    feedback.setText("");
                    showAlert("Danke", "Danke f\u00fcr dein Feedback!");
                } else {
                    showAlert("Fehler", errorMessage);
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                List<NameValuePair> searchParams = new ArrayList<NameValuePair>();
                searchParams.add(new BasicNameValuePair("Text", text));

                // Failure is the default: a null response or an unreadable "IsError" shows this
                // generic message.
                error = true;
                errorMessage = "Ein Fehler ist aufgetreten. Versuche es erneut.";

                JSONParser jsonParser = new JSONParser();
                JSONObject jsonObject = jsonParser.makeHttpRequestWithBearer(Common.url_send_feedback, "POST", searchParams, Common.accessToken);

                if (jsonObject != null) {
                    try {
                        // When "IsError" is true, the server's own "ErrorMessage" replaces the
                        // default.
                        error = jsonObject.getBoolean("IsError");
                        if (error) {
                            errorMessage = jsonObject.getString("ErrorMessage");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        }.execute();
    }

    /**
     * A single OK button with an empty handler; pressing it only dismisses the alert and, unlike
     * the activities' showAlert, never closes the screen.
     */
    private void showAlert(String title, String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
    }
}

/*
 * Builds the result of a two-player quiz from JSON. It holds the originator's and the second
 * player's usernames, picture URLs, status codes and total points, the winner's username, a draw
 * flag, and one RoundResult per entry of "QuestionResults", in array order. Every key is read with
 * a required getter, so a missing key or a wrongly typed value makes the constructor throw
 * JSONException.
 */
package opg360.de.kickquiz.object;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuizResults {

    public int quizID;
    public String winnerUserName;

    public int quizStatusOriginator;
    public String userNameOriginator;
    public String imageOriginator;

    public int statusPlayer2;
    public String userNamePlayer2;
    public String imagePlayer2;

    /**
     * Taken from "IsDraw" as given and not derived from the two point totals.
     */
    public boolean isDraw = false;

    /**
     * The constructor never sets this field, so it keeps its default of 0.
     */
    public int roundNumber;
    public int totalPointsOriginator;
    public int totalPointsPlayer2;
    /**
     * Each entry mirrors one element of "QuestionResults"; an empty array leaves the list empty
     * but not null.
     */
    public ArrayList<RoundResult> roundResults;

    public QuizResults(JSONObject jsonQuizResults) throws JSONException {
        this.roundResults = new ArrayList<RoundResult>();

        this.quizID = jsonQuizResults.getInt("QuizID");
        this.winnerUserName = jsonQuizResults.getString("WinnerUsername");

        this.statusPlayer2 = jsonQuizResults.getInt("QuizStatusPlayer2");
        this.userNamePlayer2 = jsonQuizResults.getString("Player2Username");
        this.totalPointsPlayer2 = jsonQuizResults.getInt("Player2TotalPoints");

        this.quizStatusOriginator = jsonQuizResults.getInt("QuizStatusOriginator");
        this.userNameOriginator = jsonQuizResults.getString("OriginatorUsername");
        this.totalPointsOriginator = jsonQuizResults.getInt("OriginatorTotalPoints");

        this.imageOriginator = jsonQuizResults.getString("OriginatorPictureURL");
        this.imagePlayer2 = jsonQuizResults.getString("Player2PictureURL");

        this.isDraw = jsonQuizResults.getBoolean("IsDraw");

        JSONArray roundResultArr = jsonQuizResults.getJSONArray("QuestionResults");
        for(int i = 0; i < roundResultArr.length(); i++){
            JSONObject currQuestionResult = roundResultArr.getJSONObject(i);
            this.roundResults.add(new RoundResult(currQuestionResult));
        }
    }

}

/*
 * Holds one round of a two-player quiz result. For both the originator and the second player it
 * keeps points, answer data, correctness, first-correct bonus, time in milliseconds and time
 * bonus, plus the round's qqid, number and question type. Every key except the two answer-data
 * keys is required.
 */
package opg360.de.kickquiz.object;

import org.json.JSONException;
import org.json.JSONObject;

public class RoundResult {
    public int qqid;
    public int roundNumber;
    public int questionType;

    public int pointsOriginator;
    /**
     * -1 marks answer data that the JSON left null or empty. For example, "" keeps -1, while "2"
     * is read as the int 2.
     */
    public int answerDataOriginator = -1;
    public int answerCorrectnessOriginator;
    public int firstCorrectBonusOriginator;
    public int time_msOriginator;
    public int timeBonusOriginator;

    public int pointsPlayer2;
    public int answerDataPlayer2 = -1;
    public int answerCorrectnessPlayer2;
    public int firstCorrectBonusPlayer2;
    public int time_msPlayer2;
    public int timeBonusPlayer2;

    public RoundResult(JSONObject jsonRoundResult) throws JSONException {
        this.qqid = jsonRoundResult.getInt("QQID");
        this.roundNumber = jsonRoundResult.getInt("RoundNumber");
        this.questionType = jsonRoundResult.getInt("QuestionType");

        this.pointsOriginator = jsonRoundResult.getInt("OriginatorPoints");
        // This check runs before getInt, which would throw on a null or empty value.
        if(!jsonRoundResult.isNull("OriginatorAnswerData") && !jsonRoundResult.getString("OriginatorAnswerData").isEmpty()){
            this.answerDataOriginator = jsonRoundResult.getInt("OriginatorAnswerData");
        }
        this.answerCorrectnessOriginator = jsonRoundResult.getInt("OriginatorAnswerCorrectness");
        this.firstCorrectBonusOriginator = jsonRoundResult.getInt("OriginatorFirstCorrectBonus");
        this.time_msOriginator = jsonRoundResult.getInt("OriginatorTime_ms");
        this.timeBonusOriginator = jsonRoundResult.getInt("OriginatorTimeBonus");

        this.pointsPlayer2 = jsonRoundResult.getInt("Player2Points");
        // Same rule as for the originator: null or "" keeps -1.
        if(!jsonRoundResult.isNull("Player2AnswerData") && !jsonRoundResult.getString("Player2AnswerData").equals("")) {
            this.answerDataPlayer2 = jsonRoundResult.getInt("Player2AnswerData");
        }
        this.answerCorrectnessPlayer2 = jsonRoundResult.getInt("Player2AnswerCorrectness");
        this.firstCorrectBonusPlayer2 = jsonRoundResult.getInt("Player2FirstCorrectBonus");
        this.time_msPlayer2 = jsonRoundResult.getInt("Player2Time_ms");
        this.timeBonusPlayer2 = jsonRoundResult.getInt("Player2TimeBonus");
    }
}

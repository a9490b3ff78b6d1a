/*
 * Parses a question whose first JSON answer is the correct one, then shuffles the whole answer
 * list.
 */
package opg360.de.kickquiz.object;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RandomQuestion {

    public int questionID;
    public String question;
    public GameAnswerFreeText rightAnswer;
    public ArrayList<GameAnswerFreeText> gameAnswersRandomQuestion = new ArrayList<GameAnswerFreeText>();

    public RandomQuestion(JSONObject jsonRandomQuestion) throws JSONException {
        JSONArray answers = jsonRandomQuestion.getJSONArray("Answers");
        int questionID = jsonRandomQuestion.getInt("QuestionId");
        String question = jsonRandomQuestion.getString("Question");

        ArrayList<GameAnswerFreeText> currGameAnswersArray = new ArrayList<GameAnswerFreeText>();

        // Every entry needs "Answer" and "ImageURL"; a missing key throws JSONException.
        for(int i = 0; i < answers.length(); i++){
            JSONObject currGameAnswers = answers.getJSONObject(i);
            GameAnswerFreeText currGameAnswer = new GameAnswerFreeText(currGameAnswers.getString("Answer"), currGameAnswers.getString("ImageURL"));
            // The right answer is captured before the shuffle, and the same object stays in the
            // list, so it can be found by reference afterwards. With an empty "Answers" array,
            // rightAnswer stays null.
            if(i == 0){
                this.rightAnswer = currGameAnswer;
            }
            currGameAnswersArray.add(currGameAnswer);
        }

        Collections.shuffle(currGameAnswersArray); // randomize answer order; rightAnswer keeps the first answer

        this.questionID = questionID;
        this.question = question;

        // The shuffled list replaces the initial empty list.
        this.gameAnswersRandomQuestion = currGameAnswersArray;
    }
}

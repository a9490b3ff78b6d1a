/*
 * Reads a quiz ID and turns each object of the "Questions" array into a Question, in array order.
 * If any single question fails to parse, the whole constructor throws JSONException.
 */
package opg360.de.kickquiz.object;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Quiz {
    public int quizID;
    public ArrayList<Question> questions;

    public Quiz(JSONObject jsonQuiz) throws JSONException {
        this.questions = new ArrayList<Question>();

        this.quizID = jsonQuiz.getInt("QuizID");
        JSONArray questionArray = jsonQuiz.getJSONArray("Questions");

        for(int i = 0; i < questionArray.length(); i++){
            JSONObject currQuestion = questionArray.getJSONObject(i);
            questions.add(new Question(currQuestion));
        }

    }
}

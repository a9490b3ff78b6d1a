/*
 * Parses one quiz question from JSON, choosing how to read its "Answers" array by the numeric
 * type. Matchups, plain strings, single teams and free-text options each go into a different list.
 * Player line-ups and goals come from optional arrays, and matchTotalScore and imageURL are
 * optional as well. Most values are first gathered in locals and assigned to their fields at the
 * end, so a JSONException thrown midway means the constructor never completes.
 */
package opg360.de.kickquiz.object;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Question {
    public int qqid;
    public int type;
    public int correctAnswerIndex;
    public int questionID;
    public String question;
    public String matchTotalScore;
    public String imageURL;
    public ArrayList<GameAnswer> gameAnswers;
    /**
     * Filled only for types that none of the other branches handle; stays empty otherwise.
     */
    public ArrayList<GameAnswerFreeText> gameAnswersFreeText = new ArrayList<GameAnswerFreeText>();
    /**
     * Filled only for types 3 and 6, with one string per answer.
     */
    public ArrayList<String> gameAnswersWhichPlayer_Season = new ArrayList<String>();
    /**
     * Filled for types 3, 4 and 6 from the "Hints" array, which those types require whenever
     * answers are present.
     */
    public ArrayList<String> gameAnswersWhichPlayerHints = new ArrayList<String>();
    public GameAnswer rightAnswer;
    public ArrayList<Goal> goals;

    public ArrayList<Players> homePlayers;
    public ArrayList<Players> awayPlayers;

    public Question(JSONObject jsonQuestion) throws JSONException {

        // A missing "Answers" or "Goals" becomes an empty array, so the length checks below skip
        // parsing instead of throwing. The local goals hides the field of the same name until the
        // field is set from currGoalsArray at the end.
        JSONArray answers = new JSONArray();
        if(jsonQuestion.has("Answers")){ answers = jsonQuestion.getJSONArray("Answers"); }
        JSONArray goals = new JSONArray();
        if(jsonQuestion.has("Goals"))  { goals = jsonQuestion.getJSONArray("Goals"); }
        int questionID = jsonQuestion.getInt("QuestionId");
        String matchTotalScore = "";
        if(jsonQuestion.has("MatchTotalScore")){ matchTotalScore = jsonQuestion.getString("MatchTotalScore"); }
        // imageURL stays null when the key is absent, while matchTotalScore falls back to "".
        if(jsonQuestion.has("QuestionImageURL")){ this.imageURL = jsonQuestion.getString("QuestionImageURL"); }
        String question = jsonQuestion.getString("Question");
        this.qqid = jsonQuestion.getInt("QQID");
        this.type = jsonQuestion.getInt("Type");
        this.correctAnswerIndex = jsonQuestion.getInt("CorrectAnswerIndex");
        ArrayList<GameAnswer> currGameAnswersArray = new ArrayList<GameAnswer>();
        ArrayList<Goal> currGoalsArray = new ArrayList<Goal>();

        // Hints are read only inside this block, so a question with no answers keeps the hint list
        // empty even when "Hints" is present.
        if(answers.length() > 0){
            // Types 2 and 8 read full matchups. For example, an entry with home and away team
            // names and logo URLs becomes one GameAnswer with all four fields set.
            if(type == 2 || type == 8) {
                for (int i = 0; i < answers.length(); i++) {
                    JSONObject currGameAnswers = answers.getJSONObject(i);
                    GameAnswer currGameAnswer = new GameAnswer(currGameAnswers.getString("HomeTeamName"), currGameAnswers.getString("HomeTeamLogoURL"), currGameAnswers.getString("AwayTeamName"), currGameAnswers.getString("AwayTeamLogoURL"));
                    currGameAnswersArray.add(currGameAnswer);
                }}
            else if(type == 3 || type == 6) {
                for (int i = 0; i < answers.length(); i++) {
                    String currGameAnswerWhichPlayer_season = answers.getString(i);
                    gameAnswersWhichPlayer_Season.add(currGameAnswerWhichPlayer_season);
                }

                JSONArray hints = jsonQuestion.getJSONArray("Hints");
                if (hints.length() > 0) {
                    for (int i = 0; i < hints.length(); i++) {
                        String currHint = hints.getString(i);
                        gameAnswersWhichPlayerHints.add(currHint);
                    }
                }
            }
            else if(type == 4){
                for (int i = 0; i < answers.length(); i++) {
                    JSONObject currGameAnswers = answers.getJSONObject(i);
                    GameAnswer currGameAnswer = new GameAnswer(currGameAnswers.getString("TeamName"), currGameAnswers.getString("TeamLogoURL"),"","");
                    currGameAnswersArray.add(currGameAnswer);
                }

                JSONArray hints = jsonQuestion.getJSONArray("Hints");
                if (hints.length() > 0) {
                    for (int i = 0; i < hints.length(); i++) {
                        String currHint = hints.getString(i);
                        gameAnswersWhichPlayerHints.add(currHint);
                    }
                }
            }
            else {
                for (int i = 0; i < answers.length(); i++) {
                    JSONObject currGameAnswersFreeText = answers.getJSONObject(i);
                    GameAnswerFreeText currGameAnswerFreeText = new GameAnswerFreeText(currGameAnswersFreeText.getString("Answer"), currGameAnswersFreeText.getString("ImageURL"));
                    this.gameAnswersFreeText.add(currGameAnswerFreeText);
                }
            }
        }

        // Both lists are created even when the JSON has no line-ups, so callers get empty lists
        // rather than null.
        homePlayers = new ArrayList<Players>();
        awayPlayers = new ArrayList<Players>();

        if(jsonQuestion.has("HomePlayers")){
            JSONArray homePlayersArray = jsonQuestion.getJSONArray("HomePlayers");
            for(int i = 0; i < homePlayersArray.length(); i++){
                JSONObject currPlayer = homePlayersArray.getJSONObject(i);
                this.homePlayers.add(new Players(currPlayer.getString("Name"),currPlayer.getString("Number")));
            }
        }
        if(jsonQuestion.has("AwayPlayers")){
            JSONArray awayPlayersArray = jsonQuestion.getJSONArray("AwayPlayers");
            for(int i = 0; i < awayPlayersArray.length(); i++){
                JSONObject currPlayer = awayPlayersArray.getJSONObject(i);
                this.awayPlayers.add(new Players(currPlayer.getString("Name"),currPlayer.getString("Number")));
            }
        }

        // Each goal entry needs "Score", "ScorerNameHome" and "ScorerNameAway"; if one is missing,
        // the constructor throws.
        if(goals.length() > 0){
            for (int i = 0; i < goals.length(); i++) {
                JSONObject currGoals = goals.getJSONObject(i);
                Goal currGoal = new Goal(currGoals.getString("Score"), currGoals.getString("ScorerNameHome"), currGoals.getString("ScorerNameAway"));
                currGoalsArray.add(currGoal);
            }}

        this.questionID = questionID;
        this.question = question;
        this.matchTotalScore = matchTotalScore;

        this.gameAnswers = currGameAnswersArray;
        this.goals = currGoalsArray;
    }
}

/*
 * Builds a high-score race from a JSON object by copying its scalar fields and turning each entry
 * of its "HighscoreList" array into a HighScores object, in array order. A missing required key or
 * a value of the wrong type makes the JSON constructor throw JSONException. The String constructor
 * keeps every field default and only marks the instance as type 1.
 */
package opg360.de.kickquiz.object;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HighScoreRace {

    /**
     * Instances made by the String constructor keep these defaults: id -1, expired, empty texts,
     * rank -1 and an empty score list.
     */
    public int id = -1;
    public String title = "";
    public String description = "";

    public boolean isExpired = true;
    public String expireDate = "";
    public String imageURL = "";

    public int rankSaved = -1;
    public String scoreSaved = "";

    public int rankUnsaved = -1;
    public String scoreUnsaved = "";

    public int numberOfCoinsPerGame = 0;
    public String myName = "";

    public boolean isPrivate = false;
    public String privateRaceKey = "";

    /**
     * This default is kept unless the JSON has a non-null "Prizes" value whose text is not "null".
     */
    public String prizes = "Ruhm und Ehre";

    public ArrayList<HighScores> highScores = new ArrayList<HighScores>();

    //type == 0: race parsed from JSON, type == 1: entry created from the String constructor
    public int type = 0;

    /**
     * The argument is never read; only type changes from its default.
     */
    public HighScoreRace(String str){
        type = 1;
    }

    public HighScoreRace(JSONObject jsonHighScoreRace) throws JSONException {
        this.id = jsonHighScoreRace.getInt("HiRaceId");
        this.title = jsonHighScoreRace.getString("Name");
        this.description = jsonHighScoreRace.getString("Description");

        this.isExpired = jsonHighScoreRace.getBoolean("IsExpired");
        this.expireDate = jsonHighScoreRace.getString("ExpiryDate");
        this.imageURL = jsonHighScoreRace.getString("HiRaceImageURL");

        this.rankSaved = jsonHighScoreRace.getInt("MyRankSaved");
        this.scoreSaved = jsonHighScoreRace.getString("MyScoreSaved");

        this.rankUnsaved = jsonHighScoreRace.getInt("MyRankUnsaved");
        this.scoreUnsaved = jsonHighScoreRace.getString("MyScoreUnsaved");

        this.numberOfCoinsPerGame = jsonHighScoreRace.getInt("NumberOfCoinsPerGame");

        if(!jsonHighScoreRace.isNull("Prizes") && !jsonHighScoreRace.getString("Prizes").equals("null")){ this.prizes = jsonHighScoreRace.getString("Prizes"); }

        this.myName = jsonHighScoreRace.getString("MyName");
        this.isPrivate = jsonHighScoreRace.getBoolean("IsPrivate");
        this.type = 0;

        // privateRaceKey stays "" when the key's text is "null".
        if(jsonHighScoreRace.getString("PrivateRaceKey") != null && !jsonHighScoreRace.getString("PrivateRaceKey").equals("null")){
            this.privateRaceKey = jsonHighScoreRace.getString("PrivateRaceKey");
        }

        // A new list replaces the default, so the scores hold only the entries from this JSON.
        this.highScores = new ArrayList<HighScores>();
        JSONArray jsonScores = jsonHighScoreRace.getJSONArray("HighscoreList");

        for(int i = 0; i < jsonScores.length(); i++){
            JSONObject currScorer = jsonScores.getJSONObject(i);
            this.highScores.add(new HighScores(currScorer));
        }
    }
}

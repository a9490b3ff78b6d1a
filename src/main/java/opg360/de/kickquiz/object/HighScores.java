/*
 * Holds one row of a high-score list read from a JSON object. All five keys are required, and a
 * missing key or a wrongly typed value makes the constructor throw JSONException.
 */
package opg360.de.kickquiz.object;

import org.json.JSONException;
import org.json.JSONObject;

public class HighScores {

    public boolean isSaved = false;
    public int playerRank = -1;
    public String userName = "";
    public String playerScore = "";
    public String imageURL = "";

    public HighScores(JSONObject jsonHighScores) throws JSONException {
        this.isSaved = jsonHighScores.getBoolean("IsSaved");
        this.playerRank = jsonHighScores.getInt("PlayerRank");
        this.userName = jsonHighScores.getString("Username");
        this.playerScore = jsonHighScores.getString("PlayerScore");
        this.imageURL = jsonHighScores.getString("PlayerLogoURL");
    }
}

/*
 * Holds one goal entry: the score text and the home and away scorer names, stored as passed.
 */
package opg360.de.kickquiz.object;

public class Goal {
    public String score;
    public String scoreNameHome;
    public String scoreNameAway;

    public Goal(String score, String scoreNameHome, String scoreNameAway){
        this.score = score;
        this.scoreNameHome = scoreNameHome;
        this.scoreNameAway = scoreNameAway;
    }
}

/*
 * Holds one answer option with a text and an image URL, stored as passed.
 */
package opg360.de.kickquiz.object;

public class GameAnswerFreeText {
    public String teamName;
    public String teamLogo;

    public GameAnswerFreeText(String teamName, String teamLogo){
        this.teamName = teamName;
        this.teamLogo = teamLogo;
    }
}

/*
 * Holds one answer option as a home team and an away team, each with a name and a logo URL, stored
 * as passed to the constructor.
 */
package opg360.de.kickquiz.object;

public class GameAnswer {
    public String homeTeamName;
    public String homeTeamLogo;
    public String awayTeamName;
    public String awayTeamLogo;

    public GameAnswer(String homeTeamName, String homeTeamLogo, String awayTeamName, String awayTeamLogo){
        this.homeTeamName = homeTeamName;
        this.homeTeamLogo = homeTeamLogo;
        this.awayTeamName = awayTeamName;
        this.awayTeamLogo = awayTeamLogo;
    }
}

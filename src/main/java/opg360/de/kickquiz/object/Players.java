/*
 * Pairs a player's name with a number kept as text, both as given.
 */
package opg360.de.kickquiz.object;

public class Players {
    public String name;
    public String number;

    public Players(String name, String number){
        this.name = name;
        this.number = number;
    }

}

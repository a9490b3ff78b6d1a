// Part of the stand-in KickQuiz API server (see KickQuizServer): a registered player.
package kickquizserver;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Player {
    public String name;
    public String email;
    public String password;
    public String facebookId;
    public boolean admin;
    public boolean premium;
    public int coins;
    /** The picture as JPEG bytes, or null for none. */
    public byte[] picture;
    /** The favourite club's TeamID, or null for none. */
    public Integer favouriteTeamId;
    public final Set<String> friends = new LinkedHashSet<>();
    public Date registrationDate = new Date();
    /** The feedback texts the player sent, oldest first. */
    public final List<String> feedback = new ArrayList<>();

    public Player(String name, String email, String password) {
        this.name = name;
        this.email = email;
        this.password = password;
    }
}

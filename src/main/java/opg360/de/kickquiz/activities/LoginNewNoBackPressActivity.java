/*
 * Hosts LoginNewNoBackPressFragment as the whole content view and ignores the back button, so the
 * screen cannot be left by pressing back.
 */
package opg360.de.kickquiz.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class LoginNewNoBackPressActivity extends FragmentActivity {

    private LoginNewNoBackPressFragment loginNew;
    public String newUserName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, so it is looked up instead of added twice.
        if (savedInstanceState == null) {
            loginNew = new LoginNewNoBackPressFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, loginNew).commit();
        } else {
            loginNew = (LoginNewNoBackPressFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    /**
     * The body is empty and does not call super, so back does nothing.
     */
    @Override
    public void onBackPressed() {

    }
}

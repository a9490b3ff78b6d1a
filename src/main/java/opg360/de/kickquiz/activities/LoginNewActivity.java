package opg360.de.kickquiz.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/***
 * Activity with the place holder for the Landing Page
 */
public class LoginNewActivity extends FragmentActivity {

    /**
     * instance variable for the login fragment
     */
    private LoginNewFragment loginNew;

    /**
     * Back presses are swallowed on this screen, so it can only be left by starting another
     * activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragment is added only on a fresh start. After recreation the fragment manager has
        // already restored it, and adding it again would stack a second login fragment.
        super.onCreate(savedInstanceState);
        /**
         * Check for already created Fragments
         */
        if (savedInstanceState == null) {
            /**
             * Create a new instance
             */
            loginNew = new LoginNewFragment();
            /**
             * Add all the fragments to a transaction and commit it
             */
            getSupportFragmentManager().beginTransaction().add(android.R.id.content,loginNew).commit();

        } else {
            /**
             * Restore existing instances
             */
            loginNew = (LoginNewFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }
    /***
     * back navigation is ignored on this screen
     */
    @Override
    public void onBackPressed() {
    }
}

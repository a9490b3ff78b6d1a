/*
 * Hosts MenuMainFragment in the content view, adding it only on first creation; after recreation
 * it looks up the restored fragment instead of adding a duplicate.
 */
package opg360.de.kickquiz.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class MenuMainActivity extends FragmentActivity {

	private MenuMainFragment mainMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			this.mainMenu = new MenuMainFragment();

			getSupportFragmentManager().beginTransaction().add(android.R.id.content, this.mainMenu).commit();
		} else {
			this.mainMenu = (MenuMainFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		}
	}
}

/*
 * Activity that shows the own-ad layout, looks up its image view into image_ad, and then calls
 * getAd from onCreate.
 */
package opg360.de.kickquiz.activities.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import opg360.de.kickquiz.R;

public class OwnAdActivity extends Activity {

    ImageView image_ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.own_ad_activity);

        image_ad = (ImageView) findViewById(R.id.image_ad);

        getAd();
    }

    public void getAd() {
    }
}

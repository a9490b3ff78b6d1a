/*
 * Loads one of three bundled text assets, chosen by the "currIntent" extra, into a TextView and
 * sets the title to the extra in capitals.
 */
package opg360.de.kickquiz.activities;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.common.Helper;

/**
 * Shows the legal text the "currIntent" extra names ("AGB", "Datenschutz" or "Impressum"), as
 * RightsDetailFragment does inside MainActivity.
 */
public class RightsDetailActivity extends Activity {

    TextView rights;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agb_activity);

        rights = (TextView) findViewById(R.id.rights);

        // Without the extra the terms are shown, titled "AGB".
        String currIntent = "AGB";
        if (getIntent().getStringExtra("currIntent") != null) {
            currIntent = getIntent().getStringExtra("currIntent");
        }
        setTitle(currIntent.toUpperCase());

        try {
            InputStream is;
            // Any value other than "AGB" or "Datenschutz" falls through to impressum.txt.
            if (currIntent.equals("AGB")) {
                is = getAssets().open("agb.txt");
            } else if (currIntent.equals("Datenschutz")) {
                is = getAssets().open("datenschutz.txt");
            } else {
                is = getAssets().open("impressum.txt");
            }

            // The buffer is sized by available() and filled by one read, then turned into a String
            // with the platform's default charset.
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();

            rights.setText(new String(buffer));
        } catch (IOException e) {
            // On a read failure the view keeps its layout text; the typeface below is still
            // applied.
            e.printStackTrace();
        }

        rights.setTypeface(Helper.getTypefacePTSans(this, Typeface.NORMAL));
    }
}

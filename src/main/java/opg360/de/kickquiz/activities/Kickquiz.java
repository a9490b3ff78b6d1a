/*
 * Runs once when the app process starts: it sets up the ElrarelAPI SDK from an XML resource,
 * starts the shared image loader, keeps the application context in a static field and swaps in a
 * default font.
 */
package opg360.de.kickquiz.activities;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.elrarel.androidsdk.api.ElrarelAPI;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.activities.fragments.MainActivity;
import opg360.de.kickquiz.activities.fragments.TargetHandler;

public class Kickquiz extends Application {

    private static Context context;

    private String app_key = "YOUR_APP_KEY";
    private String api_key = "YOUR_API_KEY";
    private String gcm_sender = "YOUR_GCM_SENDER_ID";

    @Override
    public void onCreate(){
        super.onCreate();

        /***
         * INIT ELRAREL
         */
        ElrarelAPI.init(this, R.xml.elrarel_values);
        // A tapped push message opens the main screen.
        ElrarelAPI.setTargetHandler(new TargetHandler(MainActivity.class));

        /***
         * FOR IMAGELOADER
         */
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .build();

        // The loader singleton has to be initialized before any screen asks it for an image, so
        // this happens here at process start.
        ImageLoader.getInstance().init(config);

        Kickquiz.context = getApplicationContext();

        /***
         * OVERRIDE DEFAULT FONT
         */
        FontsOverride.setDefaultFont(this, "SANS", "pt_sans_regular.ttf");
    }

    /**
     * Returns null if called before onCreate has stored the context.
     */
    public static Context getAppContext() {
        return Kickquiz.context;
    }
}

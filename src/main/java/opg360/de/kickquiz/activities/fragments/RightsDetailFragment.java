/*
 * Shows one of three bundled text assets in a TextView. The "currIntent" argument picks the file
 * and also becomes the upper-cased toolbar title; without arguments it defaults to "AGB".
 */
package opg360.de.kickquiz.activities.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.common.Helper;

public class RightsDetailFragment extends Fragment{

    Context context;

    TextView rights;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.agb_activity, container, false);

        context = getActivity();

        rights = (TextView)view.findViewById(R.id.rights);

        String currIntent = "AGB";
        Bundle bundle = this.getArguments();
        if(bundle != null) {
            currIntent = bundle.getString("currIntent");
        }
        ((MainActivity) getActivity()).toolbar.setTitle(currIntent.toUpperCase());

        try {
            InputStream is = null;
            // The comparison is exact and case-sensitive; any value other than "AGB" or
            // "Datenschutz" loads impressum.txt.
            if(currIntent.equals("AGB")) {
                is = context.getAssets().open("agb.txt");
            }else if(currIntent.equals("Datenschutz")) {
                is = context.getAssets().open("datenschutz.txt");
            }else {
                is = context.getAssets().open("impressum.txt");
            }

            // available() is taken as the whole asset size, and one read fills the buffer. The
            // bytes are decoded with the platform default charset, which is UTF-8 on Android.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            String text = new String(buffer);
            rights.setText(text);

        } catch (IOException e) {
            // If reading fails, the TextView keeps the text from its layout.
            e.printStackTrace();
        }

        rights.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));

        return view;
    }
}

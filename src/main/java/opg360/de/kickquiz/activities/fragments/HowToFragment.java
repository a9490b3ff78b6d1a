/*
 * Inflates the how-to-play layout and sets the typefaces Helper.getTypefacePTSans returns on its
 * two text views, bold for the header and normal for the body; the text itself comes from the
 * layout.
 */
package opg360.de.kickquiz.activities.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.common.Helper;

/**
 * "SO GEHT'S" in the drawer: how the game is played, as plain text from its layout.
 */
public class HowToFragment extends Fragment {

    TextView header, text;
    Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.how_to_activity, container, false);

        // The typeface calls below need this context, and getActivity() returns the host here
        // because onCreateView runs only while the fragment is attached.
        context = getActivity();

        header = (TextView) rootView.findViewById(R.id.howToHeader);
        header.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

        text = (TextView) rootView.findViewById(R.id.howToText);
        text.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));

        return rootView;
    }
}

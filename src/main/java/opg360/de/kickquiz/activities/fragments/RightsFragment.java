/*
 * Lists three entries, and each one opens RightsDetailFragment with a different "currIntent"
 * argument. The detail fragment replaces this one in content_frame and is added to the back stack,
 * so Back returns here. Each entry's two text lines get bold and regular typefaces, and the
 * toolbar title is set to "RECHTLICHES".
 */
package opg360.de.kickquiz.activities.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.common.Helper;

public class RightsFragment extends Fragment{

    Context context;
    TextView chooseEnemyHeader2;

    Dialog dialog;

    TextView friendText, friendText1;
    TextView randomText, randomText1;
    TextView fanDuellText, fanDuellText1;

    RelativeLayout agb, datenschutz, impressum;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.rights_activity, container, false);

        context = getActivity();

        chooseEnemyHeader2 = (TextView) view.findViewById(R.id.chooseEnemyHeader2);
        chooseEnemyHeader2.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

        agb = (RelativeLayout) view.findViewById(R.id.agb);
        // The click handlers differ only in the argument value and the transaction tag.
        agb.setOnClickListener(new View.OnClickListener() {
                                   @Override
                                   public void onClick(View view) {
                                       Bundle bundle = new Bundle();
                                       // This value must match what RightsDetailFragment compares:
                                       // "AGB" selects agb.txt and is also shown as the toolbar
                                       // title.
                                       bundle.putString("currIntent", "AGB");
                                       RightsDetailFragment nextFrag = new RightsDetailFragment();
                                       nextFrag.setArguments(bundle);
                                       // replace removes this fragment's view. addToBackStack lets
                                       // Back undo the transaction, which runs onCreateView here
                                       // again and resets the toolbar title.
                                       getActivity().getSupportFragmentManager().beginTransaction()
                                               .replace(R.id.content_frame, nextFrag,"AGB")
                                               .addToBackStack(null)
                                               .commit();
                                   }
                               }
        );
        // Each entry has a text pair: the first line in bold PTSans, the second line in the
        // regular one.
        friendText = (TextView) view.findViewById(R.id.friendText);
        friendText.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

        friendText1 = (TextView) view.findViewById(R.id.friendText1);
        friendText1.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));

        datenschutz = (RelativeLayout) view.findViewById(R.id.datenschutz);
        datenschutz.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View view) {
                                               Bundle bundle = new Bundle();
                                               // Must equal "Datenschutz" exactly, since the detail
                                               // fragment compares case-sensitively and otherwise
                                               // falls through to impressum.txt.
                                               bundle.putString("currIntent", "Datenschutz");
                                               RightsDetailFragment nextFrag = new RightsDetailFragment();
                                               nextFrag.setArguments(bundle);
                                               // The tag "DATENSCHUTZ" only names the transaction's
                                               // fragment; the detail fragment reads only the
                                               // bundle value.
                                               getActivity().getSupportFragmentManager().beginTransaction()
                                                       .replace(R.id.content_frame, nextFrag,"DATENSCHUTZ")
                                                       .addToBackStack(null)
                                                       .commit();
                                           }
                                       }

        );

        randomText = (TextView) view.findViewById(R.id.randomText);
        randomText.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

        randomText1 = (TextView) view.findViewById(R.id.randomText1);
        randomText1.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));

        // The layout id is impress, while the field is named impressum.
        impressum = (RelativeLayout) view.findViewById(R.id.impress);
        impressum.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View view) {
                                             Bundle bundle = new Bundle();
                                             // The detail fragment never compares "Impressum"; it
                                             // reaches impressum.txt through its final else
                                             // branch, and the value only sets the title
                                             // "IMPRESSUM".
                                             bundle.putString("currIntent", "Impressum");
                                             RightsDetailFragment nextFrag = new RightsDetailFragment();
                                             nextFrag.setArguments(bundle);
                                             getActivity().getSupportFragmentManager().beginTransaction()
                                                     .replace(R.id.content_frame, nextFrag,"IMPRESSUM")
                                                     .addToBackStack(null)
                                                     .commit();
                                         }
                                     }

        );

        fanDuellText = (TextView) view.findViewById(R.id.fanDuellText);
        fanDuellText.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

        fanDuellText1 = (TextView) view.findViewById(R.id.fanDuellText1);
        fanDuellText1.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));

        ((MainActivity) getActivity()).toolbar.setTitle("RECHTLICHES");

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the activity title as well, each time the fragment resumes, apart from the toolbar
        // call in onCreateView.
        getActivity().setTitle("RECHTLICHES");
    }
}

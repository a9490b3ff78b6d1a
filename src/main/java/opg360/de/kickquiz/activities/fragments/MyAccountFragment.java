/*
 * Builds the account menu screen, where each of three rows opens another screen in the activity's
 * content frame and puts the switch on the back stack, so Back returns here. Before each switch
 * the activity's inMainFragment flag is cleared. The flag is set again both when the view is built
 * and on every resume, so it is true whenever this menu is showing.
 */
package opg360.de.kickquiz.activities.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.elrarel.androidsdk.api.ElrarelAPI;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.common.Helper;

public class MyAccountFragment extends Fragment {

    RelativeLayout profile, messages, rights;
    TextView friendText, friendText1;
    Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //blow up the layout file for this fragment
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.my_account_activity, container, false);

        // Kept so the typeface lookups below have a Context; getActivity() is attached while
        // onCreateView runs.
        context = getActivity();

        // Runs on each view creation, so coming back from a back-stack entry, which rebuilds the
        // view, passes view.myaccount to ElrarelAPI again.
        ElrarelAPI.track("view.myaccount");

        profile = (RelativeLayout) rootView.findViewById(R.id.profile);
        profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyProfileFragment nextFrag = new MyProfileFragment();
                // replace removes this fragment's view and addToBackStack(null) lets Back restore
                // it, which runs onCreateView again and sets the flag back to true.
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content_frame, nextFrag, "MY_PROFILE")
                        .addToBackStack(null)
                        .commit();
                ((MainActivity) getActivity()).inMainFragment = false;
            }
        });

        //sets the type of friendText to bold
        friendText = (TextView) rootView.findViewById(R.id.friendText);
        friendText.setTypeface(Helper.getTypefacePTSans(context, Typeface.BOLD));

        //sets the type of friendText1 to normal
        friendText1 = (TextView) rootView.findViewById(R.id.friendText1);
        friendText1.setTypeface(Helper.getTypefacePTSans(context, Typeface.NORMAL));

        messages = (RelativeLayout) rootView.findViewById(R.id.messagesRl);
        messages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessengerOverviewFragment nextFrag = new MessengerOverviewFragment();
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content_frame, nextFrag, "MESSENGER")
                        .addToBackStack(null)
                        .commit();
                ((MainActivity) getActivity()).inMainFragment = false;
            }
        });

        rights = (RelativeLayout) rootView.findViewById(R.id.rightsButton);
        rights.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RightsFragment nextFrag = new RightsFragment();
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content_frame, nextFrag, "RIGHTS")
                        .addToBackStack(null)
                        .commit();
                ((MainActivity) getActivity()).inMainFragment = false;
            }
        });

        ((MainActivity) getActivity()).toolbar.setTitle("MEIN ACCOUNT");
        ((MainActivity) getActivity()).inMainFragment = true;

        return rootView;
    }

    @Override
    public void onResume() {
        // Title and flag are set here as well, because a resume without a rebuilt view does not
        // pass through onCreateView.
        super.onResume();

        //while onresume the title of this fragment should be set again
        getActivity().setTitle("MEIN ACCOUNT");
        ((MainActivity) getActivity()).inMainFragment = true;
    }

}

/*
 * Account menu screen with no data of its own: the search icon and three layouts each start
 * another activity (search, own profile, conversation list, rights), and the back icon closes this
 * screen. Apart from the click handlers, the only setup gives two texts the typeface returned by
 * Helper.getTypefacePTSans.
 */
package opg360.de.kickquiz.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.common.Helper;

public class MyAccountActivity extends Activity
{
    RelativeLayout profile;
    TextView friendText;
    TextView friendText1;
    RelativeLayout messages;
    RelativeLayout rights;

    Context context;
    ImageView back;
    ImageView search;
    Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_account_activity);

        context = this;

        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Closes only this screen, so the activity that started it is shown again.
                finish();
            }
        });

        search = (ImageView) findViewById(R.id.search);
        search.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(context, SearchActivity.class));
            }
        });

        profile = (RelativeLayout) findViewById(R.id.profile);
        profile.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(context, MyProfileActivity.class);
                startActivity(intent);
            }
        });

        friendText = (TextView) findViewById(R.id.friendText);
        // The first text gets the bold style and the second the normal style; the style is passed
        // as a Typeface constant.
        friendText.setTypeface(Helper.getTypefacePTSans(context,Typeface.BOLD));

        friendText1 = (TextView) findViewById(R.id.friendText1);
        friendText1.setTypeface(Helper.getTypefacePTSans(context,Typeface.NORMAL));

        messages = (RelativeLayout) findViewById(R.id.messagesRl);
        messages.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the conversation list, from which a tapped row leads on to
                // MessengerActivity.
                Intent intent = new Intent(context, MessengerOverviewAcitivty.class);
                startActivity(intent);
            }
        });

        rights = (RelativeLayout) findViewById(R.id.rightsButton);
        rights.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(context, RightsActivity.class);
                startActivity(intent);
            }
        });
    }
}

/*
 * Hosts the app's main screen: a toolbar, a navigation drawer whose rows come from the inner
 * SideBarAdapter, and a content frame into which each drawer entry swaps a fragment. Menu rows
 * call SwitchToFragment for top-level screens, which clears the back stack. The profile picture
 * and the message counter instead push sub-screens onto the back stack and clear inMainFragment.
 * onBackPressed reads that flag to choose between popping a sub-screen and the open-drawer,
 * press-twice-to-exit sequence. Binding the profile row stores its views in activity fields and
 * starts getPremiumStatus and getMessagesCount, whose background results land in shared fields and
 * are then shown in those views.
 */
package opg360.de.kickquiz.activities.fragments;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.nostra13.universalimageloader.core.ImageLoader;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.activities.GetCoinsActivity;
import opg360.de.kickquiz.activities.GetPremiumActivity;
import opg360.de.kickquiz.activities.LoginNewNoBackPressActivity;
import opg360.de.kickquiz.activities.SearchActivity;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.common.Common;
import opg360.de.kickquiz.common.Helper;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private CharSequence mTitle, mDrawerTitle;
    SideBarAdapter sideBarAdapter;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Static, so it is visible to other classes and outlives this instance; it is reassigned on
     * every onCreate, while the methods here fetch their own manager from
     * getSupportFragmentManager.
     */
    public static FragmentManager fragmentManager;
    /**
     * True while the content frame shows a top-level screen; the profile and messenger clicks set
     * it false, and SwitchToFragment or an emptied back stack in onBackPressed set it true again.
     */
    boolean inMainFragment = true;
    Context context;
    ImageLoader imageLoader;
    /**
     * These views and the text views below are not looked up in the activity layout; getView
     * assigns them from the profile row each time row 0 is bound, and the background tasks write
     * into them.
     */
    ImageView premium, userImage;
    TextView coinsTextView, messagesTextView;
    private String userImageString;
    public Toolbar toolbar;
    TextView userName;
    /**
     * isPremium and coins are written on a background thread in doInBackground and read on the
     * main thread afterwards; a failed request leaves them at their last values, which start at
     * false and 0.
     */
    boolean isPremium = false;
    /**
     * Armed by the first back press while the drawer is open and disarmed 3000 ms later; a back
     * press while it is true finishes the activity.
     */
    private boolean exit = false;
    int coins = 0;
    int messages = 0;
    String regid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_menu);
        context = this;
        imageLoader = ImageLoader.getInstance();
        // Runs before the toolbar field is assigned at the next steps, so here SetTitle finds
        // toolbar null and changes nothing.
        SetTitle(0);
        fragmentManager = getSupportFragmentManager();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("KICKQUIZ");
            setSupportActionBar(toolbar);
        }
        sideBarAdapter = new SideBarAdapter(this);
        // Both fields start with the activity's title; setTitle later overwrites mTitle only.
        mTitle = mDrawerTitle = getTitle();
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        mDrawerList.setAdapter(sideBarAdapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        // The toggle ties the hamburger icon in the toolbar to the drawer; its overridden
        // callbacks only call the superclass.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }


            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        // Registering the toggle as drawer listener lets it track the drawer's slide and open or
        // closed state.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // main method to open the start screen
        Fragment fragment = new StartViewFragment();
        // lowLevel is false, so the drawer indicator stays visible on the start screen.
        SwitchToFragment(fragment, false);
    }

    /**
     * Returns a private preferences file named by the class's simple name, so renaming the class
     * would point it at a different file.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        return getSharedPreferences(MainActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * Sets standard navigation mode and shows the title on the support action bar;
     * onCreateOptionsMenu runs it each time the menu is created.
     */
    public void restoreActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // getIdentifier returns 0 when the framework has no id by that name, hence the id > 0
        // test; findViewById can still return null, so both checks guard the styling.
        int id = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        if (id > 0) {
            TextView textView = (TextView) findViewById(id);
            if (textView != null) {
                textView.setTextColor(getResources().getColor(R.color.dark_grey));
                textView.setTypeface(Helper.getTypefacePTSans(this, Typeface.BOLD));
                // setTextSize with a single float is in scaled pixels, so 18 means 18sp.
                textView.setTextSize(18);
            }
        }
        getMenuInflater().inflate(R.menu.main, menu);
        restoreActionBar();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Starts true, so items handled by the toggle or by the search case are reported as
        // consumed.
        boolean bRet = true;

        // The drawer toggle gets the first chance at every item, so a tap on the hamburger icon
        // opens or closes the drawer and skips the switch.
        if (!mDrawerToggle.onOptionsItemSelected(item)) {
            switch (item.getItemId()) {
                case R.id.action_search:
                    // Closing the drawer first keeps it from staying open behind the search screen
                    // when the user returns.
                    mDrawerLayout.closeDrawer(mDrawerList);
                    startActivity(new Intent(context, SearchActivity.class));
                    break;
                default:
                    bRet = super.onOptionsItemSelected(item);
            }
        }
        return bRet;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle must be told of configuration changes, such as rotation, to keep its icon in
        // step with the drawer.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    private void navigateTo(int position) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction();

        switch (position) {}

        SetTitle(0);
    }

    /**
     * Shows fragment as a new top-level screen; lowLevel true hides the drawer indicator until
     * onBackPressed empties the back stack, and every call in this class passes false.
     */
    public void SwitchToFragment(Fragment fragment, boolean lowLevel) {
        // The drawer closes first so the new screen is not hidden behind it.
        mDrawerLayout.closeDrawer(mDrawerList);
        // Pops every entry added with addToBackStack, so a top-level switch from the drawer leaves
        // no sub-screens for back to return to, and back offers the drawer and exit again.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // The new screen is top-level, so the next back press goes to the drawer logic instead of
        // popping.
        inMainFragment = true;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (lowLevel)
            mDrawerToggle.setDrawerIndicatorEnabled(false);

        // replace without addToBackStack, so this switch itself leaves nothing to pop.
        ft.replace(R.id.content_frame, fragment);
        ft.commit();
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            navigateTo(position);
        }
    }

    /**
     * Only stores the title in mTitle and does not call the superclass, so neither the window
     * title nor the toolbar text changes.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setTitle(CharSequence title) {
        mTitle = title;
    }

    /**
     * Supplies the drawer rows: position 0 is the profile row and positions 1 to 8 are menu rows,
     * nine in all as fixed by count.
     */
    public class SideBarAdapter extends BaseAdapter {
        int count = 9;
        private LayoutInflater l_Inflater;
        Context context;
        public ImageLoader imageLoader;

        public SideBarAdapter(Context context) {
            l_Inflater = LayoutInflater.from(context);
            this.context = context;
            imageLoader = ImageLoader.getInstance();
        }

        public int getCount() {
            return count;
        }

        public Object getItem(int position) {
            return getCount();
        }

        public long getItemId(int position) {
            return position;
        }

        // Two row types, so the list recycles a profile row only for the profile and a menu row
        // only for a menu entry.
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Row 0 is type 0 and rows 1 to 8 are type 1, matching the two layouts inflated below.
         */
        public int getItemViewType(int position) {
            return position == 0 ? 0 : 1;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            // Only fresh views go through this switch; a recycled menu row may come from any of
            // positions 1 to 8, which works because all eight inflate the same layout and fill the
            // same holder fields.
            if (convertView == null) {

                switch (position) {
                    case 0:
                        convertView = l_Inflater.inflate(R.layout.sidebar_profile, null);
                        holder = new ViewHolder();
                        holder.name = (TextView) convertView.findViewById(R.id.name);
                        holder.star = (ImageView) convertView.findViewById(R.id.star);
                        holder.coinsImage = (ImageView) convertView.findViewById(R.id.coinsImage);
                        holder.coins = (TextView) convertView.findViewById(R.id.coins);
                        holder.messagesImage = (ImageView) convertView.findViewById(R.id.messagesImage);
                        holder.messages = (TextView) convertView.findViewById(R.id.messages);
                        holder.image = (ImageView) convertView.findViewById(R.id.image);
                        holder.llCoins = (LinearLayout) convertView.findViewById(R.id.llCoins);
                        holder.llMessages = (LinearLayout) convertView.findViewById(R.id.llMessages);
                        holder.logout = (TextView) convertView.findViewById(R.id.logout);
                        break;
                    case 1:
                        convertView = l_Inflater.inflate(R.layout.sidebar_menu, null);
                        holder = new ViewHolder();
                        holder.tv1 = (TextView) convertView.findViewById(R.id.tv1);
                        holder.image = (ImageView) convertView.findViewById(R.id.image);
                        break;
                    case 2:
                        convertView = l_Inflater.inflate(R.layout.sidebar_menu, null);
                        holder = new ViewHolder();
                        holder.tv1 = (TextView) convertView.findViewById(R.id.tv1);
                        holder.image = (ImageView) convertView.findViewById(R.id.image);
                        break;
                    case 3:
                        convertView = l_Inflater.inflate(R.layout.sidebar_menu, null);
                        holder = new ViewHolder();
                        holder.tv1 = (TextView) convertView.findViewById(R.id.tv1);
                        holder.image = (ImageView) convertView.findViewById(R.id.image);
                        break;
                    case 4:
                        convertView = l_Inflater.inflate(R.layout.sidebar_menu, null);
                        holder = new ViewHolder();
                        holder.tv1 = (TextView) convertView.findViewById(R.id.tv1);
                        holder.image = (ImageView) convertView.findViewById(R.id.image);
                        break;
                    case 5:
                        convertView = l_Inflater.inflate(R.layout.sidebar_menu, null);
                        holder = new ViewHolder();
                        holder.tv1 = (TextView) convertView.findViewById(R.id.tv1);
                        holder.image = (ImageView) convertView.findViewById(R.id.image);
                        break;
                    case 6:
                        convertView = l_Inflater.inflate(R.layout.sidebar_menu, null);
                        holder = new ViewHolder();
                        holder.tv1 = (TextView) convertView.findViewById(R.id.tv1);
                        holder.image = (ImageView) convertView.findViewById(R.id.image);
                        break;
                    case 7:
                        convertView = l_Inflater.inflate(R.layout.sidebar_menu, null);
                        holder = new ViewHolder();
                        holder.tv1 = (TextView) convertView.findViewById(R.id.tv1);
                        holder.image = (ImageView) convertView.findViewById(R.id.image);
                        break;
                    case 8:
                        convertView = l_Inflater.inflate(R.layout.sidebar_menu, null);
                        holder = new ViewHolder();
                        holder.tv1 = (TextView) convertView.findViewById(R.id.tv1);
                        holder.image = (ImageView) convertView.findViewById(R.id.image);
                        break;
                    default:
                        break;
                }

                // The holder travels with the view as its tag, so a recycled view skips the
                // findViewById lookups.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Runs on every bind, fresh or recycled, so text, icon and click listener match the
            // current position and not the row the view was recycled from.
            switch (position) {
                case 0:
                    // The listener goes on the picture, not the whole row, so the coins, messages
                    // and logout areas keep their own clicks.
                    holder.image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MyProfileFragment nextFrag = new MyProfileFragment();

                            // Added to the back stack under the tag MY_PROFILE, so back pops this
                            // screen and restores what the content frame showed before.
                            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, nextFrag, "MY_PROFILE")

                                    .addToBackStack(null)

                                    .commit();

                            mDrawerLayout.closeDrawer(mDrawerList);

                            // With the flag false, onBackPressed pops this entry instead of
                            // opening the drawer.
                            inMainFragment = false;
                        }
                    });

                    // Each bind of row 0 hands its views to the activity fields, so the background
                    // tasks write into whichever profile view is currently shown.
                    userImage = holder.image;

                    holder.name.setText(Common.userName);
                    userName = holder.name;
                    premium = holder.star;
                    coinsTextView = holder.coins;
                    messagesTextView = holder.messages;

                    holder.llCoins.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                            alertDialogBuilder.setTitle("Kickquiz-Coins");
                            // %d takes the coins field at click time: with 120 the message reads
                            // "Du hast aktuell 120 Coins." followed by the question on a new line;
                            // before a successful fetch it shows 0.
                            alertDialogBuilder.setMessage(String.format("Du hast aktuell %d Coins.\nMöchtest du jetzt weitere Coins kaufen?", coins))
                                    .setCancelable(false)
                                    .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            startActivity(new Intent(context, GetCoinsActivity.class));
                                            mDrawerLayout.closeDrawer(mDrawerList);
                                        }
                                    })
                                    .setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }
                    });

                    // Like the profile picture, the messenger opens as a sub-screen on the back
                    // stack, tagged MESSENGER.
                    holder.llMessages.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MessengerOverviewFragment nextFrag = new MessengerOverviewFragment();

                            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, nextFrag, "MESSENGER")

                                    .addToBackStack(null)

                                    .commit();

                            mDrawerLayout.closeDrawer(mDrawerList);

                            inMainFragment = false;
                        }
                    });

                    // Every bind of row 0 starts two network requests, so each time the profile
                    // row is bound again, premium status, coins, picture and unread count are
                    // fetched again.
                    getPremiumStatus(false);
                    getMessagesCount();

                    holder.logout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                            alertDialogBuilder.setTitle("Logout");
                            alertDialogBuilder.setMessage("Möchtest du dich wirklich ausloggen?")
                                    .setCancelable(false)
                                    .setPositiveButton("Ausloggen", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            mDrawerLayout.closeDrawer(mDrawerList);
                                            // The session fields in Common are emptied before
                                            // Helper.setLoginDetails is called, so that call sees
                                            // the logged-out values.
                                            Common.login = false;
                                            Common.userName = "";
                                            Common.userEmail = "";
                                            Common.accessToken = "";
                                            Common.login_expire_date = "";
                                            Helper.setLoginDetails(context);
                                            // no Facebook session exists for users who did not log in via Facebook
                                            Session activeSession = Session.getActiveSession();
                                            if (activeSession != null)
                                                activeSession.closeAndClearTokenInformation();
                                            // The login screen is started without finishing this
                                            // activity.
                                            startActivity(new Intent(context, LoginNewNoBackPressActivity.class));
                                        }
                                    })
                                    .setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }
                    });

                    break;

                case 1:
                    holder.tv1.setText("HOME");
                    holder.image.setImageDrawable(getResources().getDrawable(R.drawable.sidebar_icon_home));

                    convertView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            SwitchToFragment(new StartViewFragment(), false);
                            SetTitle(0);

                        }
                    });
                    break;
                case 2:
                    holder.tv1.setText("NEUES DUELL");
                    holder.image.setImageDrawable(getResources().getDrawable(R.drawable.sidebar_icon_ball));

                    convertView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            SwitchToFragment(new NewGameFragment(), false);
                            SetTitle(1);

                        }
                    });
                    break;
                case 3:
                    holder.tv1.setText("HIGHSCORE RACES");
                    holder.image.setImageDrawable(getResources().getDrawable(R.drawable.sidebar_pokal));

                    convertView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                           SwitchToFragment(new HighScoreRaceOverviewFragment(), false);
                            SetTitle(2);

                        }
                    });
                    break;
                case 4:
                    holder.tv1.setText("MEINE SPIELE");
                    holder.image.setImageDrawable(getResources().getDrawable(R.drawable.sidebar_icon_zu));

                    convertView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            SwitchToFragment(new MyGamesFragment(), false);
                            SetTitle(3);

                        }
                    });
                    break;
                case 5:
                    holder.tv1.setText("STATISTIK CENTER");
                    holder.image.setImageDrawable(getResources().getDrawable(R.drawable.sidebar_icon_stats));

                    convertView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // The statistics screen is not opened directly: each tap first fetches
                            // player details, and getPremiumStatus then opens StatsFragment or
                            // GetPremiumActivity once the request returns.
                            getPremiumStatus(true);
                        }
                    });
                    break;
                case 6:
                    holder.tv1.setText("MEIN ACCOUNT");
                    holder.image.setImageDrawable(getResources().getDrawable(R.drawable.sidebar_icon_account));

                    convertView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            SwitchToFragment(new MyAccountFragment(), false);
                            SetTitle(5);
                        }
                    });
                    break;
                case 7:
                    holder.tv1.setText("SO GEHT'S");
                    holder.image.setImageDrawable(getResources().getDrawable(R.drawable.sidebar_icon_faq));

                    convertView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            SwitchToFragment(new HowToFragment(), false);
                            SetTitle(6);

                        }
                    });
                    break;
                case 8:
                    holder.tv1.setText("FEEDBACK");
                    holder.image.setImageDrawable(getResources().getDrawable(R.drawable.sidebar_icon_feedback));

                    convertView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            SwitchToFragment(new FeedbackFragment(), false);
                            SetTitle(6);

                        }
                    });
                    break;
                default:
                    break;
            }

            return convertView;
        }

        /**
         * Shared by both row layouts: a menu row fills only tv1 and image, while the profile row
         * fills image and all the other fields.
         */
        class ViewHolder {
            TextView tv1, name, coins, messages, logout;
            ImageView image, star, coinsImage, messagesImage;
            LinearLayout llCoins, llMessages;
        }

    }

    /**
     * Plain pair of an int icon and a String name, stored as given by the constructor.
     */
    public class ObjectDrawerItem {

        public int icon;
        public String name;

        // Constructor.
        public ObjectDrawerItem(int icon, String name) {
            this.icon = icon;
            this.name = name;
        }

    }

    /**
     * Does nothing while toolbar is null, as during the call early in onCreate.
     */
    public void SetTitle(int pos) {
        if (toolbar != null) {
            switch (pos) {
                case 0:
                    toolbar.setTitle("");
                case 1:
                    toolbar.setTitle("NEUES DUELL");
                case 2:
                    toolbar.setTitle("HIGHSCORE RACES");
                case 3:
                    toolbar.setTitle("MEINE SPIELE");
                case 4:
                    toolbar.setTitle("STATISTIK CENTER");
                case 5:
                    toolbar.setTitle("MEIN ACCOUNT");
                case 6:
                    toolbar.setTitle("SO GEHT'S");
                case 7:
                    toolbar.setTitle("FEEDBACK");
                    break;
            }
            toolbar.setTitle("KICKQUIZ");
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Applying pending transactions first makes the back stack reflect commits that are still
        // queued before the flag and count are read.
        fragmentManager.executePendingTransactions();
        if (inMainFragment)
        {
            if (inMainFragment) {
                // On a top-level screen the first back opens the drawer; a back with the drawer
                // open shows a toast and arms exit, and another back within three seconds finishes
                // the activity.
                if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
                    if (exit) {
                        finish();
                    } else {
                        Toast.makeText(this,
                                "Erneut zurück klicken, um die App zu schließen.",
                                Toast.LENGTH_SHORT).show();
                        exit = true;
                        // The Handler is created on the main thread, where onBackPressed runs; the
                        // runnable disarms exit after 3 * 1000 = 3000 ms.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                exit = false;

                            }
                        }, 3 * 1000);

                    }
                } else
                    mDrawerLayout.openDrawer(mDrawerList);
            } else
                super.onBackPressed();
        }
        else {
            fragmentManager.executePendingTransactions();
            // popBackStack is asynchronous, so the following executePendingTransactions applies
            // the pop before the entry count is read.
            fragmentManager.popBackStack();
            fragmentManager.executePendingTransactions();

            // Once the stack is empty, the drawer indicator comes back (it was hidden by
            // SwitchToFragment with lowLevel = true) and back offers the drawer and exit again.
            if (fragmentManager.getBackStackEntryCount() < 1) {
                mDrawerToggle.setDrawerIndicatorEnabled(true);
                inMainFragment = true;
            }
        }
    }

    /**
     * Fetches player details with the stored bearer token; onClickStats true routes to the
     * statistics screen or the premium purchase screen, false refreshes the star, coin count and
     * picture in the drawer header.
     */
    public void getPremiumStatus(final boolean onClickStats) {

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(final Void... params) {
                JSONParser jsonParser = new JSONParser();
                JSONObject jsonResponse = jsonParser.makeHttpRequestWithBearer(
                        Common.url_get_player_details, "GET", null, Common.accessToken);

                // A null response leaves isPremium, coins and userImageString at their earlier
                // values.
                if (jsonResponse != null) {
                    try {
                        boolean isError = false;
                        // A response without an IsError key counts as a success.
                        if (jsonResponse.has("IsError")) {
                            isError = jsonResponse.getBoolean("IsError");
                        }
                        if (!isError) {
                            // The reads run in order, so a missing Coins key throws after
                            // isPremium is already updated, leaving coins and the picture URL from
                            // the previous fetch.
                            isPremium = jsonResponse.getBoolean("IsPremium");
                            coins  = jsonResponse.getInt("Coins");
                            userImageString = jsonResponse.getString("PictureURL");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The result is always null; onPostExecute works from the fields instead.
                return null;
            }

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected void onPostExecute(String event_like_status) {
                // onPostExecute runs on the main thread, so switching fragments and touching views
                // is allowed here.
                if (onClickStats) {
                    if (isPremium) {
                        SwitchToFragment(new StatsFragment(), false);
                        SetTitle(3);
                    } else
                        startActivity(new Intent(context, GetPremiumActivity.class));
                }
                else {
                    if (isPremium)
                        premium.setImageDrawable(getResources().getDrawable(R.drawable.sidebar_icon_staractive));
                    else {
                        premium.setImageDrawable(getResources().getDrawable(R.drawable.sidebar_icon_starinactive));
                        // Only in this non-premium branch does the star get a listener that opens
                        // the premium purchase screen.
                        premium.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(context, GetPremiumActivity.class));
                            }
                        });
                    }

                    // The count is shown as plain digits, for example 120 becomes "120".
                    coinsTextView.setText(String.valueOf(coins));
                    // Skips null, empty and the literal text "null", so a load is started only for
                    // a non-empty URL string.
                    if (userImageString != null && !userImageString.isEmpty() && !userImageString.equals("null"))
                        imageLoader.displayImage(userImageString, userImage);
                }
            }
        }.execute();
    }

    /**
     * Same request pattern as getPremiumStatus against the messages-count URL; a missing IsError
     * counts as success, and a failed or error response leaves messages at its last value, which
     * starts at 0.
     */
    public void getMessagesCount() {

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(final Void... params) {
                JSONParser jsonParser = new JSONParser();
                JSONObject jsonResponse = jsonParser.makeHttpRequestWithBearer(
                        Common.url_get_messages_count, "GET", null, Common.accessToken);

                if (jsonResponse != null) {
                    try {
                        boolean isError = false;
                        if (jsonResponse.has("IsError")) {
                            isError = jsonResponse.getBoolean("IsError");
                        }
                        if (!isError) {
                            messages = jsonResponse.getInt("UnreadMessagesCount");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected void onPostExecute(String result) {
                // Shows the count the background thread stored in messages; the unused result
                // parameter is always null.
                messagesTextView.setText(String.valueOf(messages));
            }
        }.execute();
    }

    protected void onResume() {
        super.onResume();
        // Marks the app as in the foreground through the shared Common flag on every resume.
        Common.isActive = true;
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Runs each time the fragments resume, for instance after returning from the coins or
        // premium purchase screen, so the header refetches coins, premium status and picture.
        getPremiumStatus(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

}

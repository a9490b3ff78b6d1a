package opg360.de.kickquiz.activities.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.common.Common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the user's chat partners in a list. The list is loaded from the server each time the view
 * is created, and tapping an entry opens that chat.
 */
public class MessengerOverviewFragment extends Fragment {

    Context context;
    ImageLoader imageLoader;
    Dialog dialog;
    TextView noChat;
    ArrayList<ChatPartner> chatPartners = new ArrayList<>();
    ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.messenger_overview_activity, container, false);

        //stores current context
        context = getActivity();

        //loads default imageloader
        imageLoader = ImageLoader.getInstance();

        noChat = (TextView) rootView.findViewById(R.id.noChat);
        listView = (ListView) rootView.findViewById(R.id.listView);

        ((MainActivity) getActivity()).toolbar.setTitle("NACHRICHTEN");

        // Starts the load on every view creation, including when the user returns here through the
        // back stack, so the list is always fetched again.
        getOverview();

        return rootView;
    }

    // The data stays while paused: the adapter still shows it when the screen comes back, and
    // the next load replaces it.
    @Override
    public void onPause() {
        super.onPause();
    }

    // A load still running must not leave its dialog behind the view.
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (dialog != null) dialog.dismiss();
    }

    //method getOverview
    //fetches a list of all chat partners and creates objects
    public void getOverview() {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                // The four-argument show() makes a dialog that can't be cancelled, so it stays on
                // screen until onPostExecute dismisses it.
                dialog = ProgressDialog.show(context, null, "Lädt...", true);
            }

            @Override
            protected void onPostExecute(String result) {
                // The user has left (e.g. rotated): the dialog went with the view, nothing to fill
                if (getActivity() == null) return;
                //while on onPost the dialog should disappear and the listview should be filled
                dialog.dismiss();
                // Runs on the UI thread after the background load ends. It builds a new adapter
                // each time, so the list shows whatever chatPartners holds at that moment.
                fillListView();
            }

            @Override
            protected String doInBackground(Void... params) {
                //creates a new instance of class JSONParser
                JSONParser jsonParser = new JSONParser();

                //method makeHTTPRequestWithBearer --> returns a json object
                JSONObject jsonObject = jsonParser.makeHttpRequestWithBearer(Common.url_get_chat_overview, "GET", null, Common.accessToken);

                //if data can be fetched then it should check the data
                if (jsonObject != null) {
                    //if chatPartners already contains entries then it should remove all objects
                    if (chatPartners != null && chatPartners.size() > 0)
                        chatPartners.clear();
                    // If any entry lacks a key or has a wrong type, the exception stops the loop.
                    // Entries added before it stay in the list and the rest are dropped.
                    try {
                        //creates json array and fetches "ChatOverviewItemList"
                        JSONArray chatPartnerArr = jsonObject.getJSONArray("ChatOverviewItemList");

                        //iterates over all chatPartners and creates object "ChatPartner"
                        //then this object adds to the arraylist chatPartners
                        for (int i = 0; i < chatPartnerArr.length(); i++) {
                            JSONObject currChatPartner = chatPartnerArr.getJSONObject(i);
                            // getString turns a JSON null into the text "null". That is why
                            // getView treats "null" as a missing picture.
                            chatPartners.add(new ChatPartner(currChatPartner.getBoolean("LastMessageSentByMe"), currChatPartner.getString("LastSenderUsername"),
                                    currChatPartner.getInt("UnreadMessagesCount"), currChatPartner.getString("ChatPartnerUsername"), currChatPartner.getString("LastDate"),
                                    currChatPartner.getString("LastMessage"), currChatPartner.getInt("LastMessageId"), currChatPartner.getString("ChatPartnerPictureURL")));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The result is not used. If the request returned null, the list is neither
                // cleared nor refilled, and the previous contents are shown.
                return null;
            }
        }.execute();
    }

    //method fillListView
    //calls the custom chatAdapter and fills the list with entries
    public void fillListView() {
        //creates a new class ListAdapterMessenger
        ListAdapterMessenger listAdapter = new ListAdapterMessenger(context);
        //sets the adapter to the listview
        listView.setAdapter(listAdapter);

        //if there are chat partners the "noChat" textview shouldn't be displayed
        if (chatPartners != null && chatPartners.size() > 0) noChat.setVisibility(View.GONE);
        else noChat.setVisibility(View.VISIBLE);
    }

    //creates a custom chatadapter
    public class ListAdapterMessenger extends BaseAdapter {

        //LayoutInflater
        private LayoutInflater l_Inflater;

        //Screenheight
        int screenHeight = 0;

        //Constructor
        //creates the Inflater
        public ListAdapterMessenger(Context context) {
            l_Inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Reads the fragment's field each time, not a copy, so replacing chatPartners changes
            // what the adapter reports.
            return chatPartners.size();
        }

        @Override
        public Object getItem(int position) {
            return chatPartners.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids follow list order and are not tied to a
            // partner.
            return position;
        }

        //method getView
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            //holds the views of the entry
            final ViewHolder holder;

            //if convertview is null then a new view should be created
            if (convertView == null) {
                //view should be inflated
                convertView = l_Inflater.inflate(R.layout.chat_overview_adapter, null);

                //creates instance of the viewholder
                holder = new ViewHolder();

                //looks up the views of the entry
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.lastDate = (TextView) convertView.findViewById(R.id.lastDate);
                holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
                holder.lastMessage = (TextView) convertView.findViewById(R.id.lastMessage);

                //stores the viewholder as tag
                convertView.setTag(holder);
            } else {
                //reads the viewholder from the tag
                holder = (ViewHolder) convertView.getTag();
            }
            //gets the chat partner of this position
            final ChatPartner currPartner = chatPartners.get(position);
            //sets the data from class ChatPartner to the view
            holder.name.setText(currPartner.chatPartnerUsername);
            // Converts the raw server timestamp on every bind. See getDateFormatted for the
            // fallback when it can't be parsed.
            holder.lastDate.setText(getDateFormatted(currPartner.lastDate));
            holder.lastMessage.setText(currPartner.lastMessage);
            //if no picture is available then a default picture should be loaded
            if (currPartner.chatPartnerPicture == null || currPartner.chatPartnerPicture.isEmpty() || currPartner.chatPartnerPicture.equals("null")) {
                // Used when the picture URL is null, empty or the literal text "null".
                holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.avatar_platzhalter));
            } else {
                //otherwise the picture should be displayed
                imageLoader.displayImage(currPartner.chatPartnerPicture, holder.imageView);
            }
            //while clicking on the entry the fragment messenger should appear
            convertView.setOnClickListener(new View.OnClickListener() {
                // A new listener is attached on every bind. When a view is recycled, this replaces
                // the listener that pointed to the row's previous partner.
                @Override
                public void onClick(View v) {
                    //creates a new bundle with the username as value
                    Bundle bundle = new Bundle();
                    // Only the partner's username is passed on to the chat screen.
                    bundle.putString("username", currPartner.chatPartnerUsername);
                    //creates a new instance of the fragment "MessengerFragment"
                    MessengerFragment nextFrag = new MessengerFragment();
                    nextFrag.setArguments(bundle);
                    //calls the new fragment "MessengerFragment"
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.content_frame, nextFrag, "MESSENGER")
                            .addToBackStack(null)
                            .commit();
                }
            });
            //sets the action bar title to "NACHRICHTEN"
            getActivity().setTitle("NACHRICHTEN");

            return convertView;
        }

        //definition of the viewholder
        class ViewHolder {
            TextView name;
            TextView lastDate;
            TextView lastMessage;
            ImageView imageView;
        }
    }

    //while onResume the actionbar title should be "NACHRICHTEN"
    @Override
    public void onResume() {
        super.onResume();

        //sets the action bar title to "NACHRICHTEN"
        getActivity().setTitle("NACHRICHTEN");
    }

    //method getDateFormatted
    //converts the server date into the displayed date format
    public String getDateFormatted(String date) {
        // The timestamp has no zone part, so it is read in the device's default time zone.
        DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMANY);
        DateFormat outputFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        // Defaults to the current time. If parsing fails, the row shows "now" instead of the
        // server date.
        Date parsed = new Date();
        try {
            parsed = inputFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String outputText = outputFormat.format(parsed);
        // The result always carries the "Letzte Aktivität: " prefix, even when the fallback time
        // is used.
        return String.format("Letzte Aktivität: %s", outputText);
    }

    //class chat partner
    public class ChatPartner {
        /**
         * The field defaults are overwritten by the constructor. lastDate keeps the raw server
         * string and is formatted only when shown.
         */
        public boolean lastMessageSentByMe = false;
        public String lastSenderUsername = "";
        public int unreadMessagesCount = 0;
        public String chatPartnerUsername = "";
        public String lastDate = "";
        public String lastMessage = "";
        public int lastMessageID = 0;
        public String chatPartnerPicture = "";

        //constructor for value storing
        public ChatPartner(boolean lastMessageSentByMe, String lastSenderUsername, int unreadMessagesCount, String chatPartnerUsername, String lastDate, String lastMessage, int lastMessageID, String chatPartnerPicture) {
            this.lastMessageSentByMe = lastMessageSentByMe;
            this.lastSenderUsername = lastSenderUsername;
            this.unreadMessagesCount = unreadMessagesCount;
            this.chatPartnerUsername = chatPartnerUsername;
            this.lastDate = lastDate;
            this.lastMessage = lastMessage;
            this.lastMessageID = lastMessageID;
            this.chatPartnerPicture = chatPartnerPicture;
        }
    }

}

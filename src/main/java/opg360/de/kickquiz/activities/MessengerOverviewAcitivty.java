/*
 * Lists the user's conversations, one row per chat partner, from the server's chat overview, and
 * opens MessengerActivity for the partner that is tapped. getOverview shows a non-cancelable
 * progress dialog and fetches ChatOverviewItemList on a worker thread into a list of its own. On
 * the UI thread it then replaces chatPartners and calls fillListView, which installs a new
 * adapter. The adapter reads chatPartners directly and loads partner pictures through the shared
 * ImageLoader instance. The list is loaded on create and reloaded on restart, so returning from a
 * chat refreshes it.
 */
package opg360.de.kickquiz.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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

public class MessengerOverviewAcitivty extends Activity
{
    ListView listView;
    Context context;
    Dialog dialog;

    ImageView back;
    ImageView refresh;

    TextView noChat;

    /**
     * Changed only in onPostExecute and read by the adapter; a new adapter is set after every
     * change.
     */
    ArrayList<ChatPartner> chatPartners = new ArrayList<ChatPartner>();

    ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // ImageLoader.getInstance returns the library's singleton, which must be initialized with
        // ImageLoader.init before displayImage runs, or that call throws.
        imageLoader = ImageLoader.getInstance();

        setContentView(R.layout.messenger_overview_activity);

        context = this;

        noChat       = (TextView) findViewById(R.id.noChat);

        listView = (ListView) findViewById(R.id.listView);

        getOverview();
    }

    public void getOverview()
    {
        new AsyncTask<Void, Void, String>()
        {
            // The loaded overview (null without a response), read by no adapter until onPostExecute
            ArrayList<ChatPartner> loaded;

            @Override
            protected void onPreExecute()
            {
                // This overload is not cancelable, so the dialog stays up until onPostExecute or
                // onDestroy dismisses it.
                dialog = ProgressDialog.show(context, null, "L\u00e4dt...", true);
            }

            @Override
            protected void onPostExecute(String result)
            {
                // Dismissed before the list is refreshed, whether or not the request succeeded.
                dialog.dismiss();
                if (loaded != null)
                {
                    chatPartners.clear();
                    chatPartners.addAll(loaded);
                }
                fillListView();
            }

            @Override
            protected String doInBackground(Void... params)
            {
                JSONParser jsonParser = new JSONParser();
                JSONObject jsonObject = jsonParser.makeHttpRequestWithBearer(Common.url_get_chat_overview, "GET", null, Common.accessToken);

                if (jsonObject != null)
                {
                    // The list is replaced only once a response has arrived, so a failed request
                    // keeps the previous overview.
                    loaded = new ArrayList<ChatPartner>();

                    try
                    {
                        JSONArray chatPartnerArr = jsonObject.getJSONArray("ChatOverviewItemList");
                        for (int i = 0; i < chatPartnerArr.length(); i++)
                        {
                            JSONObject currChatPartner = chatPartnerArr.getJSONObject(i);

                            // Each item holds a summary of the conversation's last message plus
                            // the partner's name and picture URL. A missing field ends the loop
                            // with a JSONException, and the rows parsed so far still replace the
                            // list.
                            loaded.add(new ChatPartner(currChatPartner.getBoolean("LastMessageSentByMe"), currChatPartner.getString("LastSenderUsername"), currChatPartner.getInt("UnreadMessagesCount"),
                                    currChatPartner.getString("ChatPartnerUsername"), currChatPartner.getString("LastDate"), currChatPartner.getString("LastMessage"), currChatPartner.getInt("LastMessageId"),
                                    currChatPartner.getString("ChatPartnerPictureURL")));
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }

                return null;
            }
        }.execute();
    }

    /**
     * A new adapter is built after every load; the empty-state label shows when no conversation is
     * loaded.
     */
    public void fillListView()
    {
        ListAdapterMessenger listAdapter = new ListAdapterMessenger(context);

        listView.setAdapter(listAdapter);

        if(chatPartners != null && chatPartners.size() > 0)
        {
            noChat.setVisibility(View.GONE);
        }
        else
        {
            noChat.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One row per chat partner shows name, last activity time, last message and picture; tapping
     * the row opens that conversation.
     */
    public class ListAdapterMessenger extends BaseAdapter
    {
        int screenHeight = 0;
        private LayoutInflater l_Inflater;

        public ListAdapterMessenger(Context context)
        {
            l_Inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount()
        {
            return chatPartners.size();
        }

        @Override
        public Object getItem(int position)
        {
            return chatPartners.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final ViewHolder holder;

            if (convertView == null)
            {
                convertView = l_Inflater.inflate(R.layout.chat_overview_adapter, null);

                holder = new ViewHolder();

                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.lastDate = (TextView) convertView.findViewById(R.id.lastDate);
                holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
                holder.lastMessage = (TextView) convertView.findViewById(R.id.lastMessage);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            final ChatPartner currPartner = chatPartners.get(position);

            holder.name.setText(currPartner.chatPartnerUsername);
            holder.lastDate.setText(getDateFormatted(currPartner.lastDate));
            holder.lastMessage.setText(currPartner.lastMessage);

            // A picture URL that is null, empty or the text "null" gets the placeholder. Setting
            // the placeholder explicitly also clears the previous partner's picture from a
            // recycled row.
            if(currPartner.chatPartnerPicture != null && !currPartner.chatPartnerPicture.isEmpty() && !currPartner.chatPartnerPicture.equals("null"))
            {
                imageLoader.displayImage(currPartner.chatPartnerPicture, holder.imageView);
            }
            else
            {
                holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.avatar_platzhalter));
            }

            // The listener is set again on every bind, so a recycled row opens the partner it now
            // shows rather than the one it was created for.
            convertView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(context, MessengerActivity.class);
                    // MessengerActivity reads this extra as its chat partner.
                    intent.putExtra("username", currPartner.chatPartnerUsername);
                    startActivity(intent);
                }
            });

            return convertView;
        }

        class ViewHolder
        {
            TextView name;
            ImageView imageView;
            TextView lastDate;
            TextView lastMessage;
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Reloads when the activity comes back from the stopped state, for example after a chat in
        // MessengerActivity, so the last message and time are current.
        getOverview();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A load still running must not leave its dialog behind this screen.
        if (dialog != null)
        {
            dialog.dismiss();
        }
    }

    /**
     * Converts the server timestamp, pattern yyyy-MM-dd'T'HH:mm:ss, to dd.MM.yyyy HH:mm behind the
     * label "Letzte Aktivität: ". Text that cannot be parsed shows the current time, because
     * parsed keeps its new Date() value.
     */
    public String getDateFormatted(String date)
    {
        DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMANY);
        DateFormat outputFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

        Date parsed = new Date();
        try
        {
            parsed = inputFormat.parse(date);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        String outputText = outputFormat.format(parsed);

        return String.format("Letzte Aktivit\u00e4t: %s", outputText);
    }

    /**
     * Summary of one conversation as sent by the server; the adapter displays only
     * chatPartnerUsername, lastDate, lastMessage and chatPartnerPicture.
     */
    public class ChatPartner
    {
        public boolean lastMessageSentByMe = false;
        public String lastSenderUsername = "";
        public int unreadMessagesCount = 0;
        public String chatPartnerUsername = "";
        public String lastDate = "";
        public String lastMessage = "";
        public int lastMessageID = 0;
        public String chatPartnerPicture = "";

        public ChatPartner(boolean lastMessageSentByMe, String lastSenderUsername, int unreadMessagesCount, String chatPartnerUsername, String lastDate, String lastMessage, int lastMessageID, String chatPartnerPicture)
        {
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

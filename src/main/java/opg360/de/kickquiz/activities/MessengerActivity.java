/*
 * Shows the conversation with one chat partner, named by the "username" intent extra, and posts
 * new messages to the server with the bearer token from Common. Each server call runs in an
 * AsyncTask whose background step fills only a list of its own. The shared chat list is changed
 * only in onPostExecute, on the UI thread, and ListAdapterMessenger reads it directly. getOverview
 * replaces chat with the full history and then fillListView builds a new adapter, while
 * sendMessage appends the server's copy of a sent message and refreshes the current adapter. The
 * history is loaded on create and reloaded on restart, and also when a "chat_notification"
 * broadcast arrives while the screen is in the foreground.
 */
package opg360.de.kickquiz.activities;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import opg360.de.kickquiz.R;
import opg360.de.kickquiz.adapter.JSONParser;
import opg360.de.kickquiz.common.Common;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessengerActivity extends AppCompatActivity
{
    ListView listView;
    Context context;
    Dialog dialog;
    TextView noChat;
    ImageView send;
    EditText message;
    String chatPartner;

    /**
     * The single list the adapter reads; it is changed only in onPostExecute, and each change is
     * followed by a new adapter (getOverview) or by notifyDataSetChanged (sendMessage).
     */
    ArrayList<Chat> chat = new ArrayList<Chat>();
    /**
     * Replaced by a new instance on every fillListView call; sendMessage notifies whichever
     * instance is current when its task finishes.
     */
    ListAdapterMessenger listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.messenger_activity);

        context = this;

        // This username keys both requests: it forms the path segment of the history request and
        // the ReceiverUsername field of a sent message. MessengerOverviewAcitivty puts it into the
        // intent when a row is tapped.
        chatPartner = getIntent().getExtras().getString("username");

        noChat       = (TextView) findViewById(R.id.noChat);

        send = (ImageView) findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sendMessage();
            }
        });

        message = (EditText) findViewById(R.id.message);
        // After each edit, the send button is shown for non-empty text and hidden for empty text,
        // so once typing has begun an empty field cannot be sent.
        message.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if(!message.getText().toString().isEmpty())
                {
                    send.setVisibility(View.VISIBLE);
                }
                else
                {
                    send.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        listView = (ListView) findViewById(R.id.listView);

        // The load is only started here; its onPostExecute runs later on the UI thread, after
        // onCreate has returned and the toolbar is set up.
        getOverview();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            toolbar.setTitle("NACHRICHTEN");
            setSupportActionBar(toolbar);
        }
        // Shows the up arrow, whose android.R.id.home click onOptionsItemSelected turns into
        // finish().
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Posts the typed text to the server and appends the stored message the server returns to the
     * conversation.
     */
    public void sendMessage()
    {
        new AsyncTask<String, Void, String>()
        {
            // The server's copy of the message, read by no adapter until onPostExecute adds it to chat
            ArrayList<Chat> sent = new ArrayList<Chat>();

            @Override
            protected void onPreExecute()
            {
                // The text was read on the UI thread and handed to this task by execute(). The
                // field is cleared at once so the next message starts from an empty field.
                message.setText("");
            }

            @Override
            protected void onPostExecute(String result)
            {
                // Appending keeps the loaded history and puts the new message last. If the request
                // or the parsing failed, sent is empty and chat is unchanged, but the empty-state
                // label is still recomputed.
                chat.addAll(sent);
                // Because fillListView set TRANSCRIPT_MODE_ALWAYS_SCROLL, this change also scrolls
                // the list to the new last item.
                listAdapter.notifyDataSetChanged();
                if(chat != null && chat.size() > 0)
                {
                    noChat.setVisibility(View.GONE);
                }
                else
                {
                    noChat.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected String doInBackground(String... params)
            {
                // The form fields sent with the POST: the recipient from the intent extra and the
                // text captured when execute() was called.
                List<NameValuePair> searchParams = new ArrayList<NameValuePair>();
                searchParams.add(new BasicNameValuePair("ReceiverUsername", chatPartner));
                searchParams.add(new BasicNameValuePair("Message", params[0]));

                JSONParser jsonParser = new JSONParser();
                // Runs on the worker thread; a null result skips the parsing and leaves sent
                // empty.
                JSONObject jsonObject = jsonParser.makeHttpRequestWithBearer(Common.url_send_message, "POST", searchParams, Common.accessToken);

                if (jsonObject != null)
                {
                    try
                    {
                        // The response holds the stored message under SentChatItem, with the same
                        // fields as a history item, so it is shown like one. All fields are read
                        // before sent.add, so a missing field throws JSONException and nothing is
                        // added.
                        JSONObject sentItem = jsonObject.getJSONObject("SentChatItem");
                        sent.add(new Chat(sentItem.getBoolean("SentByMe"), sentItem.getString("SenderUsername"), sentItem.getString("Date"), sentItem.getString("Message"), sentItem.getInt("MessageId")));
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }

                // The result is not used; onPostExecute reads the message from sent.
                return null;
            }
        }.execute(message.getText().toString());
    }

    /**
     * Loads the whole conversation with chatPartner and, on the UI thread, swaps it into chat and
     * rebuilds the list. It is called from onCreate, onRestart and the broadcast receiver.
     */
    public void getOverview()
    {
        new AsyncTask<Void, Void, String>()
        {
            // The loaded history (null without a response), read by no adapter until onPostExecute
            ArrayList<Chat> loaded;

            @Override
            protected void onPreExecute()
            {
            }

            @Override
            protected void onPostExecute(String result)
            {
                if (loaded != null)
                {
                    chat.clear();
                    chat.addAll(loaded);
                }
                fillListView();
            }

            @Override
            protected String doInBackground(Void... params)
            {
                JSONParser jsonParser = new JSONParser();
                JSONObject jsonObject = null;
                try
                {
                    // The username becomes a path segment. URLEncoder produces form encoding,
                    // where a space becomes "+", so each "+" is turned into "%20". A literal plus
                    // in the name was already encoded as "%2B" and is left alone. For example,
                    // "red fox" becomes "red+fox" and then "red%20fox". UTF-8 is always supported,
                    // so the catch only satisfies the checked exception.
                    jsonObject = jsonParser.makeHttpRequestWithBearer(String.format("%s/%s", Common.url_get_chat_partner, URLEncoder.encode(chatPartner, "utf-8").replace("+", "%20")), "GET", null, Common.accessToken);
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }

                if (jsonObject != null)
                {
                    // The old messages are replaced only once a response has arrived, so a failed
                    // request keeps the previous messages on screen.
                    loaded = new ArrayList<Chat>();

                    try
                    {
                        JSONArray chatPartnerArr = jsonObject.getJSONArray("ChatItemList");
                        for (int i = 0; i < chatPartnerArr.length(); i++)
                        {
                            JSONObject currChatPartner = chatPartnerArr.getJSONObject(i);

                            // Items are added in the order of ChatItemList, which is also the
                            // display order. If an item lacks a field, the JSONException ends the
                            // loop, and the items read before it still replace the history.
                            loaded.add(new Chat(currChatPartner.getBoolean("SentByMe"), currChatPartner.getString("SenderUsername"), currChatPartner.getString("Date"), currChatPartner.getString("Message"), currChatPartner.getInt("MessageId")));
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
     * Builds a fresh adapter over chat, jumps to the newest message and shows the empty-state
     * label when there are no messages.
     */
    public void fillListView()
    {
        listAdapter = new ListAdapterMessenger(context);

        listView.setAdapter(listAdapter);

        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL); // Scroll to the end of the list if a new item is added
        listView.setSelection(listAdapter.getCount() - 1);                  // Setzt die Listview ans Ende (DESC)

        if(chat != null && chat.size() > 0)
        {
            noChat.setVisibility(View.GONE);
        }
        else
        {
            noChat.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Renders chat with two row layouts: one for the user's own messages and one for the
     * partner's.
     */
    public class ListAdapterMessenger extends BaseAdapter
    {
        private LayoutInflater l_Inflater;

        public ListAdapterMessenger(Context context)
        {
            l_Inflater = LayoutInflater.from(context);
        }

        @Override
        public int getViewTypeCount()
        {
            // With two types, the ListView recycles a row only into a row of the same type, so a
            // convertView handed to getView has the layout that matches the message's sender.
            return 2;
        }

        @Override
        public int getItemViewType(int position)
        {
            // Type 0 is a message sent by the user (chat_adapter layout); type 1 is one from the
            // partner (chat_partner_adapter layout).
            return chat.get(position).sentByMe ? 0 : 1;
        }

        @Override
        public int getCount()
        {
            return chat.size();
        }

        @Override
        public Object getItem(int position)
        {
            return chat.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The position serves as the id; rows are not tied to messageID.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            int type = getItemViewType(position);
            final ViewHolder holder;

            // Both layouts need TextViews with the ids message and date, because the same
            // ViewHolder lookup serves both types.
            if (convertView == null)
            {
                if(type == 0)
                {
                    convertView = l_Inflater.inflate(R.layout.chat_adapter, null);
                }
                else
                {
                    convertView = l_Inflater.inflate(R.layout.chat_partner_adapter, null);
                }

                holder = new ViewHolder();

                holder.message = (TextView) convertView.findViewById(R.id.message);
                holder.date = (TextView) convertView.findViewById(R.id.date);

                // The holder is stored on the row, so a recycled row skips the findViewById
                // lookups.
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            Chat currMessage = chat.get(position);

            holder.message.setText(currMessage.message);
            holder.date.setText(getDateFormatted(currMessage.date));

            return convertView;
        }

        class ViewHolder
        {
            TextView message;
            TextView date;
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Reloads the history when the activity comes back from the stopped state, so messages
        // that arrived meanwhile are shown.
        getOverview();
    }

    /**
     * Turns the server timestamp, pattern yyyy-MM-dd'T'HH:mm:ss, into weekday, day, month name,
     * year and time, with names in the device's default locale. Both formats use the default time
     * zone, so the clock time is shown as the server sent it. Text that cannot be parsed shows the
     * current time, because parsed keeps its new Date() value.
     */
    public String getDateFormatted(String date)
    {
        DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMANY);
        DateFormat outputFormat = new SimpleDateFormat("EEEE, dd. MMMM yyyy HH:mm");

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

        return outputText;
    }

    //=============================================================================================
    //region REGISTER / UNREGISTER RECEIVER

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        // Runs on the UI thread when a "chat_notification" broadcast arrives: it reloads the
        // history and cancels the notification posted under id 219402.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            getOverview();

            NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(219402);
        }
    };

    @Override
    public void onResume()
    {
        super.onResume();
        // Registered here and unregistered in onPause, so broadcasts are handled only while the
        // screen is in the foreground. The two calls must stay paired, because unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        context.registerReceiver(mMessageReceiver, new IntentFilter("chat_notification"));
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        context.unregisterReceiver(mMessageReceiver);
    }

    //endregion
    //=============================================================================================
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow closes this screen; any other item goes to the default handling.
        boolean ret = true;
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            finish();
        }
        else
        {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    /**
     * One message as read from the server. sentByMe picks the row layout, and only message and
     * date are displayed.
     */
    public class Chat
    {
        public boolean sentByMe = false;
        public String senderUsername = "";
        public String date = "";
        public String message = "";
        public int messageID = 0;

        public Chat(boolean sentByMe, String senderUsername, String date, String message, int messageID)
        {
            this.sentByMe = sentByMe;
            this.senderUsername = senderUsername;
            this.date = date;
            this.message = message;
            this.messageID = messageID;
        }
    }
}

/*
 * Shows the conversation with one chat partner and sends new messages to them. onCreateView reads
 * the partner name from the fragment arguments, wires the send button, which is visible only while
 * the input has text, and starts getOverview. getOverview loads the conversation in the background
 * and replaces the shared chat list, then fillListView attaches a fresh adapter and scrolls to the
 * newest row. sendMessage posts the typed text and appends the item the server returns to the same
 * list. While the fragment is resumed, a "chat_notification" broadcast reloads the conversation.
 * The cast in onCreateView requires the host activity to be a MainActivity.
 */
package opg360.de.kickquiz.activities.fragments;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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

public class MessengerFragment extends Fragment {
    Dialog dialog;
    Context context;
    ListView listView;
    TextView noChat;
    ImageView back;
    ImageView send;
    String chatPartner;
    EditText message;
    ListAdapterMessenger listAdapter;
    /**
     * The shared conversation list. The adapter reads it by position, and both tasks change it
     * only in onPostExecute on the UI thread.
     */
    ArrayList<Chat> chat = new ArrayList<Chat>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.messenger_activity_without_toolbar, container, false);
        this.context = getActivity();
        Bundle bundle = this.getArguments();
        if(bundle != null) {
            this.chatPartner = bundle.getString("username");
        }

        this.noChat = (TextView) v.findViewById(R.id.noChat);
        this.send = (ImageView) v.findViewById(R.id.send);
        this.send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        this.message = (EditText) v.findViewById(R.id.message);
        this.message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The field's text equals s here, so the send button appears once a character is
                // typed and disappears when the input is emptied.
                if(!message.getText().toString().isEmpty())
                    send.setVisibility(View.VISIBLE);
                else
                    send.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        this.listView = (ListView) v.findViewById(R.id.listView);
        this.getOverview();
        getActivity().setTitle("NACHRICHTEN");
        ((MainActivity)getActivity()).inMainFragment = false;
        return v;
    }

    public void sendMessage(){
        new AsyncTask<String, Void, String>() {
            // The server's copy of the message, read by no adapter until onPostExecute adds it to chat
            ArrayList<Chat> sent = new ArrayList<Chat>();
            @Override
            protected void onPreExecute() {
                // The text was captured on the UI thread and handed to this task by execute(), so
                // the background task reads a fixed value of its own, and typing that continues
                // doesn't change what is sent. The field is cleared before the request starts.
                message.setText("");
            }
            @Override
            protected void onPostExecute(final String result) {
                // The new item is appended here, on the UI thread, and notifying makes the list
                // show it.
                chat.addAll(sent);
                // This relies on listAdapter having been created by fillListView, which runs after
                // the first getOverview completes.
                listAdapter.notifyDataSetChanged();
                // After a failed send, sent is empty, so the list and the empty-state label keep
                // their previous state.
                if(chat != null && chat.size() > 0) {
                    noChat.setVisibility(View.GONE);
                }  else {
                    noChat.setVisibility(View.VISIBLE);
                }
            }
            @Override
            protected String doInBackground(String... arg0) {
                List<NameValuePair> searchParams = new ArrayList<NameValuePair>();
                // The request body is form parameters naming the receiver. arg0[0] is the text
                // passed to execute().
                searchParams.add(new BasicNameValuePair("ReceiverUsername", chatPartner));
                searchParams.add(new BasicNameValuePair("Message", arg0[0]));
                JSONParser jsonParser = new JSONParser();
                JSONObject json = jsonParser.makeHttpRequestWithBearer(Common.url_send_message, "POST", searchParams, Common.accessToken);
                if (json!=null) {
                    try {
                        JSONObject sentItem = json.getJSONObject("SentChatItem");
                        sent.add(new Chat(
                            sentItem.getBoolean("SentByMe"),
                            sentItem.getString("SenderUsername"),
                            sentItem.getString("Date"),
                            sentItem.getString("Message"),
                            sentItem.getInt("MessageId")
                        ));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        }.execute(message.getText().toString());
    }

    public void getOverview(){
        new AsyncTask<Void, Void, String>() {
            // The loaded conversation (null without a response), read by no adapter until onPostExecute
            ArrayList<Chat> loaded;
            @Override
            protected void onPreExecute() {

            }
            @Override
            protected void onPostExecute(final String result) {
                if (loaded != null) {
                    chat.clear();
                    chat.addAll(loaded);
                }
                fillListView();
            }
            @Override
            protected String doInBackground(Void... arg0) {
                JSONParser jsonParser = new JSONParser();
                JSONObject json = null;
                try {
                    // URLEncoder produces form encoding, which turns a space into "+". Replacing
                    // it with "%20" makes the name a valid path segment: "a b" becomes "a%20b". A
                    // literal "+" in the name is already encoded as "%2B" before the replace, so
                    // it is unaffected.
                    json = jsonParser.makeHttpRequestWithBearer(String.format("%s/%s", Common.url_get_chat_partner, URLEncoder.encode(chatPartner, "utf-8").replace("+", "%20")), "GET", null, Common.accessToken);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (json!=null) {
                    // The old messages are replaced only after a response has arrived, so a failed
                    // request keeps the previous conversation on screen.
                    loaded = new ArrayList<Chat>();
                    try {
                        // A JSONException partway leaves loaded holding the items parsed so far.
                        // onPostExecute still swaps that partial list in.
                        JSONArray chatPartnerArr = json.getJSONArray("ChatItemList");
                        for (int i = 0; i < chatPartnerArr.length(); i++) {
                            JSONObject currChatPartner = chatPartnerArr.getJSONObject(i);
                            loaded.add(new Chat(
                                    currChatPartner.getBoolean("SentByMe"),
                                    currChatPartner.getString("SenderUsername"),
                                    currChatPartner.getString("Date"),
                                    currChatPartner.getString("Message"),
                                    currChatPartner.getInt("MessageId")
                            ));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        }.execute();
    }

    public void fillListView(){
        // A new adapter is built on every reload instead of notifying the old one, and listAdapter
        // is repointed so sendMessage notifies the current adapter.
        listAdapter = new ListAdapterMessenger(context);
        listView.setAdapter(listAdapter);
        // With this transcript mode the list jumps to the bottom on every data change, for example
        // after a send calls notifyDataSetChanged.
        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        // Selecting the last row puts the newest message in view after a reload.
        listView.setSelection(listAdapter.getCount() - 1);
        if(chat != null && chat.size() > 0) {
            noChat.setVisibility(View.GONE);
        }  else {
            noChat.setVisibility(View.VISIBLE);
        }
    }

    public class ListAdapterMessenger extends BaseAdapter {
        private LayoutInflater l_Inflater;
        public ListAdapterMessenger(Context context) {
            l_Inflater = LayoutInflater.from(context);
        }

        @Override
        public int getViewTypeCount() {
            // With two view types, the ListView hands getView only convertViews of the same type.
            // A recycled row therefore already has the right layout and needs no check.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is an own message and uses chat_adapter. Type 1 is the partner's and uses
            // chat_partner_adapter.
            return chat.get(position).sentByMe ? 0 : 1;
        }

        @Override
        public int getCount() {
            return chat.size();
        }

        @Override
        public Object getItem(int position) {
            return chat.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            int type = getItemViewType(position);
            if (convertView == null) {
                if(type == 0) {
                    convertView = l_Inflater.inflate(R.layout.chat_adapter, null);
                } else {
                    convertView = l_Inflater.inflate(R.layout.chat_partner_adapter, null);
                }
                holder = new ViewHolder();
                holder.message = (TextView) convertView.findViewById(R.id.message);
                holder.date = (TextView) convertView.findViewById(R.id.date);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Chat currMessage = chat.get(position);
            holder.message.setText(currMessage.message);
            holder.date.setText(getDateFormatted(currMessage.date));
            return convertView;
        }
        class ViewHolder {
            TextView message;
            TextView date;
        }
    }

    public String getDateFormatted(String date) {
        // The server date must match the pattern with 'T' and seconds. The output is a weekday,
        // day, month name, year and hours:minutes, with names in the device's default locale.
        DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMANY);
        DateFormat outputFormat = new SimpleDateFormat("EEEE, dd. MMMM yyyy HH:mm");
        // If parsing fails, parsed keeps the current time, so the row shows the moment of display
        // instead of an error.
        Date parsed = new Date();
        try {
            parsed = inputFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return outputFormat.format(parsed);
    }


    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered on resume and unregistered in onPause, so broadcasts reach it
        // only while the fragment is in front.
        context.registerReceiver(mMessageReceiver, new IntentFilter("chat_notification"));
        getActivity().setTitle("NACHRICHTEN");
    }

    @Override
    public void onPause() {
        super.onPause();
        context.unregisterReceiver(mMessageReceiver);
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An incoming chat notification reloads the whole conversation instead of adding one
            // item.
            getOverview();
            NotificationManager mNotificationManager = (NotificationManager) getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification posted under this id is cleared, since the conversation it
            // announces is already on screen.
            mNotificationManager.cancel(219402);
        }
    };

    /**
     * One message. sentByMe chooses the row layout, and date keeps the server's raw string until
     * getDateFormatted formats it for display.
     */
    public class Chat {
        public boolean sentByMe = false;
        public String senderUsername = "";
        public String date = "";
        public String message = "";
        public int messageID = 0;
        public Chat(boolean sentByMe, String senderUsername, String date, String message, int messageID) {
            this.sentByMe = sentByMe;
            this.senderUsername = senderUsername;
            this.date = date;
            this.message = message;
            this.messageID = messageID;
        }
    }
}

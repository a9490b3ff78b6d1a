/*
 * Handles the broadcast sent when a push notification is tapped: it tracks an acknowledgement
 * event for the message id, then passes the message's target to the registered TargetHandler.
 */
package io.elrarel.androidsdk.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import io.elrarel.androidsdk.ElrarelStatics;
import io.elrarel.androidsdk.api.ElrarelAPI;

public class ElrarelACKBroadcastReceiver extends BroadcastReceiver {
    public ElrarelACKBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        String msg_id = extras.getString(ElrarelStatics.MESSAGE_ID);

        // A missing message id still sends an event, named ack.null.
        ElrarelAPI.track("ack."+msg_id);

        // Hole ein MessageA
        //  (aus bundle)       Message ::
        //          Message    +  --  MessageID
        //                     +  --  Title
        //                     +  --  Message
        //                     +  --  Target
        String target = extras.getString("target");

        // Without a handler set through setTargetHandler, the tap is only tracked.
        if(ElrarelAPI.getTargetHandler()!=null){
            ElrarelAPI.getTargetHandler().jump(target);
        }

    }
}

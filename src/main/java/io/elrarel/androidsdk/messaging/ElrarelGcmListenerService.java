package io.elrarel.androidsdk.messaging;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

import io.elrarel.androidsdk.ElrarelStatics;
import io.elrarel.androidsdk.api.ElrarelAPI;

import java.util.Random;

public class ElrarelGcmListenerService extends GcmListenerService {

    // THIS CLASS IS IN RELATION TO RECEIVING PUSH MESSAGES
    // THE ONLY FUNCTION OF THIS MESSAGE RECEIVE THE
    // MESSAGE FROM THE GOOGLE PLAY SERVICES
    //
    // WE DISPLAY THE MESSAGE AS A NOTIFICATION; TAPPING IT
    // BROADCASTS AN ACK THAT IS TRACKED TO THE ELRAREL SERVERS


    private static final String TAG = "ElrarelGcmListenerService";
    private static int notify_id = 0;


    @Override
    public void onMessageReceived(String from, Bundle extras) {

        // Hole ein MessageA
        //  (aus bundle)       Message ::
        //          Message    +  --  MessageID
        //                     +  --  Title
        //                     +  --  Message
        //                     +  --  Target
        String title = extras.getString(ElrarelStatics.TITLE);
        String message = extras.getString(ElrarelStatics.MESSAGE);
        String msg_id = extras.getString(ElrarelStatics.MESSAGE_ID);


        String target = extras.getString("target");


        sendNotification(message, msg_id, title, target);

    }



    private void sendNotification(String message, String msg_id, String title, String target) {

        /////////////
        //// App Icon aus Manifest
        ////////////
        int iconid = 0;
        try {
            ApplicationInfo ai = ElrarelAPI.host_app.getPackageManager().getApplicationInfo(ElrarelAPI.host_app.getPackageName(), PackageManager.GET_META_DATA);
            iconid = ai.icon;
        }
        catch(PackageManager.NameNotFoundException ex){
        }
        catch(NullPointerException ex){
        }


        NotificationManager mNotificationManager  = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);


        // Bereite einen Callback für die Message zu erstellen
        Intent intent = new Intent(ElrarelStatics.ELRAREL_PUSH_RECEIVER);
        // Addressed to this app, so its manifest receiver gets it (implicit broadcasts don't reach manifest receivers since API 26)
        intent.setPackage(ElrarelAPI.host_app.getPackageName());
        intent.putExtra(ElrarelStatics.MESSAGE_ID, msg_id);
        intent.putExtra("sender", ElrarelAPI.getGCMsender());
        intent.putExtra("target", target);

        Random rand = new Random();
        int dummyuniqueInt = rand.nextInt(543254);

        PendingIntent contentIntent = PendingIntent.getBroadcast(ElrarelAPI.host_app, dummyuniqueInt, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);



        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(iconid)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri);
        incrNotifyId();




        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(getNotifyId(), mBuilder.build());


    }

    private static int getNotifyId(){
        return notify_id;
    }

    private static void incrNotifyId(){
        notify_id += 1;
    }
}

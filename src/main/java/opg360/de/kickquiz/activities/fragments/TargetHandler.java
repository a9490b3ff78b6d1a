/*
 * Sends every messaging target to the default activity given to the constructor, starting it in a
 * new task from the SDK's host application context.
 */
package opg360.de.kickquiz.activities.fragments;

import android.content.Intent;

import io.elrarel.androidsdk.api.ElrarelAPI;

public class TargetHandler extends io.elrarel.androidsdk.messaging.TargetHandler {
    public TargetHandler(Class default_activity) {
        super(default_activity);
    }

    @Override
    //Jumps to the default Activity; 'target' is not evaluated.
    public void jump(String target) {
        Intent intent = new Intent(ElrarelAPI.host_app, getDefaultActivity());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ElrarelAPI.host_app.startActivity(intent);
    }
}

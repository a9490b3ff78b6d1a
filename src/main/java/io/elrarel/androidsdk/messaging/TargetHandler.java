package io.elrarel.androidsdk.messaging;

/**
 * Class to manage target of messages
 */
public class TargetHandler {
    private Class default_activity;

    public TargetHandler(Class default_activity){
        this.default_activity = default_activity;
    }


    /**
     * Does nothing by default; override to handle the target of a message.
     * @param target target sent with the message
     */
    public void jump(String target){

    }

    public Class getDefaultActivity(){
        return default_activity;
    }

}

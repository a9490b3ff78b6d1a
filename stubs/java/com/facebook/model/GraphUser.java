// Stand-in for the Facebook SDK 3.x (sign-in service, not rebuilt): the user that "/me" answers.
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser extends GraphObject {

    public GraphUser(JSONObject json) {
        super(json);
    }

    public String getId() {
        return getInnerJSONObject().optString("id");
    }

    public String getFirstName() {
        return getInnerJSONObject().optString("first_name");
    }

    public String getLastName() {
        return getInnerJSONObject().optString("last_name");
    }

    public GraphPlace getLocation() {
        JSONObject location = getInnerJSONObject().optJSONObject("location");
        return location == null ? null : new GraphPlace(location);
    }
}

// Stand-in for the Facebook SDK 3.x (sign-in service, not rebuilt): a place of a Graph API user.
package com.facebook.model;

import org.json.JSONObject;

public class GraphPlace extends GraphObject {

    public GraphPlace(JSONObject json) {
        super(json);
    }

    public String getName() {
        return getInnerJSONObject().optString("name");
    }
}

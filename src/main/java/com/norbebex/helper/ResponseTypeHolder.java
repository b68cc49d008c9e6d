/*
 * Builds a dotted view name from an entity name, a response type and a view type.
 */
package com.norbebex.helper;

import com.norbebex.enums.ResponseType;

public class ResponseTypeHolder {

    public static String getView(ResponseType responseType, String entity, String viewType) {
        String view = "";
        // COMPONENT and JSON add their own segment, while PAGE and CSV take the default. For
        // example, ("user", JSON, "list") gives "user.json.list" and PAGE gives "user.list". A
        // null responseType throws when the switch runs.
        switch (responseType) {
            case COMPONENT:
                view = entity + ".component." + viewType;
                break;
            case JSON:
                view = entity + ".json." + viewType;
                break;
            default:
                view = entity + "." + viewType;
                break;
        }
        return view;
    }
}

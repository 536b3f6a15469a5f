/*
 * Turns a map of push fields into the text of one JSON object whose keys are the map's keys.
 */
package com.drasano.swsdkapi;

import org.json.JSONObject;

import java.util.HashMap;

public class GeneralUtil {

    /**
     * The one string form of a push: a JSON object of its fields.
     */
    public static String mapToString(HashMap<String, String> map) {
        return new JSONObject(map).toString();
    }
}

/*
 * Converts between JSON text and Map<String, Object> with Gson, parses brace-delimited key=value
 * text, and reformats JSON objects with org.json.
 */
package de.pelrivo.webapp.library.web.webbridge.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class JSONUtils {

    /**
     * Gson reads every JSON number as a Double, so {"a":1} yields 1.0; malformed text throws
     * instead of returning an empty map.
     */
    public static Map<String, Object> JSONToMap(String json) {
        if (json == null || json.isBlank()) {
            return new HashMap<>();
        }

        Map<String, Object> map = new Gson().fromJson(json, new TypeToken<HashMap<String, Object>>() {
        }.getType());
        return map;
    }

    /**
     * Expects text like {a=1, b=2}, the shape Map.toString produces, and returns every value as a
     * trimmed String, here "1" and "2".
     */
    public static Map<String, Object> StringToHashMap(String input) {
        String substring = StringUtils.substringBetween(input, "{", "}");
        String[] keyValuePairs = substring.split(",");
        Map<String, Object> map = new HashMap<>();
        for (String pair : keyValuePairs)                        //iterate over the pairs
        {
            String[] entry = pair.split("=");                   //split the pairs to get key and value
            map.put(entry[0].trim(), entry[1].trim());          //add them to the hashmap and trim whitespaces
        }
        return map;
    }

    public static String docBodyMapToJSON(Map<String, Object> map) {
        String output2 = "";

        Gson gson = new Gson();

        output2 = gson.toJson(map);

        return output2;
    }

    /**
     * Default Gson output drops null-valued entries and escapes characters such as < as unicode
     * escapes.
     */
    public static String mapToJSON(Map<String, Object> map) {
        String output2 = "";
        GsonBuilder gsonBuilder = new GsonBuilder();

        Gson gson = gsonBuilder.create();

        output2 = gson.toJson(map);
        return output2;
    }

    /**
     * Null or empty input is returned as is; only a JSON object parses, so an array like [1]
     * returns the error text instead, and success indents by two spaces.
     */
    public static String prettyPrintJson(String uglyJSONString) {
        if (StringUtils.isEmpty(uglyJSONString)) {
            return uglyJSONString;
        }
        String output = "";
        try {

            JSONObject json = new JSONObject(uglyJSONString);
            output = json.toString(2);
        } catch (Exception e) {
            e.printStackTrace();
            output = "Error parsing and pretty printing JSON!";
        }
        return output;
    }
}

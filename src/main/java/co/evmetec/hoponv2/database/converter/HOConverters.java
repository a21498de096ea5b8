/*
 * Turns a String-to-String HashMap into JSON text and back with Gson, so a map can be stored as a
 * single text value.
 */
package co.evmetec.hoponv2.database.converter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

public class HOConverters {

    public static HashMap<String, String> StringToHashMap(String value) {
        // The anonymous TypeToken subclass keeps the String key and value types, which a plain
        // HashMap.class would lose to erasure.
        Type listType = new TypeToken<HashMap<String, String>>() {
        }.getType();
        return new Gson().fromJson(value, listType);
    }

    public static String hashMapToString(HashMap<String, String> map) {
        Gson gson = new Gson();
        return gson.toJson(map, new TypeToken<HashMap<String, String>>() {
        }.getType());
    }
}

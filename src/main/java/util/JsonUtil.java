package util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Reads the JSON that the H5 pages hand to the app.
 */
public final class JsonUtil {

    private static final Gson GSON = new Gson();

    private JsonUtil() {
    }

    /** The object read from the JSON, or null when the JSON is empty or malformed. */
    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            LogUtil.e("fromJson failed: " + e);
            return null;
        }
    }
}

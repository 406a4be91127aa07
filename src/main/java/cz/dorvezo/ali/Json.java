package cz.dorvezo.ali;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A JSON value: a String, Number, Boolean, {@link Dict}, list of Json or null.
 * Parsing and serialising is left to the platform's org.json.
 */
public class Json {
    /** String, Number, Boolean, Dict, List&lt;Json&gt; or null */
    private final Object mValue;

    /**
     * A null string makes a JSON null.
     */
    public Json(@Nullable String value) {
        mValue = value;
    }

    private Json(Object value) {
        mValue = value;
    }

    /** Parses any JSON text (object, array or single value). */
    public static Json parse(String jsonText) {
        try {
            // Malformed text comes out as IllegalArgumentException carrying the parser's message,
            // so callers need not catch JSONException.
            return wrap(new JSONTokener(jsonText).nextValue());
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON: " + e.getMessage(), e);
        }
    }

    /** Wraps a value as org.json hands it out. */
    static Json wrap(Object value) {
        if (value instanceof JSONObject) {
            // The Dict wraps this same JSONObject, not a copy, so puts through it change the
            // enclosing object too.
            return new Json(new Dict((JSONObject) value));
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Json> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(wrap(array.opt(i)));
            }
            // Arrays become an unmodifiable list of wrapped items, one level at a time down the
            // recursion.
            return new Json(Collections.unmodifiableList(list));
        }
        // JSONObject.NULL becomes Java null, so JSON null is always held as null here; unwrap
        // turns it back.
        return new Json(value == JSONObject.NULL ? null : value);
    }

    /** The value as org.json takes it. */
    Object unwrap() {
        if (mValue instanceof Dict) {
            return ((Dict) mValue).mObject;
        }
        if (mValue instanceof List) {
            // A new JSONArray is built on each call, so changing it never reaches this Json.
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) mValue) {
                array.put(((Json) item).unwrap());
            }
            return array;
        }
        // Null goes back as JSONObject.NULL because org.json's put with a plain null removes the
        // key instead of storing null.
        return mValue == null ? JSONObject.NULL : mValue;
    }

    /** The string value; other scalars as their JSON text, null for JSON null. */
    @Nullable
    public String asString() {
        if (mValue == null || mValue instanceof String) {
            // A Dict or list gives its JSON text, e.g. {"a":1}; the number 5 gives "5".
            return (String) mValue;
        }
        return toString();
    }

    /**
     * Null for JSON null; ClassCastException if the value is not an object.
     */
    public Dict asDict() {
        return (Dict) mValue;
    }

    @SuppressWarnings("unchecked")
    public List<Json> asList() {
        // Null for JSON null; ClassCastException if the value is not an array.
        return (List<Json>) mValue;
    }

    @NonNull
    @Override
    public String toString() {
        if (mValue == null) {
            return "null";
        }
        if (mValue instanceof String) {
            // Quoted, so toString is always valid JSON: the string a gives "a".
            return JSONObject.quote((String) mValue);
        }
        return unwrap().toString();
    }

    @Override
    public boolean equals(Object o) {
        // Equal when the JSON text is equal; hashCode uses the same text, so the two stay
        // consistent.
        return o instanceof Json && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    /**
     * A JSON object over org.json.JSONObject.
     */
    public static class Dict {
        private final JSONObject mObject;

        public Dict() {
            this(new JSONObject());
        }

        private Dict(JSONObject object) {
            mObject = object;
        }

        public static Dict parse(String jsonText) {
            try {
                return new Dict(new JSONObject(jsonText));
            } catch (JSONException e) {
                throw new IllegalArgumentException("Invalid JSON object: " + e.getMessage(), e);
            }
        }

        /** The value under key, null if absent. */
        @Nullable
        public Json get(String key) {
            // An absent key gives null, but a key holding JSON null gives a Json whose value is
            // null.
            return mObject.has(key) ? wrap(mObject.opt(key)) : null;
        }

        @Nullable
        public String getString(String key) {
            Json value = get(key);
            // Null both for an absent key and for JSON null.
            return value != null ? value.asString() : null;
        }

        /** value: String, Number, Boolean or Json */
        public Dict put(String key, Object value) {
            // Json values are unwrapped first; a JSON null is therefore stored, not dropped.
            Object raw = value instanceof Json ? ((Json) value).unwrap() : value;
            try {
                mObject.put(key, raw);
            } catch (JSONException e) {
                // org.json rejects, for example, a NaN or infinite number.
                throw new IllegalArgumentException(e.getMessage(), e);
            }
            return this;
        }

        @NonNull
        @Override
        public String toString() {
            return mObject.toString();
        }
    }
}

// Stand-in for Firebase Realtime Database's DataSnapshot: one node of the local JSON tree.
// Values as the real client gives them: integers Long, other numbers Double, String, Boolean,
// objects a Map, a missing node null. Children come in key order.
package com.google.firebase.database;

import androidx.annotation.Nullable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public class DataSnapshot {
    private final String key;
    private final Object node; // JSONObject, JSONArray, String, Number, Boolean, JSONObject.NULL or null

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    public DataSnapshot child(String path) {
        DataSnapshot s = this;
        for (String name : path.split("/")) {
            if (name.isEmpty()) continue;
            Object n = s.node instanceof JSONObject ? ((JSONObject) s.node).opt(name) : null;
            s = new DataSnapshot(name, n);
        }
        return s;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof JSONObject) {
            List<String> names = new ArrayList<>();
            for (Iterator<String> it = ((JSONObject) node).keys(); it.hasNext(); ) names.add(it.next());
            Collections.sort(names);
            for (String name : names) children.add(child(name));
        }
        return children;
    }

    @Nullable
    public String getKey() { return key; }

    @Nullable
    public Object getValue() { return toValue(node); }

    private static Object toValue(Object n) {
        if (n instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject o = (JSONObject) n;
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String name = it.next();
                map.put(name, toValue(o.opt(name)));
            }
            return map;
        }
        if (n instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) n).length(); i++) list.add(toValue(((JSONArray) n).opt(i)));
            return list;
        }
        if (n instanceof Integer || n instanceof Long) return ((Number) n).longValue();
        if (n instanceof Number) return ((Number) n).doubleValue();
        return n == JSONObject.NULL ? null : n;
    }
}

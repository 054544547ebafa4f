// Stand-in for Firebase Realtime Database's DatabaseReference: a path into the local JSON tree.
// Listeners get the snapshot at the path, posted on the main looper. The data never changes, so a
// value listener is called once, like a single-value one, unless it was removed before its answer.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import org.json.JSONObject;

public class DatabaseReference {
    private static final Set<ValueEventListener> listening = Collections.newSetFromMap(new WeakHashMap<>());
    private final String path;

    DatabaseReference(String path) { this.path = path; }

    public DatabaseReference child(String childPath) {
        return new DatabaseReference(path.isEmpty() ? childPath : path + "/" + childPath);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        listening.add(listener);
        deliver(listener, true);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) { deliver(listener, false); }

    public void removeEventListener(ValueEventListener listener) { listening.remove(listener); }

    private void deliver(final ValueEventListener listener, final boolean kept) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (kept && !listening.contains(listener)) return;
            JSONObject tree = FirebaseDatabase.readTree();
            if (tree == null) return; // like the real client offline: no answer
            listener.onDataChange(new DataSnapshot(null, tree).child(path));
        });
    }
}

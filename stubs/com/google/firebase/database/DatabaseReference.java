// Stand-in for Firebase Realtime Database's DatabaseReference: a path into the local JSON tree.
// Listeners get the snapshot at the path, posted on the main looper. The data never changes, so a
// value listener is called once, like a single-value one.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import org.json.JSONObject;

public class DatabaseReference {
    private final String path;

    DatabaseReference(String path) { this.path = path; }

    public DatabaseReference child(String childPath) {
        return new DatabaseReference(path.isEmpty() ? childPath : path + "/" + childPath);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        deliver(listener);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) { deliver(listener); }

    private void deliver(final ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject tree = FirebaseDatabase.readTree();
            if (tree == null) return; // like the real client offline: no answer
            listener.onDataChange(new DataSnapshot(null, tree).child(path));
        });
    }
}

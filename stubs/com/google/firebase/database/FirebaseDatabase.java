// Stand-in for Firebase Realtime Database (firebase-database is not served here): a small local
// replacement. The data is a JSON tree read from the file named by the system property
// "newmeter.data" (default: stubs/sample-data.json, relative to the working directory).
package com.google.firebase.database;

import android.util.Log;
import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {}

    public static FirebaseDatabase getInstance() { return INSTANCE; }

    public DatabaseReference getReference() { return new DatabaseReference(""); }

    public DatabaseReference getReference(String path) { return new DatabaseReference(path); }

    /** The whole tree, read anew on each call; null (and a log line) when the file can't be read. */
    static JSONObject readTree() {
        File file = new File(System.getProperty("newmeter.data", "stubs/sample-data.json"));
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e("FirebaseDatabase", "can't read " + file.getAbsolutePath(), e);
            return null;
        }
    }
}

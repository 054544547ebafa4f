// Stand-in for Firebase Auth's FirebaseUser (a type only: the stand-in auth has no users).
package com.google.firebase.auth;

public abstract class FirebaseUser {
}

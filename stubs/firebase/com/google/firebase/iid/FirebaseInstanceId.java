package com.google.firebase.iid;

/**
 * Stand-in for Firebase's instance id (Firebase is not served here). It hands out one random
 * device token per process, as a registered device would have; no push service is reached.
 */
public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final String token = java.util.UUID.randomUUID().toString();

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getToken() {
        return token;
    }
}

/*
 * Stand-in for firebase-iid's FirebaseInstanceId. The real one gets its token from Play services
 * and the push servers, which can't be had here: this one makes a random token once per instance
 * and hands it out as a completed Task.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        // Completes at once, unlike the real Task.
        return Tasks.forResult(() -> token);
    }
}

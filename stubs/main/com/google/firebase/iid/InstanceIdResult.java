/*
 * Stand-in for firebase-iid's InstanceIdResult: the token that FirebaseInstanceId's stand-in
 * hands out.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {

    /**
     * Unlike the real interface, there is no getId().
     */
    String getToken();
}

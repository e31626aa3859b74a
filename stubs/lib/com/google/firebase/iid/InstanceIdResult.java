// Stands for firebase-iid's InstanceIdResult (not served): the result type of the stand-in
// FirebaseInstanceId.getInstanceId(), whose task always fails.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}

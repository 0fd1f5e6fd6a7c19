/*
 * Callback that receives true after a successful sign-in check, false otherwise.
 */
package com.welletor.panoraman;

public interface AuthListener {
    void onAuthResult(boolean status);
}

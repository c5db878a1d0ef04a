/*
 * Stand-in for the IM SDK's V2TIMSDKListener, written from this project's calls; not the vendor's
 * code. Each event does nothing until overridden.
 */
package com.tencent.imsdk.v2;

public abstract class V2TIMSDKListener {
    public void onConnecting() {
    }

    public void onConnectSuccess() {
    }

    public void onConnectFailed(int code, String error) {
    }

    public void onKickedOffline() {
    }

    public void onUserSigExpired() {
    }
}

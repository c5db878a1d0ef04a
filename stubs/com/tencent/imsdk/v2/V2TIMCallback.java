/*
 * Stand-in for the IM SDK's V2TIMCallback, written from this project's calls; not the vendor's code.
 */
package com.tencent.imsdk.v2;

public interface V2TIMCallback {
    void onSuccess();

    void onError(int code, String desc);
}

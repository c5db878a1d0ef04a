/*
 * Stand-in for the IM SDK's V2TIMSDKConfig, written from this project's calls; not the vendor's code.
 */
package com.tencent.imsdk.v2;

public class V2TIMSDKConfig {
    private int logLevel;

    public void setLogLevel(int level) {
        logLevel = level;
    }
}

/*
 * Carries connect's settings: Android context, SDK app id as decimal text, user id and signature,
 * and a map from group id to group type.
 */
package com.pelvador.chat;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

public class VHChatServerV2Def {
    public final static class ConnectConfigInfo {
        public Context context;
        public String sdk_app_id;
        public String user_id;
        public String user_sig;
        //需要进的群列表(群组ID,群组类型)
        public ConcurrentHashMap<String, String> group_list = new ConcurrentHashMap<String, String>();

        public ConnectConfigInfo() {

        }
    }
}

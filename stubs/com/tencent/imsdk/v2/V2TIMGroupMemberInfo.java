/*
 * Stand-in for the IM SDK's V2TIMGroupMemberInfo, the sender of a group message; not the vendor's
 * code. This project reads none of its members.
 */
package com.tencent.imsdk.v2;

public class V2TIMGroupMemberInfo {
}

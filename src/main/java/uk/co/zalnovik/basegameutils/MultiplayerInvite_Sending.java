/*
 * Outgoing form of an invite, with the same id and setting fields as MultiplayerInvite, but here t
 * is a map of strings rather than a long number.
 */
package uk.co.zalnovik.basegameutils;

import j0.e_2;
import j0.g;

import java.util.Map;

@e_2
public class MultiplayerInvite_Sending {
    public MultiplayerInvite_Sending() {
    }

    /**
     * Unlike MultiplayerInvite, the setting is taken from the caller instead of starting at zero.
     */
    public MultiplayerInvite_Sending(String requestId, int setting) {
        s = setting;
        t = g.a;
        id = requestId;
    }

    public String id;       // invite id
    public int s;       // invite setting
    public Map<String, String> t;            // timestamp of the invite

    public static final String SETTING_ID = "s";
    public static final String INVITE_ID = "id";
}

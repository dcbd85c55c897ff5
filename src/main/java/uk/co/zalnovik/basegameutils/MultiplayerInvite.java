/*
 * Holds one invite as public fields, with string constants that each give the name of a matching
 * field, so other code can refer to a field by that name.
 */
package uk.co.zalnovik.basegameutils;

import j0.e_2;

@e_2
public class MultiplayerInvite {
    public MultiplayerInvite() {
    }
    /**
     * Only the id comes from the caller; the setting and timestamp both start at zero.
     */
    public MultiplayerInvite(String requestId) {
        s = 0;
        t = 0;
        id = requestId;
    }

    public static final String SETTING_ID = "s";
    public static final String INVITE_ID = "id";
    public static final String TIMESTAMP_ID = "t";

    public String id;       // invite id
    public int s;       // invite setting
    public long t;      // timestamp of the invite
}

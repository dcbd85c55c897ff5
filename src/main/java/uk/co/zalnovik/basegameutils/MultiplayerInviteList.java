/*
 * Wraps a string-keyed map of invites that the constructor leaves null; INVITES gives the map
 * field's name.
 */
package uk.co.zalnovik.basegameutils;

import j0.e_2;

import java.util.HashMap;

@e_2
public class MultiplayerInviteList {
    public MultiplayerInviteList() {
    }

    public HashMap<String, MultiplayerInvite> i;

    public static final String INVITES = "i";


}

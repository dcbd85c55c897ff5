/*
 * Holds one user's name, version, last-online value and game maps as public fields, with constants
 * giving each field's name as a string.
 */
package uk.co.zalnovik.basegameutils;

import j0.e_2;

import java.util.HashMap;

@e_2
public class MultiplayerUser {

    public MultiplayerUser() {
    }

    /**
     * Stores version as its decimal text, so 3 becomes "3"; g starts as an empty map and lo at
     * zero, while g3 is left null.
     */
    public MultiplayerUser(String name, int noOfGameTypes, int version) {
        v = String.valueOf(version);
        n = name;
        g = new HashMap<String, String>();
        lo = 0;
    }


    public static final String VERSION = "v";
    public static final String USERNAME = "n";
    public static final String GAMES_1 = "g";
    public static final String GAMES_3 = "g3";

    public static final String LAST_ONLINE = "lo";

    public String n;
    public String v;
    public HashMap<String, String> g;
    public long lo;
    public HashMap<String, String> g3;

}

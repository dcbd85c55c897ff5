// Stand-in for Play Games' Player: the members the project calls.
package com.google.android.gms.games;

public interface Player {
    /** The player's id. */
    String A1();
}

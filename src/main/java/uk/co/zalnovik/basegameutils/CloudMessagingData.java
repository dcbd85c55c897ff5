/*
 * Plain data holder with two public string fields and a no-argument constructor.
 */
package uk.co.zalnovik.basegameutils;

import j0.e_2;

@e_2
public class CloudMessagingData {
    public CloudMessagingData() {
    }

    public String l;
    public String t;
}

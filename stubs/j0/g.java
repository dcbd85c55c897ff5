// Stand-in for the Firebase Realtime Database's ServerValue (obfuscated name j0.g): a holds the server-timestamp placeholder.
package j0;

import java.util.Collections;
import java.util.Map;

public class g {
    public static final Map<String, String> a = Collections.singletonMap(".sv", "timestamp");
}

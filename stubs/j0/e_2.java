// Stand-in for the Firebase Realtime Database's class annotation (obfuscated name j0.e_2) that marks data models.
package j0;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface e_2 {
}

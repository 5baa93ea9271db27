// Stand-in for the nullness annotation of the Android SDK's compile-time stubs, which no registry serves (see README).
package androidx.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface RecentlyNonNull {
}

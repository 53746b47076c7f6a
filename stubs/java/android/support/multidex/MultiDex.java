// Stand-in for the support library's MultiDex: on the JVM's one classpath there is nothing to load.
package android.support.multidex;

import android.content.Context;

public class MultiDex {
    public static void install(Context context) {
    }
}

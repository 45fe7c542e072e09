package android.support.multidex;

import android.content.Context;

/**
 * Stand-in for the Android Support library's MultiDex, which no registry here serves. Here all
 * classes sit on one class path, so there are no secondary dex files to install.
 */
public final class MultiDex {

    public static void install(Context context) {
    }
}

/*
 * Stand-in for the a_vcard library's logger (no registry serves it): hands on to android.util.Log.
 */
package a_vcard.android.util;

public class Log {

    public static int v(String tag, String msg) {
        return android.util.Log.v(tag, msg);
    }
}

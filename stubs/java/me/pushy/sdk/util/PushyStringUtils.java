// Stand-in for the push SDK's string helper (the SDK is not served here), written from this
// project's callers: only the one member they use.
package me.pushy.sdk.util;

public class PushyStringUtils {

    public static boolean stringIsNullOrEmpty(String string) {
        return string == null || string.isEmpty();
    }
}

/*
 * Stand-in for the support library's ContextCompat under the shortened name the app calls:
 * checkSelfPermission, handing on to the framework.
 */
package android.support.v4.content;

import android.content.Context;

public class a_2 {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
    }
}

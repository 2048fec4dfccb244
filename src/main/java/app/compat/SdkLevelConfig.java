/*
 * DEFAULT_LEVEL is 2 on API 21 (Lollipop) or later, and 1 otherwise.
 */
package app.compat;

import android.os.Build;

public class SdkLevelConfig {
    public static final int DEFAULT_LEVEL = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 2 : 1);
}

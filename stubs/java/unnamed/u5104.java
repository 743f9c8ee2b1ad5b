// Stand-in for the app protector's start hook, which fmo2 calls first in onCreate: it does nothing.
package unnamed;

import android.app.Activity;

public class u5104 {
    public static void 三(Activity activity) {
    }
}

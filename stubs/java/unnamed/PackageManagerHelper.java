// Stand-in for the app protector's PackageManager wrapper: hands each call on to PackageManager.
package unnamed;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageManagerHelper {
    public static PackageInfo getPackageInfo(PackageManager manager, String packageName, int flags) throws PackageManager.NameNotFoundException {
        return manager.getPackageInfo(packageName, flags);
    }
}

// Stand-in for the app protector's package info wrapper: hands each call on to PackageManager.
package unnamed;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageInfoProvider {
    public static PackageInfo getPackageInfo(PackageManager manager, String packageName, int flags) throws PackageManager.NameNotFoundException {
        return manager.getPackageInfo(packageName, flags);
    }
}

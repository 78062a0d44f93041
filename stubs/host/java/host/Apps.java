// Host stand-in: user apps installed on the device. Each gets its APK file under <device>/data/app
// (a real APK from the test resources /apk/<package>.apk) as its sourceDir, and is listed by the
// package manager like an app the user installed.
package host;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.robolectric.Shadows.shadowOf;

public class Apps {

    /** Installs the app packageName, labelled label; returns its APK file. */
    public static File install(String packageName, String label) {
        File apk = new File(Storage.deviceDir(), "data/app/" + packageName + "/base.apk");
        apk.getParentFile().mkdirs();
        try (InputStream in = Apps.class.getResourceAsStream("/apk/" + packageName + ".apk")) {
            Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            throw new IllegalStateException("no APK for " + packageName, e);
        }
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.2";
        info.versionCode = 3;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return apk;
    }
}

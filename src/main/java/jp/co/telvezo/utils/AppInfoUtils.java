package jp.co.telvezo.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Debug;
import android.text.TextUtils;

import java.util.List;

public class AppInfoUtils {
  /**
   * Used for both application and service lookups.
   */
  private static final int FLAGS = PackageManager.GET_UNINSTALLED_PACKAGES;
  /**
   * Upper bound passed to getRunningServices(); services beyond this count are not searched.
   */
  private static final int MAX_SERVICES = 1000;

  protected final ActivityManager mAM;
  protected final PackageManager mPM;

  public AppInfoUtils(Context context) {
    mAM = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    mPM = context.getPackageManager();
  }

  /**
   * Gets the package name from the specified process name.
   * @param processName the process name.
   * @return the package name.
   */
  public String getPackageName(String processName) {
    // Strips a ":suffix" process tag, e.g. "com.example.app:remote" becomes "com.example.app"; a
    // name without ':' is returned unchanged.
    int index = processName.lastIndexOf(":");
    if (0 <= index && index < processName.length()) {
      return processName.substring(0, index);
    } else {
      return processName;
    }
  }

  /**
   * Gets the application label of the specified running process.
   * @param uid the uid of the process.
   * @param processName the process name.
   * @return the application label.
   * @throws PackageManager.NameNotFoundException
   */
  public String getDisplayLabel(int uid, String processName) throws PackageManager.NameNotFoundException {
    // Label sources are tried in order: the process's own package if its uid matches, the only
    // package of the uid, a shared user label, a running service in this process, then the first
    // package of the uid.
    String displayLabel = null;

    // get display name from process's pkg
    try {
      ApplicationInfo ai = getApplicationInfo(processName);
      // The process name counts as the package only when that package runs under the same uid;
      // otherwise the other sources are tried.
      if (ai.uid == uid) {
        return getDisplayLabel(ai);
      }
    } catch (PackageManager.NameNotFoundException e) {
    }

    String[] pkgs = mPM.getPackagesForUid(uid);
    if (pkgs == null) {
      throw new PackageManager.NameNotFoundException(processName);
    }
    // If there is only one package with this UID, use its label
    if (pkgs.length == 1) {
      try {
        return getDisplayLabel(pkgs[0]);
      } catch (PackageManager.NameNotFoundException e) {
      }
    }

    // get display name from shared user label
    for (String pName : pkgs) {
      try {
        PackageInfo pi = mPM.getPackageInfo(pName, 0);
        if (pi.sharedUserLabel != 0) {
          CharSequence nm = mPM.getText(pName, pi.sharedUserLabel, pi.applicationInfo);
          if (nm != null) {
            displayLabel = nm.toString();
            break;
          }
        }
      } catch (PackageManager.NameNotFoundException e) {
      }
    }
    if (displayLabel != null) {
      return displayLabel;
    }

    // get display name from process's service label
    List<ActivityManager.RunningServiceInfo> services = mAM.getRunningServices(MAX_SERVICES);
    if (services != null) {
      for (ActivityManager.RunningServiceInfo service : services) {
        if (uid == service.uid && TextUtils.equals(processName, service.process)) {
          // Unlike the other steps, a NameNotFoundException here propagates to the caller.
          ServiceInfo si = mPM.getServiceInfo(service.service, FLAGS);
          if (si != null) {
            return makeLabel(service.service.getClassName(), si).toString();
          }
        }
      }
    }

    // return the label of the first package
    try {
      return getDisplayLabel(pkgs[0]);
    } catch (PackageManager.NameNotFoundException e) {
      // The exception carries the process name, not the package name that failed.
      throw new PackageManager.NameNotFoundException(processName);
    }
  }

  /**
   * Gets the memory size of the specified process.
   * @param info the running process information.
   * @return the memory size.
   */
  public long getMemoryUsageInBytes(ActivityManager.RunningAppProcessInfo info) {
    long memorySizeInBytes = 0;

    int[] pids = new int[1];
    pids[0] = info.pid;
    Debug.MemoryInfo[] mis = mAM.getProcessMemoryInfo(pids);
    // An empty result leaves the size at 0.
    if (0 < mis.length) {
      Debug.MemoryInfo mi = mis[0];
      // Total PSS is in kilobytes, e.g. 2048 kB * 1024 = 2,097,152 bytes.
      memorySizeInBytes = mi.getTotalPss() * 1024L;
    }

    return memorySizeInBytes;
  }

  private String getDisplayLabel(ApplicationInfo ai) {
    return ai.loadLabel(mPM).toString();
  }

  private String getDisplayLabel(String packageName) throws PackageManager.NameNotFoundException {
    return getDisplayLabel(getApplicationInfo(packageName));
  }

  private ApplicationInfo getApplicationInfo(String packageName) throws PackageManager.NameNotFoundException {
    return mPM.getApplicationInfo(packageName, FLAGS);
  }

  private CharSequence makeLabel(String className, PackageItemInfo item) {
    // The label is loaded only when the item has a label resource or a non-localized label;
    // otherwise the class name is used.
    if (hasLabel(item)) {
      CharSequence label = item.loadLabel(mPM);
      if (label != null) {
        return label;
      }
    }
    return makeLabel(className);
  }

  private CharSequence makeLabel(String className) {
    // "com.example.SyncService" gives "SyncService"; a name without '.' is returned whole.
    int label = className.lastIndexOf('.');
    return (label >= 0) ? className.substring(label + 1, className.length()) : className;
  }

  private boolean hasLabel(PackageItemInfo item) {
    return (item != null && (item.labelRes != 0 || item.nonLocalizedLabel != null));
  }
}

/*
 * Reads the installed app's version code from the package manager, so it can be compared with a
 * published build number.
 */
package com.cyrenia.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

final class UpdateChecker { // la versión instalada, para compararla con la publicada

  private UpdateChecker() {
  }

  static long localBuild(Context context) throws PackageManager.NameNotFoundException {
    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    // getLongVersionCode exists from API 28 on, and older releases only have the int versionCode
    // field.
    return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
  }
}

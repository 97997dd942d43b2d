/*
 * Context helpers for plug-ins: a short toast, and an installed-package check that counts a failed
 * package lookup as not installed.
 */
package com.valmelor.gamesdk.plugin.base.ktx

import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast

fun Context.toast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

fun Context.isInstalledApp(packageName: String): Boolean = try {
    packageManager.getPackageInfo(packageName, 0)
    true
} catch (e: PackageManager.NameNotFoundException) {
    false
}

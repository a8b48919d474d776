/*
 * Context helpers for the app's label and for the Settings page that holds its permissions.
 */
package com.garbelix.operations.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/** The app's label. */
fun Context.getAppName(): String = applicationInfo.loadLabel(packageManager).toString()

/** Opens this app's details page in Settings, where its permissions are switched on. */
fun Activity.gotoAppPermissionSettingPage() {
    // The "package" scheme URI selects this app's own details page.
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
    startActivity(intent)
}

/*
 * Starts system activities from the caller's Activity: an email chooser, a plain-text share
 * chooser, or a view intent for an address. The email and web calls log and start nothing when
 * their address is empty. Share always starts a chooser.
 */
package com.garbelix.operations.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.TextUtils

object EmailUtils {
    private const val TAG = "EmailUtils"

    /** Lets the user pick any mail app, with the address, subject and text filled in. */
    fun sendEmailWithAllApps(activity: Activity, title: String?, to: String?, content: String?) {
        // Covers both null and an empty string, so no chooser opens without an address.
        if (TextUtils.isEmpty(to)) {
            LogUtils.e(TAG, "mail address is empty")
            return
        }
        // SENDTO with a mailto: address limits the chooser to mail apps; EXTRA_EMAIL repeats the
        // address for apps that read it there.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$to"))
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
        intent.putExtra(Intent.EXTRA_SUBJECT, title)
        intent.putExtra(Intent.EXTRA_TEXT, content)
        activity.startActivity(Intent.createChooser(intent, title))
    }
}

object ShareUtils {
    /** Shares the text, followed by the image's address when there is one. */
    fun share(activity: Activity, title: String?, content: String?, imageURL: String?) {
        val text = if (TextUtils.isEmpty(imageURL)) content else "${content ?: ""}\n$imageURL"
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, title)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        activity.startActivity(Intent.createChooser(intent, title))
    }
}

object WebViewUtils {
    private const val TAG = "WebViewUtils"

    /** Opens the address in the system's browser. */
    fun showURL(activity: Activity, url: String?) {
        if (TextUtils.isEmpty(url)) {
            LogUtils.e(TAG, "url is empty")
            return
        }
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}

/*
 * When first used, the object reads four SDK extension versions on API 30 and above and discards
 * the results. isCodenameAtLeast is true only on preview builds, where the codename is not REL,
 * and only when that codename compares case-insensitively at or after the argument. For example,
 * "Tiramisu" against "S" gives true.
 */
package compat

import android.os.Build
import android.os.ext.SdkExtensions
import java.util.Locale

object BuildVersionCheck {
    init {
        val sdkInt = Build.VERSION.SDK_INT
        if (sdkInt >= 30) SdkExtensions.getExtensionVersion(30)
        if (sdkInt >= 30) SdkExtensions.getExtensionVersion(31)
        if (sdkInt >= 30) SdkExtensions.getExtensionVersion(33)
        if (sdkInt >= 30) SdkExtensions.getExtensionVersion(0xF4240)
    }

    fun isCodenameAtLeast(codename: String): Boolean {
        return "REL" != Build.VERSION.CODENAME && Build.VERSION.CODENAME.uppercase(
            Locale.ROOT
        ).compareTo(codename.uppercase(Locale.ROOT)) >= 0
    }
}

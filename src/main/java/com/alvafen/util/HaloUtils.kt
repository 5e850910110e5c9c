/*
 * Finds the package name of a companion app linked to an item's product and checks whether it is
 * installed.
 */
package com.alvafen.util

import android.content.pm.PackageManager
import com.alvafen.app.common.HardwareDescriptorUtils
import com.alvafen.domain.HardwareDescriptorable
import com.alvafen.domain.Item

object HaloUtils {
    fun getHaloPackageName(item: Item): String? {
        val hardwareDescriptorUtils =
            HardwareDescriptorUtils()
        // The cast throws ClassCastException for items that are not HardwareDescriptorable; when
        // no product is resolved, the result is null.
        hardwareDescriptorUtils.init(item as HardwareDescriptorable)
        val product = hardwareDescriptorUtils.product
        return if (product != null) product.externalLink.link else null
    }

    fun hasHaloApp(packageName: String, packageManager: PackageManager): Boolean {
        return PlaystoreUtils.isPackageInstalled(packageName, packageManager)
    }
}

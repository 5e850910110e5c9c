/*
 * Guava predicate accepting items whose picture is not uploaded; a null item throws.
 */
package com.alvafen.app.changes

import com.alvafen.domain.Item
import com.google.common.base.Predicate

internal object PictureNotUploadedPredicate : Predicate<Item> {
    override fun apply(item: Item?) = !item!!.isPictureUploaded
}

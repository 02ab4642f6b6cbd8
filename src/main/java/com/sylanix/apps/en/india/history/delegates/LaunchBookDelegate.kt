/*
 * A callback for a tapped store book, identified by its category and its position there.
 */
package com.sylanix.apps.en.india.history.delegates

import com.sylanix.apps.en.india.history.data.CategoryData

/** Opens the book at a position of a store category. */
interface LaunchBookDelegate {
    fun bookClicked(category: CategoryData, position: Int)
}

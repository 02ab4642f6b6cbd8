/*
 * A callback for a tapped promoted app; PromotionalActivity opens that app's Play Store page.
 */
package com.sylanix.apps.en.india.history.delegates

/** Opens a promoted app by its store id. */
interface LaunchPromoDelegate {
    fun promoClicked(appId: String)
}

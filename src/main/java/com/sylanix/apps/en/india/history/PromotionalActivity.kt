/*
 * Hosts a CategoryFragment for the store category titled Our Games. The activity acts as its
 * delegate, so a tapped promo opens that app's Play Store page.
 */
package com.sylanix.apps.en.india.history

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.sylanix.apps.en.india.history.data.CategoryData
import com.sylanix.apps.en.india.history.delegates.LaunchBookDelegate
import com.sylanix.apps.en.india.history.delegates.LaunchPromoDelegate
import com.sylanix.apps.en.india.history.view.CategoryFragment

/** The promoted apps: the store's "Our Games" page on its own screen. */
class PromotionalActivity : AppCompatActivity(), LaunchBookDelegate, LaunchPromoDelegate {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Our Games"
        // If no category has that title, indexOfFirst gives -1, and the fragment receives that
        // value.
        val index = (application as ReaderApplication).storeData.categories.indexOfFirst { it.title == "Our Games" }
        // After a recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, CategoryFragment.newInstance(index)).commit()
        }
    }

    // The promo page lists apps only, so no book is ever clicked here.
    override fun bookClicked(category: CategoryData, position: Int) {
    }

    override fun promoClicked(appId: String) {
        openPlayStore(this, appId)
    }
}

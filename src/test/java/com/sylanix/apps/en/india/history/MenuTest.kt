/*
 * Checks the menus, prompts and background hooks reachable from the home and reader screens. Each
 * case acts on a screen and then asserts on the intent or dialog that results. Screens come from
 * the AppTest base helpers. Several cases rely on state carried from one home() call to the next
 * within the same test, as the rating and reminder cases show.
 */
package com.sylanix.apps.en.india.history

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.view.View
import android.widget.EditText
import com.sylanix.apps.en.india.history.dialog.*
import com.sylanix.apps.en.india.history.notif.NotificationReceiver
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class MenuTest : AppTest() {
    private val store = "market://details?id=com.sylanix.apps.en.india.history"
    /**
     * Reduces a started intent to its data URI, or to its target class name when it has none, so
     * one string compares both links and screens. The !! fails the test when nothing was started.
     */
    private fun started() = nextStarted()!!.let { it.dataString ?: it.component!!.className }
    private fun rateDialogs() = shown<RateNowDialog>()

    @Test
    fun homeMenuItems() {
        val home = home()
        val links = listOf(R.id.action_rate_app to store, R.id.action_more_apps to "market://search?q=pub:Sylanix",
            R.id.action_facebook to "https://www.facebook.com/examplereaderpage",
            R.id.action_bookmark to BookmarkActivity::class.java.name)
        for ((id, link) in links) {
            menu(home, id)
            assertEquals(link, started())
        }
        menu(home, R.id.action_mail)
        val mail = nextStarted()!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertTrue(mail.dataString!!.startsWith("mailto:"))
        assertEquals("Reg: India History - Suggestions", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.facebook.katana"
            applicationInfo = ApplicationInfo().apply { packageName = "com.facebook.katana" }
        })
        menu(home, R.id.action_facebook)
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/examplereaderpage", started())
        menu(home, R.id.action_search)
        val search = shown<SearchDialog>().single()
        search.findViewById<EditText>(R.id.searchDialogInput).setText("Mughal")
        search.findViewById<View>(R.id.searchDialogSearch).performClick()
        assertEquals("Mughal", nextStarted()!!.getStringExtra("KEYWORD"))
        // Each help-dialog choice is checked only by the start of its target, because the mail and
        // search targets carry more text after the scheme.
        for ((label, link) in listOf("Rate us" to store, "Mail us" to "mailto:", "More apps" to "market://search")) {
            menu(home, R.id.action_help)
            click(shown<HelpUsDialog>().single(), label)
            assertTrue(started().startsWith(link))
        }
    }

    @Test
    fun readerDrawerIcons() {
        val r = reader()
        val links = listOf(R.id.navMenuRating to store, R.id.navMenuMoreApps to "market://search", R.id.navMenuMail to "mailto:",
            R.id.navMenuFacebook to "https://www.facebook.com/", R.id.navMenuHome to LaunchActivity::class.java.name)
        for ((id, link) in links) {
            r.findViewById<View>(id).performClick()
            assertTrue(started().startsWith(link))
        }
        r.findViewById<View>(R.id.navMenuHelp).performClick()
        // The reader passes no actions: a choice only closes the dialog.
        click(shown<HelpUsDialog>().single(), "Rate us")
        assertTrue(shown<HelpUsDialog>().isEmpty())
    }

    @Test
    fun ratingPromptOnFifthStart() {
        // The prompt appears on the fifth start only. After Rate now, five more starts bring no
        // prompt, so that choice ends the prompts.
        repeat(4) { home() }
        assertTrue(rateDialogs().isEmpty())
        home()
        click(rateDialogs().single(), "Rate now")
        assertEquals(store, started())
        repeat(5) { home() }
        assertTrue(rateDialogs().isEmpty())
    }

    @Test
    fun ratingLaterCountsAgainAndNeverStopsIt() {
        repeat(5) { home() }
        click(rateDialogs().single(), "Later")
        // Later restarts the count: four starts stay silent and the fifth asks again. Never then
        // keeps the next five silent.
        repeat(4) { home() }
        assertTrue(rateDialogs().isEmpty())
        home()
        click(rateDialogs().single(), "Never")
        repeat(5) { home() }
        assertTrue(rateDialogs().isEmpty())
    }

    @Test
    fun hourlyReminder() {
        home()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val receiver = ComponentName(app, NotificationReceiver::class.java)
        // The first start enables the receiver. The alarm is read after a second start, and
        // single() requires that repeated starts leave exactly one alarm.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(receiver))
        home()
        val alarm = alarms.scheduledAlarms.single()
        // 3_600_000 ms is one hour.
        assertEquals(3_600_000L, alarm.interval)
        // Fires the alarm's PendingIntent and idles so the receiver can post. It then checks that
        // the only notification opens the launch screen with the given extra.
        val opens = { extra: String ->
            alarm.operation!!.send()
            idle()
            val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
            val intent = shadowOf(notification.contentIntent).savedIntent
            assertEquals(LaunchActivity::class.java.name, intent.component!!.className)
            assertNotNull(intent.getStringExtra(extra))
        }
        opens("open_store")
        // Leaving the reader after opening it switches the notification from the store extra to
        // the last-read extra.
        reader().onBackPressed()
        opens("last_read")
    }

    @Test
    fun backOnHomeAsksBeforeLeaving() {
        val home = home()
        // Back alone must not finish the home screen; only the dialog's Exit does.
        home.onBackPressed()
        assertFalse(home.isFinishing)
        click(shown<ExitDialog>().single(), "Exit")
        assertTrue(home.isFinishing)
    }

    @Test
    fun firebaseTokenFailsQuietlyAndSettingsSendEvents() {
        home()
        // The token request completes asynchronously, so the log is polled. Under test it fails,
        // logs once and leaves the stored token empty.
        waitFor { ShadowLog.getLogsForTag("WHILOGS_DEVICE_TOKEN").isNotEmpty() }
        assertEquals("getInstanceId failed", ShadowLog.getLogsForTag("WHILOGS_DEVICE_TOKEN").single().msg)
        assertEquals("", app.getFCMDeviceToken())
        val r = reader()
        r.findViewById<View>(R.id.readerMenuTools).performClick()
        click(shown<ReadSettingsDialog>().single(), "L")
        r.onBackPressed()
        // Choosing L in the settings dialog is saved as font size 3 once the reader is left.
        assertEquals(3, app.getSharedPreferences("sylanix.reader.pref", 0).getInt("LastReadFontSize", -1))
    }
}

/*
 * Runs MainActivity through Robolectric's create, start and resume steps, then checks what they
 * leave behind: both channels with their importance, the WebView loading APP_HOME_URL with
 * JavaScript on, the start request for MiniPushService, and isForeground following resume and
 * pause.
 */
package ru.melrafen.messenger

import android.app.NotificationManager
import android.webkit.WebView
import androidx.core.app.NotificationManagerCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startCreatesChannelsShowsHomeAndStartsService() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // setup() has run onResume, which sets the flag.
        assertTrue(MainActivity.isForeground)

        val manager = NotificationManagerCompat.from(activity)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("melrafen_messages")!!.importance)
        assertEquals(NotificationManager.IMPORTANCE_MIN, manager.getNotificationChannel("melrafen_service")!!.importance)

        val web = shadowOf(activity).contentView as WebView
        assertEquals(BuildConfig.APP_HOME_URL, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)

        // Only the start request is recorded here; the service itself is not created.
        assertEquals(MiniPushService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)

        // pause() runs onPause, which clears the flag.
        controller.pause()
        assertFalse(MainActivity.isForeground)
    }
}

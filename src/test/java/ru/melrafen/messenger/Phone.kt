package ru.melrafen.messenger

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.webkit.CookieManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.MessengerServer

/**
 * The phone's and the user's part around the app under Robolectric: the server stand-in, the app
 * started as the system starts it, and taps on what it shows. The app's own code does the rest.
 */
class Phone(val user: String = "alice", loginFirst: Boolean = true) {
    val server = MessengerServer()
    val app = RuntimeEnvironment.getApplication()
    val activity = Robolectric.buildActivity(MainActivity::class.java)
    private val service: ServiceController<MiniPushService>

    init {
        MainActivity.baseUrl = server.url
        if (loginFirst) login()
        activity.setup()
        val started = shadowOf(activity.get()).nextStartedService
        // Robolectric does not run startService. The service is built from the intent the activity
        // recorded, then created and started with flags 0 and start id 1.
        service = Robolectric.buildService(MiniPushService::class.java, started).create().startCommand(0, 1)
        // Logging in after the service starts exercises its wait for a session.
        if (!loginFirst) login()
        // Leaving the screen clears isForeground, so message notifications are shown.
        activity.pause().stop()
        // emit drops frames for a user with no open stream. Sends must therefore wait until the
        // service is connected.
        await("the event stream of $user") { server.online(user) }
    }

    /** What the web page's login leaves behind. */
    fun login(cookie: String = "session=$user") = CookieManager.getInstance().setCookie(server.url, cookie)

    /** Another user's message through the stand-in's HTTP API; [kind] "group", "channel" or personal. */
    fun send(kind: String, text: String, from: String = "bob", chat: String = "42"): Int {
        if (kind == "group" || kind == "channel") {
            return MessengerServer.post(server.url, from, "/api/app/${kind}s/$chat/messages", mapOf("content" to text))
        }
        return MessengerServer.post(server.url, from, "/api/messages/send", mapOf("receiver_id" to user, "content" to text))
    }

    /** Message notifications shown (the service's own ongoing one left out). */
    fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .filter { it.channelId == "melrafen_messages" }

    fun awaitNotification(text: String): Notification =
        await("a notification \"$text\"") { notifications().firstOrNull { it.extras.getString(Notification.EXTRA_TEXT) == text } }

    /** Taps a button of [notification]; [reply] is what is typed into its field. */
    fun tap(notification: Notification, button: String, reply: String? = null) {
        val action = notification.actions.first { it.title == button }
        val fillIn = Intent()
        if (reply != null) {
            val results = Bundle().apply { putCharSequence(MiniPushService.KEY_REPLY_TEXT, reply) }
            android.app.RemoteInput.addResultsToIntent(action.remoteInputs, fillIn, results)
        }
        action.actionIntent.send(app, 0, fillIn)
        // Idling the main looper runs the receiver that the pending intent delivered to.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Both null and false count as "not yet", so Boolean checks and lookups share this loop. The
     * default of 30 s gives a 30 000 ms deadline, polled every 50 ms.
     */
    fun <T> await(what: String, seconds: Int = 30, get: () -> T?): T {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.takeIf { it != false }?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("no $what within $seconds s")
    }

    fun close() {
        // Stopping the server releases the event-stream handlers that block on its latch.
        service.destroy()
        server.stop()
    }
}

package ru.melrafen.messenger

import android.app.Notification
import android.webkit.CookieManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.MessengerServer

/** The push, read, reply and open jobs, from the service's start to the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {

    private lateinit var phone: Phone
    private val server get() = phone.server

    @Before fun start() { phone = Phone() }

    @After fun stop() = phone.close()

    private fun chatOf(kind: String) = if (kind == "message") "bob" else "42"

    @Test
    fun pushShowsMessageWithBothButtons() {
        phone.send("message", "Привет")
        val note = phone.awaitNotification("Привет")
        assertEquals("bob", note.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("Ответить", "Прочитано"), note.actions.map { it.title })
    }

    @Test
    fun pushSkipsOtherFramesReplacesPerChatAndHidesInForeground() {
        // No notification may come from any of these frames: bad JSON, a type other than
        // "message", or a blank body. The blank one is in chat "2", so showing it would raise the
        // count below to two.
        server.emit("alice", "data: not json\n\n")
        server.emit("alice", "data: {\"type\":\"typing\",\"chat_id\":\"1\",\"body\":\"печатает\"}\n\n")
        server.emit("alice", "data: {\"type\":\"message\",\"chat_id\":\"2\",\"body\":\" \"}\n\n")
        phone.send("message", "первое")
        phone.awaitNotification("первое")
        // Same sender, same chat "bob": the second notification replaces the first.
        phone.send("message", "второе")
        phone.awaitNotification("второе")
        assertEquals(1, phone.notifications().size)

        // Set directly, without resuming the activity; the next Phone's setup resumes and pauses
        // the activity, which resets the flag.
        MainActivity.isForeground = true
        phone.send("group", "пока открыт")
        // A notification that never comes cannot be awaited, so this waits a fixed second.
        Thread.sleep(1000)
        assertEquals(1, phone.notifications().size)
    }

    @Test
    fun readMarksEachKindAtItsEndpointAndDismisses() {
        for (kind in listOf("message", "group", "channel")) {
            phone.send(kind, "прочти $kind")
            // Each read dismisses its notification before the next kind is sent, so the list is
            // empty after every tap.
            phone.tap(phone.awaitNotification("прочти $kind"), "Прочитано")
            assertTrue(phone.notifications().isEmpty())
            phone.await("read of $kind") { server.reads.contains(MessengerServer.Read("alice", kind, chatOf(kind))) }
        }
    }

    @Test
    fun replySendsEachKindToItsEndpointAndDismisses() {
        for (kind in listOf("message", "group", "channel")) {
            phone.send(kind, "вопрос $kind")
            // The padded reply must arrive trimmed; only a personal reply carries receiver_id,
            // since the group or channel comes from the path.
            phone.tap(phone.awaitNotification("вопрос $kind"), "Ответить", "  ответ $kind ")
            assertTrue(phone.notifications().isEmpty())
            val sent = phone.await("reply to $kind") { server.messages.firstOrNull { it.from == "alice" && it.kind == kind } }
            val fields = if (kind == "message") mapOf("receiver_id" to "bob") else emptyMap()
            assertEquals(fields + ("content" to "ответ $kind"), sent.fields)
            assertEquals(chatOf(kind), sent.chatId)
        }
    }

    @Test
    fun blankReplyKeepsNotificationAndFailedSendShowsToast() {
        phone.send("message", "ответь")
        val note = phone.awaitNotification("ответь")
        // A blank reply sends nothing and keeps the notification, so the same note is tapped again
        // below.
        phone.tap(note, "Ответить", "   ")
        assertEquals(1, phone.notifications().size)

        CookieManager.getInstance().removeAllCookies(null)
        phone.tap(note, "Ответить", "без сессии")
        phone.await("toast") { ShadowToast.getTextOfLatestToast() == "Ответ не отправился (код 0)" }

        phone.login("other=1")
        phone.tap(note, "Ответить", "чужой cookie")
        phone.await("toast") { ShadowToast.getTextOfLatestToast() == "Ответ не отправился (код 401)" }
        assertTrue(server.messages.none { it.from == "alice" })
    }

    @Test
    fun tapOpensMainActivityWithChat() {
        phone.send("message", "открой")
        phone.awaitNotification("открой").contentIntent.send()
        val opened = shadowOf(phone.app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals("bob", opened.getStringExtra(MiniPushService.EXTRA_CHAT_ID))
    }
}

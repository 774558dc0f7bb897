package ru.melrafen.messenger

import android.app.Notification
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start here (README): not a test, so `mvn test` leaves it out. It runs the app under
 * Robolectric against the server stand-in and prints what a user would see.
 * -Dmessage, -Dkind (personal, group, channel) and -Dreply (empty: "Прочитано") set the inputs.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun run() {
        val message = System.getProperty("message") ?: "Привет! Как дела?"
        // Any kind other than "group" or "channel" sends a personal message.
        val kind = System.getProperty("kind") ?: "personal"
        // An empty -Dreply= yields "", not null, and so takes the "Прочитано" branch.
        val reply = System.getProperty("reply") ?: "Всё хорошо"

        println("== app started, the web login follows; the service looks for a session every 15 s")
        // There is no session at start. The 30 s wait in Phone's init covers the service's 15 s
        // retry.
        val phone = Phone(loginFirst = false)
        val server = phone.server
        println("== alice signed in and left the app; stand-in at ${server.url}")

        val code = phone.send(kind, message)
        println("== bob sent \"$message\" ($kind): HTTP $code")

        val note = phone.awaitNotification(message)
        println("== notification in \"${note.channelId}\": ${note.extras.getString(Notification.EXTRA_TITLE)}: " +
            "${note.extras.getString(Notification.EXTRA_TEXT)} [${note.actions.joinToString(" | ") { it.title }}]")

        if (reply.isNotBlank()) {
            println("== tapping \"Ответить\" with \"$reply\"")
            phone.tap(note, "Ответить", reply)
            phone.await("the reply at the stand-in") { server.messages.any { it.from == "alice" } }
        } else {
            println("== tapping \"Прочитано\"")
            phone.tap(note, "Прочитано")
            phone.await("the read mark at the stand-in") { server.reads.isNotEmpty() }
        }
        println("== notifications left: ${phone.notifications().size}")

        // The notification is already dismissed, but the held object still carries its content
        // intent.
        note.contentIntent.send()
        val opened = shadowOf(phone.app).nextStartedActivity
        println("== tapping the notification opens ${opened.component?.className} for chat ${opened.getStringExtra(MiniPushService.EXTRA_CHAT_ID)}")

        println("== the stand-in took: messages ${server.messages}, reads ${server.reads}")
        phone.close()
    }
}

/*
 * Keeps a server-sent event stream open with the session cookie and turns each complete "message"
 * frame into a notification; the companion also holds the notification builder and the POST
 * helpers that the notification actions call. onStartCommand promotes the service to the
 * foreground and starts one daemon worker running loop, and onDestroy clears the volatile running
 * flag and interrupts that worker. loop reads the cookie from MainActivity on each round, opens
 * the stream with openStream and hands it to readStream, which splits frames and passes each one
 * to handleFrame. notificationId ties buildMessageNotification, its PendingIntents and
 * cancelNotification to the same kind and chat pair.
 */
package ru.melrafen.messenger

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * Фоновый сервис уведомлений. Держит открытым SSE-поток событий с cookie
 * сессии и показывает уведомление в канале "melrafen_messages", когда
 * приходит сообщение. Пока приложение на переднем плане
 * (MainActivity.isForeground), уведомления не показываются.
 */
class MiniPushService : Service() {

    @Volatile private var running = false
    private var worker: Thread? = null

    override fun onCreate() {
        super.onCreate()
        MainActivity.ensureChannel(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        goForeground()
        // onStartCommand can run many times for one instance; this flag keeps it to a single
        // worker, while goForeground is repeated on every call.
        if (!running) {
            running = true
            // A daemon thread does not keep the process alive by itself.
            worker = Thread(::loop, "mini-events").apply { isDaemon = true }.also { it.start() }
        }
        // START_STICKY asks the system to recreate the service after it kills it, and
        // onStartCommand then starts a fresh worker.
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        // interrupt cuts short a pending sleep; loop then sees running as false and exits.
        worker?.interrupt()
        worker = null
        super.onDestroy()
    }

    /** Переводит сервис на передний план. Если система отказывает,
     * сервис продолжает работать без этого, ошибка только пишется в лог. */
    private fun goForeground() {
        // Built on the "melrafen_service" channel, separate from the message channel, and kept at
        // minimum priority and ongoing so it stays quiet and cannot be swiped away.
        val note = NotificationCompat.Builder(this, "melrafen_service")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Мини на связи")
            .setContentText("Уведомления о новых сообщениях")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setShowWhen(false)
            .build()
        try {
            // From API 34 the three-argument overload declares the special-use foreground type;
            // older versions use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(SERVICE_NOTIFICATION_ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } else {
                startForeground(SERVICE_NOTIFICATION_ID, note)
            }
        } catch (t: Throwable) {
            // Идём дальше без переднего режима.
            Log.i(TAG, "передний режим недоступен: ${t.message}")
        }
    }

    private fun loop() {
        // Без сессии ждём входа; с сессией держим поток и при обрыве
        // переподключаемся с удваивающейся паузой.
        var backoff = RETRY_START_MS
        // The cookie is read again on every pass, so a login or logout takes effect at the next
        // reconnect.
        while (running) {
            val cookie = MainActivity.sessionCookie()
            if (cookie.isNullOrBlank()) {
                // While logged out it polls every 15 s and leaves backoff untouched.
                sleep(RETRY_NOT_LOGGED_IN_MS)
                continue
            }
            var connection: HttpURLConnection? = null
            try {
                connection = openStream(cookie)
                val code = connection.responseCode
                // A non-200 answer falls through to the sleep below, so server refusals are also
                // backed off.
                if (code != 200) {
                    Log.i(TAG, "поток недоступен: HTTP $code")
                } else {
                    // Reset only after a successful 200 connect, so a stream that opens and later
                    // drops waits 3 s again rather than the grown delay.
                    backoff = RETRY_START_MS
                    readStream(connection)
                }
            } catch (e: InterruptedException) {
                // Only an InterruptedException thrown inside the try ends the loop here; one
                // raised in sleep is swallowed there.
                break
            } catch (t: Throwable) {
                if (running) Log.i(TAG, "поток оборвался: ${t.message}")
            } finally {
                // Runs on every path, including the interrupt break, so each attempt releases its
                // connection.
                try { connection?.disconnect() } catch (_: Throwable) {}
            }
            // Skips the pause when the service was stopped during the read.
            if (!running) break
            sleep(backoff)
            // Delays run 3, 6, 12, 24 and 48 s, then stay at the 60 s cap.
            backoff = (backoff * 2).coerceAtMost(RETRY_MAX_MS)
        }
    }

    private fun openStream(cookie: String): HttpURLConnection {
        // The events URL is taken from MainActivity for each new connection.
        return (URL(MainActivity.eventsUrl()).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            setRequestProperty("Accept", "text/event-stream")
            setRequestProperty("Cache-Control", "no-cache")
            setRequestProperty("Cookie", cookie)
            setRequestProperty("Connection", "keep-alive")
            // Connecting gives up after 15 s, which counts as a failed attempt in loop.
            connectTimeout = CONNECT_TIMEOUT_MS
            // Если поток молчит дольше таймаута, чтение обрывается
            // и цикл переподключается.
            readTimeout = READ_TIMEOUT_MS
        }
    }

    /** SSE-кадры разделяются пустой строкой; полезная нагрузка идёт строками
     * `data: ...`. Копим строки `data:` до пустой строки, а потом разбираем кадр. */
    private fun readStream(connection: HttpURLConnection) {
        val reader = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8))
        reader.use {
            val buffer = StringBuilder()
            while (running) {
                // null means the server closed the stream; returning lets loop reconnect.
                val line = it.readLine() ?: break
                when {
                    // Several data lines are appended with no separator; other lines such as
                    // event:, id: or comments are ignored.
                    line.startsWith("data:") -> buffer.append(line.removePrefix("data:").trim())
                    // A blank line with nothing buffered, for example after a comment-only frame,
                    // is skipped.
                    line.isEmpty() && buffer.isNotEmpty() -> {
                        val payload = buffer.toString()
                        // Cleared before dispatch so the next frame starts empty.
                        buffer.setLength(0)
                        handleFrame(payload)
                    }
                }
            }
        }
    }

    private fun handleFrame(raw: String) {
        // Frames that are not valid JSON are dropped silently.
        val json = try { JSONObject(raw) } catch (_: Throwable) { return }
        // Only frames whose type is "message" produce a notification.
        if (json.optString("type") != "message") return
        // Пока пользователь смотрит приложение, уведомление не показываем.
        if (MainActivity.isForeground) return

        val chatId = json.optString("chat_id")
        // kind defaults to "message"; together with chat_id (empty if absent) it picks the
        // notification ID and, in NotificationActionReceiver, the server route.
        val kind = json.optString("kind", "message")
        val preview = json.optString("body")
        if (preview.isBlank()) return // пустое тело — показывать нечего.
        try {
            // The same kind and chat give the same ID, so a newer message from that chat replaces
            // the earlier notification.
            NotificationManagerCompat.from(this)
                .notify(notificationId(kind, chatId), buildMessageNotification(this, json.optString("title", "Мини"), preview, chatId, kind))
        } catch (e: SecurityException) {
            // Нет разрешения на уведомления — только пишем в лог.
            Log.i(TAG, "уведомление не показано: ${e.message}")
        }
    }

    private fun sleep(millis: Long) {
        // Interruption is swallowed and clears the interrupt flag, so stopping relies on the
        // running flag.
        try { Thread.sleep(millis) } catch (_: InterruptedException) { }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "MiniPush"

        /**
         * These keys and actions are shared with NotificationActionReceiver, which reads them back
         * from the PendingIntents.
         */
        const val EXTRA_CHAT_ID = "chat_id"
        const val EXTRA_KIND = "kind"
        const val ACTION_REPLY = "ru.melrafen.messenger.ACTION_REPLY"
        const val ACTION_READ = "ru.melrafen.messenger.ACTION_READ"
        const val KEY_REPLY_TEXT = "reply_text"

        private const val CONNECT_TIMEOUT_MS = 15_000
        /**
         * 90 s of silence ends the read and forces a reconnect.
         */
        private const val READ_TIMEOUT_MS = 90_000

        private const val SERVICE_NOTIFICATION_ID = 1
        private const val RETRY_NOT_LOGGED_IN_MS = 15_000L
        private const val RETRY_START_MS = 3_000L
        private const val RETRY_MAX_MS = 60_000L

        // ID уведомления выводится из типа и чата, чтобы действие
        // "Прочитано" могло отменить именно его.
        fun notificationId(kind: String, chatId: String): Int =
            ((kind + chatId).hashCode() + 1000) and 0xFFFF

        fun cancelNotification(context: Context, kind: String, chatId: String) {
            try {
                // Any failure while cancelling is ignored.
                NotificationManagerCompat.from(context).cancel(notificationId(kind, chatId))
            } catch (_: Throwable) { }
        }

        /** Общий билдер уведомления о сообщении. Два действия
         * ([NotificationCompat.Action]) — "Ответить" и "Прочитано",
         * оба обрабатывает [NotificationActionReceiver]. */
        fun buildMessageNotification(context: Context, title: String, body: String, chatId: String, kind: String): Notification {
            // Used as the request code, so each chat's PendingIntents are kept apart from other
            // chats'.
            val id = notificationId(kind, chatId)

            // With FLAG_UPDATE_CURRENT, a later notification for the same chat updates the extras
            // of the existing PendingIntent.
            val open = PendingIntent.getActivity(
                context, id,
                Intent(context, MainActivity::class.java).apply {
                    // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward,
                    // delivering the intent to onNewIntent, instead of stacking a new copy.
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    putExtra(EXTRA_CHAT_ID, chatId)
                },
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // FLAG_MUTABLE is needed because the system writes the typed text into this intent
            // through RemoteInput; the read intent stays immutable.
            val replyIntent = PendingIntent.getBroadcast(
                context, id,
                Intent(context, NotificationActionReceiver::class.java).apply {
                    action = ACTION_REPLY
                    putExtra(EXTRA_CHAT_ID, chatId)
                    putExtra(EXTRA_KIND, kind)
                },
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            val remoteInput = RemoteInput.Builder(KEY_REPLY_TEXT)
                .setLabel("Ответить")
                .build()
            // setAllowGeneratedReplies lets the system offer suggested replies that go through the
            // same intent.
            val replyAction = NotificationCompat.Action.Builder(0, "Ответить", replyIntent)
                .addRemoteInput(remoteInput)
                .setAllowGeneratedReplies(true)
                .build()

            // id + 1 gives the read broadcast its own request code next to the reply one.
            val readIntent = PendingIntent.getBroadcast(
                context, id + 1,
                Intent(context, NotificationActionReceiver::class.java).apply {
                    action = ACTION_READ
                    putExtra(EXTRA_CHAT_ID, chatId)
                    putExtra(EXTRA_KIND, kind)
                },
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val readAction = NotificationCompat.Action.Builder(0, "Прочитано", readIntent).build()

            // A blank title falls back to "Мини", and auto-cancel removes the notification once it
            // is tapped.
            return NotificationCompat.Builder(context, "melrafen_messages")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title.ifBlank { "Мини" })
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(open)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .addAction(replyAction)
                .addAction(readAction)
                .build()
        }

        /** Синхронный POST с multipart/form-data и cookie сессии. Возвращает
         * код ответа или 0, если сессии нет или запрос не удался. */
        fun postForm(path: String, fields: Map<String, String>): Int {
            // A null cookie returns 0 without any request; unlike loop, a blank cookie is not
            // checked here.
            val cookie = MainActivity.sessionCookie() ?: return 0
            // The boundary is derived from the current time and is not checked against the field
            // values.
            val boundary = "----mini${System.currentTimeMillis()}"
            val body = buildString {
                // For fields {"content" to "hi"} with boundary B the body is "--B", then
                // Content-Disposition with name="content", a blank line, "hi", and finally
                // "--B--".
                fields.forEach { (name, value) ->
                    append("--").append(boundary).append("\r\n")
                    append("Content-Disposition: form-data; name=\"").append(name).append("\"\r\n\r\n")
                    append(value).append("\r\n")
                }
                append("--").append(boundary).append("--\r\n")
            }
            // Content-Length is the UTF-8 byte count, not the character count; each Cyrillic
            // letter takes two bytes.
            val bytes = body.toByteArray(Charsets.UTF_8)
            var connection: HttpURLConnection? = null
            return try {
                connection = (URL(MainActivity.baseUrl + path).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Cookie", cookie)
                    setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                    setRequestProperty("Content-Length", bytes.size.toString())
                    connectTimeout = CONNECT_TIMEOUT_MS
                    // The read timeout reuses the 15 s connect value.
                    readTimeout = CONNECT_TIMEOUT_MS
                }
                connection.outputStream.use { it.write(bytes) }
                // Any HTTP status, including errors, is returned as is; 0 comes only from the
                // early return or an exception.
                connection.responseCode
            } catch (t: Throwable) {
                Log.i(TAG, "запрос $path не ушёл: ${t.message}")
                0
            } finally {
                try { connection?.disconnect() } catch (_: Throwable) {}
            }
        }

        /** То же, что [postForm], но без тела запроса. */
        fun postEmpty(path: String): Int {
            // Same session rule as postForm: a null cookie returns 0.
            val cookie = MainActivity.sessionCookie() ?: return 0
            var connection: HttpURLConnection? = null
            return try {
                connection = (URL(MainActivity.baseUrl + path).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Cookie", cookie)
                    connectTimeout = CONNECT_TIMEOUT_MS
                    readTimeout = CONNECT_TIMEOUT_MS
                }
                // doOutput is not set, so no request body is written.
                connection.responseCode
            } catch (t: Throwable) {
                Log.i(TAG, "запрос $path не ушёл: ${t.message}")
                0
            } finally {
                try { connection?.disconnect() } catch (_: Throwable) {}
            }
        }
    }
}

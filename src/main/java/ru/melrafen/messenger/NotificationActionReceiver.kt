/*
 * Handles the two notification buttons: it reads chat_id and kind from the broadcast, cancels the
 * matching notification at once, then sends the POST on a background thread kept alive with
 * goAsync. kind "channel" and "group" go to the /api/app routes; any other value, including empty,
 * goes to the direct-message routes. A failed reply is reported by a toast posted to the main
 * thread.
 */
package ru.melrafen.messenger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.core.app.RemoteInput

/**
 * Действия кнопок уведомлений. Оба получают `chat_id` + `kind` из
 * PendingIntent уведомления, собранного в [MiniPushService.buildMessageNotification]:
 *  * [MiniPushService.ACTION_READ] → отметка о прочтении канала, группы
 *    или личного чата.
 *  * [MiniPushService.ACTION_REPLY] → отправка введённого текста в канал,
 *    группу или личный чат.
 */
class NotificationActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val chatId = intent.getStringExtra(MiniPushService.EXTRA_CHAT_ID).orEmpty()
        val kind = intent.getStringExtra(MiniPushService.EXTRA_KIND).orEmpty()
        // A broadcast without a chat id does nothing; an empty kind is allowed and leads to the
        // direct-message routes.
        if (chatId.isBlank()) return

        when (intent.action) {
            MiniPushService.ACTION_READ -> {
                // Уведомление убираем сразу, не дожидаясь ответа сервера.
                MiniPushService.cancelNotification(context, kind, chatId)
                runAsync {
                    if (kind == "channel") {
                        MiniPushService.postEmpty("/api/app/channels/$chatId/read")
                    } else if (kind == "group") {
                        MiniPushService.postEmpty("/api/app/groups/$chatId/read")
                    } else {
                        MiniPushService.postEmpty("/api/messages/read/$chatId")
                    }
                }
            }

            MiniPushService.ACTION_REPLY -> {
                // getResultsFromIntent gives null when no text was entered; the trimmed result is
                // empty then, the reply is dropped and the notification stays.
                val typed = RemoteInput.getResultsFromIntent(intent)
                    ?.getCharSequence(MiniPushService.KEY_REPLY_TEXT)
                    ?.toString()
                    ?.trim()
                    .orEmpty()
                if (typed.isEmpty()) return

                // Так же убираем уведомление до отправки ответа.
                MiniPushService.cancelNotification(context, kind, chatId)
                runAsync {
                    val code = if (kind == "channel") {
                        MiniPushService.postForm("/api/app/channels/$chatId/messages", mapOf("content" to typed))
                    } else if (kind == "group") {
                        MiniPushService.postForm("/api/app/groups/$chatId/messages", mapOf("content" to typed))
                    } else {
                        // Direct messages use one shared send route with receiver_id in the form
                        // instead of the id in the path.
                        MiniPushService.postForm("/api/messages/send", mapOf("receiver_id" to chatId, "content" to typed))
                    }
                    // Уведомление уже скрыто, поэтому о неудаче сообщаем тостом.
                    if (code != 200) {
                        // Code 0 here means there was no session or the request failed before any
                        // HTTP response.
                        notifyUser(context, "Ответ не отправился (код $code)")
                    }
                }
            }

            else -> { }
        }
    }

    private fun runAsync(block: () -> Unit) {
        // goAsync keeps the broadcast alive after onReceive returns; finish in the finally
        // releases it even when the block throws.
        val pending = goAsync()
        Thread {
            try {
                block()
            } catch (t: Throwable) {
                Log.i(TAG, "действие из уведомления упало: ${t.message}")
            } finally {
                try { pending.finish() } catch (_: Throwable) {}
            }
        }.start()
    }

    /** Короткий [Toast]; показывается из главного потока, так как вызов
     * приходит из фонового. */
    private fun notifyUser(context: Context, message: String) {
        // Toast must run on the main looper, and this call comes from the runAsync thread.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    private companion object {
        /**
         * Same tag as the service, so both classes log under one filter.
         */
        const val TAG = "MiniPush"
    }
}

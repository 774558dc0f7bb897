package ru.melrafen.messenger

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.app.NotificationManagerCompat
import java.net.URL

/**
 * Главный экран: веб-страница приложения в WebView. Вход на странице
 * кладёт cookie сессии в [CookieManager], откуда его берёт [MiniPushService].
 */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Channels are created before the service starts, so they exist when it posts its first
        // notification. Creating a channel whose id already exists does not change its importance.
        ensureChannel(this)
        // POST_NOTIFICATIONS is a runtime permission only from API 33; below that, notifications
        // need no request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        // Links open inside the WebView, so the session cookie stays with the app.
        web.webViewClient = WebViewClient()
        setContentView(web)
        web.loadUrl(BuildConfig.APP_HOME_URL)
        // The service promotes itself to the foreground, and goes on without it when refused.
        startService(Intent(this, MiniPushService::class.java))
    }

    override fun onResume() {
        super.onResume()
        // The service thread reads this flag to hide message notifications while the screen is
        // shown.
        isForeground = true
    }

    override fun onPause() {
        isForeground = false
        super.onPause()
    }

    companion object {
        /** true, пока экран на переднем плане; читается из потока сервиса. */
        @Volatile var isForeground = false

        /** Адрес сервера; по умолчанию origin домашней страницы. */
        @Volatile var baseUrl: String = URL(BuildConfig.APP_HOME_URL).let { "${it.protocol}://${it.authority}" }

        /**
         * baseUrl is read on each call, so a changed baseUrl applies to the next connection.
         */
        fun eventsUrl(): String = "$baseUrl/api/events"

        /** Cookie сессии для [baseUrl] или null, если входа ещё не было. */
        fun sessionCookie(): String? = CookieManager.getInstance().getCookie(baseUrl)

        fun ensureChannel(context: Context) {
            val manager = NotificationManagerCompat.from(context)
            manager.createNotificationChannel(
                NotificationChannel("melrafen_messages", "Сообщения", NotificationManager.IMPORTANCE_HIGH)
            )
            manager.createNotificationChannel(
                NotificationChannel("melrafen_service", "Связь с сервером", NotificationManager.IMPORTANCE_MIN)
            )
        }
    }
}

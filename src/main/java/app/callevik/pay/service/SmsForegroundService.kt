package app.callevik.pay.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.provider.Telephony.Sms.Intents
import app.callevik.pay.R
import app.callevik.pay.data.ApiClient
import app.callevik.pay.data.Prefs
import app.callevik.pay.data.SmsRequest
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Relays incoming SMS to the paired server. */
class SmsForegroundService : Service() {
    private val scope = MainScope()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val parts = Intents.getMessagesFromIntent(intent).orEmpty()
            val from = parts.firstOrNull()?.originatingAddress ?: return
            val prefs = Prefs.get(context)
            val token = prefs.deviceToken ?: return
            val sms = SmsRequest(from, parts.joinToString("") { it.messageBody })
            scope.launch { while (runCatching { ApiClient.api(prefs.baseUrl).sms(token, sms) }.isFailure) delay(60_000) }
        }
    }

    override fun onCreate() {
        super.onCreate()
        val title = getString(R.string.service_title)
        getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(NotificationChannel("sms", title, NotificationManager.IMPORTANCE_LOW))
        startForeground(1, Notification.Builder(this, "sms").setContentTitle(title)
            .setContentText(getString(R.string.service_text)).setSmallIcon(R.drawable.ic_notification).build())
        registerReceiver(receiver, IntentFilter(Intents.SMS_RECEIVED_ACTION), RECEIVER_EXPORTED)
    }

    override fun onDestroy() {
        unregisterReceiver(receiver)
        scope.cancel()
    }

    override fun onBind(intent: Intent?) = null

    companion object {
        fun start(context: Context) = context.startForegroundService(Intent(context, SmsForegroundService::class.java))

        fun stop(context: Context) = context.stopService(Intent(context, SmsForegroundService::class.java))
    }
}

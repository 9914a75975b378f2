package app.callevik.pay

import android.content.Intent
import android.os.Looper
import android.provider.Telephony.Sms.Intents
import android.util.Base64
import android.view.ViewGroup
import android.widget.TextView
import app.callevik.pay.data.Prefs
import app.callevik.pay.service.SmsForegroundService
import java.util.HexFormat
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** SMS-DELIVER from 16247, GSM 7-bit: "Tk 5 received". */
private const val PDU = "000405816142F70000622181214300000DD435A8069297C7E5B4BD4C06"

@RunWith(RobolectricTestRunner::class)
class CoinlaneTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private val url = server.url("/").toString()
    private val prefs = Prefs.get(app)
    private val vm by lazy { MainViewModel(app) }

    private fun reply(code: Int, body: String = "") = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    private fun settle(done: () -> Boolean = { !vm.state.value.isLoading }) {
        repeat(500) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).runToEndOfTasks()
            Thread.sleep(10)
        }
        check(done())
    }

    @Test fun codeInEachFormPairs() {
        val payload = Base64.encodeToString("""{"t":"pt","b":"$url"}""".toByteArray(), Base64.URL_SAFE)
        for (code in listOf("coinlane://pair?c=$payload", payload)) {
            prefs.clear()
            prefs.baseUrl = ""
            reply(200, """{"deviceToken":"dev"}""")
            vm.connectWithCode(code, "ফোন")
            settle()
            assertEquals("""{"token":"pt","deviceName":"ফোন"}""", server.takeRequest().body.readUtf8())
            assertEquals(listOf("dev", "ফোন"), listOf(prefs.deviceToken, prefs.deviceName))
            assertEquals(SmsForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        }
    }

    @Test fun pairingErrors() {
        vm.connectWithCode(" ")
        assertEquals("কানেক্ট কোড দিন", vm.state.value.error)
        val fallback = MockWebServer()
        val fallbackUrl = fallback.url("/").toString()
        fallback.enqueue(MockResponse().setBody("""{"deviceToken":"dev"}"""))
        for (code in listOf(404, 401)) {
            prefs.clear()
            reply(code)
            vm.pair(url, "pt", "", fallbackUrl)
            settle()
        }
        val error = vm.state.value.error
        assertEquals(listOf(1, null, fallbackUrl, true), listOf(fallback.requestCount, prefs.deviceToken, prefs.baseUrl, error?.contains("401")))
    }

    @Test fun refreshDropsRemovedDevice() {
        val escaped = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> escaped += e }
        prefs.baseUrl = url
        prefs.deviceToken = "dev"
        reply(401)
        vm.refresh()
        settle()
        val s = vm.state.value
        assertEquals(listOf(false, null, true), listOf(s.paired, prefs.deviceToken, s.error?.startsWith("ডিভাইস")))
        assertEquals(SmsForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        Thread.setDefaultUncaughtExceptionHandler(null)
        assertEquals(listOf<Throwable>(), escaped)
    }

    @Test fun serviceShowsNotificationAndForwardsSms() {
        prefs.baseUrl = url
        prefs.deviceToken = "dev"
        reply(500)
        reply(200)
        val service = Robolectric.setupService(SmsForegroundService::class.java)
        val notification = shadowOf(shadowOf(service).lastForegroundNotification)
        assertEquals(app.getString(R.string.service_title), notification.contentTitle)
        app.sendBroadcast(Intent(Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf(HexFormat.of().parseHex(PDU))).putExtra("format", "3gpp"))
        settle { server.requestCount > 1 }
        val request = server.takeRequest()
        assertEquals("dev", request.getHeader("X-Device-Token"))
        assertEquals("""{"from":"16247","body":"Tk 5 received"}""", request.body.readUtf8())
    }

    @Test fun activityPairsShowsWalletAndUnpairs() {
        prefs.baseUrl = url
        reply(200, """{"deviceToken":"dev"}""")
        reply(200, """{"balancePaise":1250,"recentTransactions":[{"title":"bKash","amountPaise":-300}]}""")
        reply(200, """{"incomePaise":5000,"expensePaise":3750}""")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val views = { (0 until root.childCount).map { root.getChildAt(it) as TextView } }
        views()[0].text = "pt"
        views()[2].performClick()
        settle { views().size == 5 }
        views()[3].performClick()
        settle { views()[3].text.startsWith("bKash") }
        val shown = Regex("৳[-.0-9]+").findAll(views().joinToString { it.text }).map { it.value }
        assertEquals(listOf("৳12.50", "৳50.00", "৳37.50", "৳-3.00"), shown.toList())
        views().last().performClick()
        settle { views().size == 3 }
        assertEquals(null, prefs.deviceToken)
    }
}

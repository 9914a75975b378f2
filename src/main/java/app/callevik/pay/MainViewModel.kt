package app.callevik.pay

import android.app.Application
import android.net.Uri
import android.util.Base64
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.callevik.pay.data.ApiClient
import app.callevik.pay.data.PairRequest
import app.callevik.pay.data.Prefs
import app.callevik.pay.service.SmsForegroundService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainViewModel(app: Application) : AndroidViewModel(app) {
    private val prefs = Prefs.get(app)

    private val _state = MutableStateFlow(currentState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    private fun currentState() = UiState(
        paired = prefs.isPaired,
        deviceName = prefs.deviceName,
        baseUrl = prefs.baseUrl
    )

    /**
     * User scanned or pasted a pairing code. Accepts a link carrying `?c=`, a base64url
     * JSON `{t,b}` payload, or a raw token. The `b` host is only used if it passes
     * [isTrustedApiBase], otherwise the saved base is used; a fixed fallback host is
     * retried once if the first host turns out to be wrong.
     */
    fun connectWithCode(raw: String, deviceName: String = "আমার ফোন") {
        val input = extractCode(raw)
        if (input.isBlank()) { _state.value = _state.value.copy(error = "কানেক্ট কোড দিন"); return }
        // Try base64url JSON {t,b}; if it doesn't decode, the code itself is the token
        val decoded = try {
            JSONObject(String(Base64.decode(input, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING), Charsets.UTF_8))
        } catch (e: Exception) {
            null
        }
        val token = decoded?.optString("t")?.takeIf { it.isNotBlank() } ?: input
        var link = decoded?.optString("b") ?: ""
        if (!isTrustedApiBase(link)) link = prefs.baseUrl
        if (token.isBlank()) { _state.value = _state.value.copy(error = "কোডে টোকেন নেই"); return }
        pair(link, token, deviceName, "https://api.walletlink.example")
    }

    private fun isTrustedApiBase(url: String): Boolean {
        val s = url.trim()
        if (!s.startsWith("https://") && !s.startsWith("http://")) return false
        val host = try {
            Uri.parse(s).host ?: ""
        } catch (e: Exception) {
            return false
        }
        if (host.isBlank()) return false
        // These known hosts are not accepted as an API base
        return when (host) {
            "link.walletlink.example", "checkout.walletlink.example", "vendor.walletlink.example" -> false
            else -> true
        }
    }

    /** Pulls the `c` query parameter out of a scanned link; anything else is returned trimmed. */
    private fun extractCode(raw: String): String {
        val s = raw.trim()
        if (!s.contains("://")) return s
        return try {
            Uri.parse(s).getQueryParameter("c").orEmpty().ifBlank { s }
        } catch (e: Exception) {
            s
        }
    }

    /** Validate+save the device token, with a single fallback host retry on a wrong endpoint. */
    fun pair(baseUrl: String, pairingToken: String, deviceName: String, fallbackBase: String? = null) {
        val cleanBase = baseUrl.trim().ifBlank { prefs.baseUrl }
        val candidates = listOfNotNull(
            cleanBase,
            fallbackBase?.trim()?.takeIf { it.isNotBlank() && it != cleanBase }
        )
        val token = pairingToken.trim()
        if (token.isBlank()) {
            _state.value = _state.value.copy(error = "পেয়ারিং টোকেন দিন")
            return
        }
        _state.value = _state.value.copy(isLoading = true, error = null)
        viewModelScope.launch {
            when (val primary = tryPair(candidates[0], token, deviceName)) {
                is PairOutcome.Ok -> finishPair(candidates[0], primary.deviceToken, deviceName)
                is PairOutcome.Rejected -> failPair(primary.message) // real auth/validation: don't retry
                is PairOutcome.WrongHost -> {
                    val fb = candidates.getOrNull(1) ?: run { failPair(primary.message); return@launch }
                    when (val secondary = tryPair(fb, token, deviceName)) {
                        is PairOutcome.Ok -> finishPair(fb, secondary.deviceToken, deviceName)
                        else -> failPair((secondary as? PairOutcome.Rejected)?.message ?: primary.message)
                    }
                }
            }
        }
    }

    private fun finishPair(base: String, deviceToken: String, deviceName: String) {
        prefs.baseUrl = base
        prefs.deviceToken = deviceToken
        prefs.deviceName = deviceName.ifBlank { "আমার ফোন" }
        SmsForegroundService.start(getApplication())
        _state.value = currentState().copy(isLoading = false)
    }

    private fun failPair(message: String) {
        _state.value = _state.value.copy(isLoading = false, error = message)
    }

    private sealed interface PairOutcome {
        data class Ok(val deviceToken: String) : PairOutcome
        /** The host isn't a pair endpoint (404/405/502-504) or couldn't be reached — retry another host. */
        data class WrongHost(val message: String) : PairOutcome
        data class Rejected(val message: String) : PairOutcome
    }

    private suspend fun tryPair(base: String, token: String, deviceName: String): PairOutcome {
        return try {
            val resp = ApiClient.api(base).pair(PairRequest(token, deviceName.ifBlank { null }))
            val body = resp.body()
            when {
                resp.isSuccessful && body != null -> PairOutcome.Ok(body.deviceToken)
                resp.code() in setOf(404, 405, 502, 503, 504) ->
                    PairOutcome.WrongHost("পেয়ারিং ব্যর্থ (${resp.code()}) — সার্ভার খুঁজে পাওয়া যায়নি")
                else -> PairOutcome.Rejected("পেয়ারিং ব্যর্থ (${resp.code()}) — কোড বা টোকেন দেখুন")
            }
        } catch (e: Exception) {
            PairOutcome.WrongHost("সংযোগ ব্যর্থ: ${e.message}")
        }
    }

    fun refresh() {
        val base = prefs.baseUrl
        val token = prefs.deviceToken
        viewModelScope.launch {
            if (token.isNullOrBlank()) return@launch
            _state.value = _state.value.copy(isLoading = true, error = null)
            runCatching {
                val w = ApiClient.api(base).wallet(token)
                val r = runCatching { ApiClient.api(base).runway(token) }.getOrNull()
                Triple(w, r?.incomePaise, r?.expensePaise)
            }.onSuccess { (w, inc, exp) ->
                _state.value = _state.value.copy(
                    balance = w.balancePaise, recent = w.recentTransactions,
                    monthIncome = inc, monthExpense = exp, isLoading = false, error = null
                )
            }.onFailure { e ->
                if (e is retrofit2.HttpException && e.code() == 401) {
                    prefs.clear()
                    SmsForegroundService.stop(getApplication())
                    _state.value = UiState(error = "ডিভাইস সংযোগ বাতিল হয়েছে বা ডিভাইস মুছে ফেলা হয়েছে। নতুন QR দিয়ে আবার কানেক্ট করুন।")
                } else {
                    _state.value = _state.value.copy(isLoading = false, error = e.message ?: "ব্যালেন্স লোড হচ্ছে না")
                }
            }
        }
    }

    fun startService() = SmsForegroundService.start(getApplication())

    fun unpair() {
        SmsForegroundService.stop(getApplication())
        prefs.clear()
        _state.value = currentState()
    }
}

package app.callevik.pay

import android.Manifest
import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MainActivity : Activity() {
    private val scope = MainScope()
    private val vm by lazy { MainViewModel(application) }
    private val root by lazy { LinearLayout(this).apply { orientation = LinearLayout.VERTICAL } }
    private val code by lazy { EditText(this).apply { hint = "কানেক্ট কোড" } }
    private val name by lazy { EditText(this).apply { hint = "ডিভাইসের নাম" } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestPermissions(arrayOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.POST_NOTIFICATIONS), 1)
        setContentView(root)
        if (vm.state.value.paired) {
            vm.startService()
            vm.refresh()
        }
        scope.launch { vm.state.collect(::show) }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun show(s: UiState) {
        root.removeAllViews()
        if (s.isLoading) text("…")
        s.error?.let(::text)
        if (!s.paired) {
            root.addView(code)
            root.addView(name)
            button("কানেক্ট") { vm.connectWithCode(code.text.toString(), name.text.toString()) }
            return
        }
        text("${s.deviceName} · ${s.baseUrl}")
        text("ব্যালেন্স ${taka(s.balance)}")
        text("এই মাসে আয় ${taka(s.monthIncome)}, ব্যয় ${taka(s.monthExpense)}")
        s.recent.forEach { text("${it.title} ${taka(it.amountPaise)}") }
        button("রিফ্রেশ", vm::refresh)
        button("আনপেয়ার", vm::unpair)
    }

    private fun text(t: String) = root.addView(TextView(this).apply { text = t })

    private fun button(t: String, onClick: () -> Unit) =
        root.addView(Button(this).apply { text = t; setOnClickListener { onClick() } })

    private fun taka(paise: Long?) = paise?.let { "৳%.2f".format(it / 100.0) } ?: "—"
}

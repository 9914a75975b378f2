package app.callevik.pay

import app.callevik.pay.data.Transaction

data class UiState(
    val paired: Boolean = false, val deviceName: String = "", val baseUrl: String = "",
    val isLoading: Boolean = false, val error: String? = null,
    val balance6: Long? = null, val recent: List<Transaction> = emptyList(),
    val monthIncome6: Long? = null, val monthExpense6: Long? = null
)

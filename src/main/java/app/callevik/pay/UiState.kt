package app.callevik.pay

import app.callevik.pay.data.Transaction

data class UiState(
    val paired: Boolean = false, val deviceName: String = "", val baseUrl: String = "",
    val isLoading: Boolean = false, val error: String? = null,
    val balance: Long? = null, val recent: List<Transaction> = emptyList(),
    val monthIncome: Long? = null, val monthExpense: Long? = null
)

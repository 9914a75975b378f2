package app.callevik.pay.data

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

data class PairRequest(val token: String, val deviceName: String?)
data class PairResponse(val deviceToken: String)
data class Transaction(val title: String, val amountPaise: Long)
data class Wallet(val balancePaise: Long, val recentTransactions: List<Transaction>)
data class Runway(val incomePaise: Long, val expensePaise: Long)
data class SmsRequest(val from: String, val body: String)

interface Api {
    @POST("api/device/pair")
    suspend fun pair(@Body request: PairRequest): Response<PairResponse>

    @GET("api/device/wallet")
    suspend fun wallet(@Header("X-Device-Token") token: String): Wallet

    @GET("api/device/runway")
    suspend fun runway(@Header("X-Device-Token") token: String): Runway

    @POST("api/device/sms")
    suspend fun sms(@Header("X-Device-Token") token: String, @Body sms: SmsRequest)
}

object ApiClient {
    fun api(base: String): Api = Retrofit.Builder()
        .baseUrl(base.trimEnd('/') + "/")
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(Api::class.java)
}

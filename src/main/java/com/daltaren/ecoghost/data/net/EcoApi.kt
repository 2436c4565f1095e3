package com.daltaren.ecoghost.data.net

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The app's JSON: unknown keys from newer servers are ignored, and null fields are left out of
 * request bodies, so an EditRequest sends only what changed.
 */
val apiJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
}

/**
 * The backend's REST API, relative to BuildConfig.API_URL. AuthInterceptor adds the bearer token
 * and the chosen organisation (header X-Org-Id) to every call.
 */
interface EcoApi {
    @POST("auth/login")
    suspend fun login(@Body body: LoginRequest): AuthResponse

    @POST("auth/refresh")
    suspend fun refresh(@Body body: RefreshRequest): Tokens

    @GET("auth/me")
    suspend fun me(): MeResponse

    @GET("orgs/{id}")
    suspend fun organization(@Path("id") id: String): OrgDetailDto

    @GET("overview")
    suspend fun overview(@Query("baseCurrency") baseCurrency: String): OverviewDto

    @GET("accounts")
    suspend fun accounts(): List<AccountDto>

    @GET("categories")
    suspend fun categories(): List<CategoryNodeDto>

    /** Newest first; categoryId may hold several ids separated by commas. */
    @GET("entries")
    suspend fun transactions(
        @Query("limit") limit: Int,
        @Query("page") page: Int = 1,
        @Query("from") from: String? = null,
        @Query("to") to: String? = null,
        @Query("type") type: String? = null,
        @Query("accountId") accountId: String? = null,
        @Query("categoryId") categoryId: String? = null,
        @Query("status") status: String? = null,
        @Query("search") search: String? = null,
    ): Page<TransactionDto>

    @GET("entries/summary")
    suspend fun summary(
        @Query("from") from: String?,
        @Query("to") to: String?,
        @Query("type") type: String?,
        @Query("accountId") accountId: String?,
        @Query("categoryId") categoryId: String?,
        @Query("status") status: String?,
        @Query("search") search: String?,
    ): SummaryDto

    /** Answers the created entry (the first leg of a transfer); its status tells whether it waits for approval. */
    @POST("entries")
    suspend fun createTransaction(@Body body: CreateTransactionRequest): TransactionDto

    @GET("entries/{id}")
    suspend fun transaction(@Path("id") id: String): TransactionDto

    @GET("entries/{id}/history")
    suspend fun history(@Path("id") id: String): List<HistoryEntryDto>

    @GET("entries/{id}/breakdown")
    suspend fun breakdown(@Path("id") id: String): BreakdownDto

    @PATCH("entries/{id}")
    suspend fun updateTransaction(@Path("id") id: String, @Body edits: JsonObject): TransactionDto

    @HTTP(method = "DELETE", path = "entries/{id}", hasBody = true)
    suspend fun deleteTransaction(@Path("id") id: String, @Body body: DeleteRequest)

    @GET("valuation/status")
    suspend fun valuationStatus(): ValuationStatusDto

    /** The day's suggested rates, keyed by currency. */
    @GET("rates")
    suspend fun rates(@Query("day") day: String): RateSuggestionDto

    /** scope: "review" (waiting for this approver) or "mine" (the caller's own submissions). */
    @GET("approvals")
    suspend fun approvals(@Query("scope") scope: String): ApprovalListDto

    @POST("approvals/{id}/approve")
    suspend fun approve(@Path("id") id: String, @Body body: ApproveRequest)

    @POST("approvals/{id}/reject")
    suspend fun reject(@Path("id") id: String, @Body body: RejectRequest)

    /** The body's edits, when given, correct the entry before it goes back to review. */
    @POST("approvals/{id}/resubmit")
    suspend fun resubmit(@Path("id") id: String, @Body body: ApproveRequest)

    @POST("approvals/{id}/withdraw")
    suspend fun withdraw(@Path("id") id: String)
}

package com.daltaren.ecoghost.data.net

import com.daltaren.ecoghost.BuildConfig
import com.daltaren.ecoghost.data.session.SessionStore
import dagger.Module
import dagger.Provides
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.Dispatcher
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

@Module
object NetworkModule {
    @Provides
    @Singleton
    fun plainClient(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    @Provides
    @Singleton
    fun api(
        plain: OkHttpClient,
        session: SessionStore,
        events: SessionEvents,
    ): EcoApi {
        // The authenticator uses an API on a separate client without the interceptor, built
        // lazily.
        val refreshApi = lazy {
            // Refresh calls go through the plain client, which has neither interceptor nor
            // authenticator, so a 401 on refresh never re-enters TokenAuthenticator.
            retrofit(plain).create(EcoApi::class.java)
        }
        // newBuilder keeps the plain client's 15 s connect and 30 s read timeouts for
        // authenticated calls.
        val client = plain.newBuilder()
            // Its own dispatcher: calls waiting in TokenAuthenticator must not hold the slots the
            // refresh call needs on the plain client.
            .dispatcher(Dispatcher())
            .addInterceptor(AuthInterceptor(session))
            .authenticator(TokenAuthenticator(session, { refreshApi.value }, events))
            .build()
        return retrofit(client).create(EcoApi::class.java)
    }

    /**
     * Retrofit resolves endpoint paths against this base URL, so it must keep its trailing slash.
     * The system property points runs and tests at a local server.
     */
    private fun retrofit(client: OkHttpClient): Retrofit = Retrofit.Builder()
        .baseUrl(System.getProperty("ecoghost.apiUrl") ?: BuildConfig.API_URL)
        .client(client)
        .addConverterFactory(apiJson.asConverterFactory("application/json".toMediaType()))
        .build()

}

/** Tells AuthRepository that the tokens can no longer be refreshed, so the session ends. */
@Singleton
class SessionEvents @Inject constructor() {
    @Volatile var onExpired: () -> Unit = {}

    fun expired() = onExpired()
}

/** Adds the access token and the chosen organisation to every call, when known. */
class AuthInterceptor(private val store: SessionStore) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val b = chain.request().newBuilder()
        store.accessToken?.let { b.header("Authorization", "Bearer $it") }
        store.orgId?.let { b.header("X-Org-Id", it) }
        return chain.proceed(b.build())
    }
}

/**
 * On a 401, refreshes the tokens once and retries with the new access token. Synchronized so that
 * calls failing together refresh only once; the later ones retry with the token already stored.
 */
class TokenAuthenticator(
    private val store: SessionStore,
    private val api: () -> EcoApi,
    private val events: SessionEvents,
) : Authenticator {
    @Synchronized
    override fun authenticate(route: Route?, response: Response): Request? {
        // No session (e.g. a failed login): nothing to refresh.
        val refresh = store.refreshToken ?: return null
        // This was already the retry with the newest token: the session is over.
        if (response.priorResponse != null) return expire()
        val access = store.accessToken
        val sent = response.request.header("Authorization")
        val token = if (access != null && sent != "Bearer $access") {
            access
        } else {
            val tokens = runCatching { runBlocking { api().refresh(RefreshRequest(refresh)) } }
                .getOrNull() ?: return expire()
            store.saveTokens(tokens)
            tokens.accessToken
        }
        return response.request.newBuilder().header("Authorization", "Bearer $token").build()
    }

    private fun expire(): Request? {
        events.expired()
        return null
    }
}

package com.daltaren.ecoghost.data.net

import com.daltaren.ecoghost.data.session.SessionStore
import dagger.Module
import dagger.Provides
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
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
        // Authenticator нь interceptor-гүй тусдаа client дээрх API-г
        // залхуугаар (lazy) үүсгэж ашиглана.
        val refreshApi = lazy {
            // Refresh calls go through the plain client, which has neither interceptor nor
            // authenticator, so a 401 on refresh never re-enters TokenAuthenticator.
            retrofit(plain).create(EcoApi::class.java)
        }
        // newBuilder keeps the plain client's 15 s connect and 30 s read timeouts for
        // authenticated calls.
        val client = plain.newBuilder()
            .addInterceptor(AuthInterceptor(session))
            .authenticator(TokenAuthenticator(session, { refreshApi.value }, events))
            .build()
        return retrofit(client).create(EcoApi::class.java)
    }

    /**
     * Retrofit resolves endpoint paths against this base URL, so it must keep its trailing slash.
     */
    private fun retrofit(client: OkHttpClient): Retrofit = Retrofit.Builder()
        .baseUrl("https://backend.example/api/v1/")
        .client(client)
        .addConverterFactory(apiJson.asConverterFactory("application/json".toMediaType()))
        .build()

}

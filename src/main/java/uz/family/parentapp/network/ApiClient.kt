package uz.family.parentapp.network

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import uz.family.parentapp.BuildConfig
import uz.family.parentapp.data.SecureTokenStore

/**
 * Builds the Retrofit [ApiService] against BuildConfig.BASE_URL.
 */
object ApiClient {

    /**
     * One OkHttp client with 20 s connect and read timeouts. TokenAuthenticator answers the 401
     * responses.
     */
    fun create(tokenStore: SecureTokenStore): ApiService {
        val client = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            // The token is read on every request, so a refreshed or cleared session applies at
            // once. An application interceptor runs before the authenticator, so a retried
            // request keeps the header the authenticator set.
            .addInterceptor { chain ->
                val builder = chain.request().newBuilder()
                    .header("X-Client-Version", TokenAuthenticator.CLIENT_VERSION)
                // A null or blank token sends no Authorization header, as for the auth/ calls
                // before sign-in.
                tokenStore.accessToken?.takeIf { it.isNotBlank() }?.let {
                    builder.header("Authorization", "Bearer $it")
                }
                chain.proceed(builder.build())
            }
            .authenticator(TokenAuthenticator(tokenStore))
            .build()

        // Retrofit requires BASE_URL to end in "/". The relative paths in ApiService resolve
        // against it.
        return Retrofit.Builder()
            .baseUrl(BuildConfig.BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}

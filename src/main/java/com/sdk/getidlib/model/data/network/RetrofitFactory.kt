/*
 * Builds Retrofit instances for the SDK services, each with its own OkHttp client whose
 * interceptors rewrite outgoing requests. Plain calls get shared headers plus a Bearer JWT. JWT
 * calls also get the token spliced into their JSON body and are sent as POST. The token comes from
 * a lazily created TokenManager whose JwtService uses a third instance that sends the API key
 * instead. Base URLs are read from storage.setupState, so cached instances follow a domain change
 * only after changeBaseUrl.
 */
package com.sdk.getidlib.model.data.network

import com.sdk.getidlib.app.di.storage.StorageComponent
import com.sdk.getidlib.model.data.network.token.TokenManager
import com.sdk.getidlib.model.data.network.token.TokenManagerImpl
import com.sdk.getidlib.model.data.service.AppJwtService
import com.sdk.getidlib.model.data.service.AppService
import com.sdk.getidlib.model.data.service.JwtService
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import okio.Buffer
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

internal class RetrofitFactory(
    private val storage: StorageComponent
) {

    /**
     * retrofitJwt and synchronousRetrofit are reused once built; nulling either makes its next
     * init call rebuild from the current domain.
     */
    private var retrofit: Retrofit? = null
    private var retrofitJwt: Retrofit? = null
    private var synchronousRetrofit: Retrofit? = null
    /**
     * Kept once created, so its JwtService stays bound to the synchronous instance that existed at
     * that moment, even after changeBaseUrl.
     */
    private var tokenManager: TokenManager? = null

    fun appService(): AppService {
        return initRetrofit().create(AppService::class.java)
    }

    fun appJwtService(): AppJwtService {
        return initRetrofitJwt().create(AppJwtService::class.java)
    }

    /**
     * Retrofit keeps a host-only base URL with a trailing slash, hence the appended "/": with
     * domain D the cached URL reads D/ and is kept, while any other domain clears it.
     */
    fun changeBaseUrl() {
        val domainUrl = storage.setupState.GET_ID_SDK_DOMAIN + "/"
        if (retrofit?.baseUrl().toString() != domainUrl) {
            retrofit = null
        }
        if (retrofitJwt?.baseUrl().toString() != domainUrl) {
            retrofitJwt = null
        }
        if (synchronousRetrofit?.baseUrl().toString() != domainUrl) {
            synchronousRetrofit = null
        }
    }

    /**
     * Builds and stores a new Retrofit and client on every call, so each appService() call gets a
     * fresh instance.
     */
    private fun initRetrofit(): Retrofit {
        retrofit = Retrofit.Builder()
            .baseUrl(storage.setupState.GET_ID_SDK_DOMAIN)
            .client(makeOkHttpClient())
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        return retrofit!!
    }

    private fun initRetrofitJwt(): Retrofit {
        retrofitJwt = retrofitJwt ?: Retrofit.Builder()
            .baseUrl(storage.setupState.GET_ID_SDK_DOMAIN)
            .client(makeJwtOkHttpClient())
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        return retrofitJwt!!
    }

    /**
     * Used only for JwtService through getTokenManager; it is the only instance with the RxJava2
     * call adapter and an API-key client.
     */
    private fun initSynchronousRetrofit(): Retrofit {
        synchronousRetrofit = synchronousRetrofit ?: Retrofit.Builder()
            .baseUrl(storage.setupState.GET_ID_SDK_DOMAIN)
            .client(makeOkHttpClientWithApiKey())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        return synchronousRetrofit!!
    }

    private fun makeOkHttpClientWithApiKey(): OkHttpClient {
        return OkHttpClient.Builder()
            .addInterceptor(makeLoggingInterceptor())
            .addInterceptor(makeApiKeyInterceptor())
            .build()
    }

    /**
     * Only this client sets 90-second timeouts; the other two keep OkHttp's defaults.
     */
    private fun makeOkHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .addInterceptor(makeLoggingInterceptor())
            .addInterceptor(makeBaseInterceptor())
            .connectTimeout(90, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(90, TimeUnit.SECONDS)
            .build()
    }

    private fun makeJwtOkHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .addInterceptor(makeLoggingInterceptor())
            .addInterceptor(makeAuthInterceptor())
            .build()
    }

    /**
     * Added first in each client, so it logs the request before the next interceptor replaces its
     * headers.
     */
    private fun makeLoggingInterceptor(): HttpLoggingInterceptor {
        return HttpLoggingInterceptor()
            .apply {
                level = HttpLoggingInterceptor.Level.BASIC
            }
    }

    private fun makeApiKeyInterceptor(): Interceptor {
        return object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val requestBuilder = chain.request()
                    .newBuilder()
                    .addHeadersWithApiKey()

                return chain.proceed(requestBuilder.build())
            }
        }
    }

    private fun makeBaseInterceptor(): Interceptor {
        return object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val requestBuilder = chain.request()
                    .newBuilder()
                    .addHeaders()

                return chain.proceed(requestBuilder.build())
            }
        }
    }

    /**
     * The original body is read before rebuilding. Headers go on first, so a missing JWT throws
     * IOException before the body is touched.
     */
    private fun makeAuthInterceptor(): Interceptor {
        return object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val request = chain.request()
                val requestBuilder = request.newBuilder()
                    .addHeaders()
                    .addFields(request.body)

                return chain.proceed(requestBuilder.build())
            }
        }
    }

    /**
     * headers() replaces every header already on the request, including any set through service
     * annotations; addHeaders does the same.
     */
    private fun Request.Builder.addHeadersWithApiKey(): Request.Builder {
        return this.headers(getHeadersWithApiKey())
    }

    private fun Request.Builder.addHeaders(): Request.Builder {
        return this.headers(getHeaders())
    }

    private fun Request.Builder.addFields(requestBody: RequestBody?): Request.Builder {
        val body = requestBody?.bodyToString()!!
        return this.addToken(body)
    }

    // Splices the JWT into the JSON body as a trailing "jwt" field
    private fun Request.Builder.addToken(body: String): Request.Builder {
        // Drops the last character, expected to be the object's closing brace. Example: {"a":1}
        // becomes {"a":1, then {"a":1,"jwt": "T"}.
        val newBodyEnd = body.trimBodyEnd()
        val token = getTokenManager().getJwt()

        // With no token, the body is sent unchanged with no media type; either way, post() makes
        // the request a POST.
        val newBody = if (token == null) {
            body.toRequestBody(null)
        } else {
            val newBodyFull = (newBodyEnd + addOpeningPart(newBodyEnd) + token + addClosingPart())
            newBodyFull.toRequestBody(addMediaType())
        }

        return this.post(newBody)
    }

    /**
     * Synchronized so concurrent interceptor threads create at most one TokenManager.
     */
    @Synchronized
    fun getTokenManager(): TokenManager {
        return tokenManager ?: TokenManagerImpl(
            preferences = storage.preferences,
            jwtService = initSynchronousRetrofit().create(JwtService::class.java)
        ).also { tokenManager = it }
    }

    private fun String.trimBodyEnd(): String {
        return if (isNotEmpty()) {
            dropLast(1)
        } else {
            ""
        }
    }

    private fun getHeadersWithApiKey(): Headers {
        val headersBuilder = Headers.Builder()
        // Setting a name replaces its earlier value, so a duplicate name from RequestUtilsOptions
        // keeps its last value.
        RequestUtilsOptions().getRequestHeadersWithApiKey(storage.setupState.API_KEY)
            .forEach { headersBuilder[it.first] = it.second }
        return headersBuilder.build()
    }

    private fun getHeaders(): Headers {
        val headersBuilder = Headers.Builder()
        RequestUtilsOptions().getRequestHeaders()
            .forEach { headersBuilder[it.first] = it.second }
        // Without a JWT these requests fail before they are sent, as a failed call to the caller.
        headersBuilder["Authorization"] = "Bearer ${getTokenManager().getJwt() ?: throw IOException("No token")}"
        // Set after the shared headers, so this header and Authorization override any same-named
        // entries.
        headersBuilder["schema-version"] = "1.4.0"
        return headersBuilder.build()
    }

    /**
     * writeTo copies the whole body into an in-memory okio Buffer, which is read back as UTF-8
     * text.
     */
    private fun RequestBody?.bodyToString(): String {
        return if (this == null) {
            ""
        } else {
            val buffer = Buffer()
            this.writeTo(buffer)
            buffer.readUtf8()
        }
    }

    // No comma after the opening brace of an empty object: {} becomes {"jwt": "T"}.
    private fun addOpeningPart(bodyStart: String) =
        (if (bodyStart.endsWith("{")) "" else ",") + """"jwt": """"
    /**
     * Closes the token string and restores the brace removed by trimBodyEnd.
     */
    private fun addClosingPart() = """"}"""
    private fun addMediaType(): MediaType = "application/json;charset=UTF-8".toMediaType()
}

/*
 * Holds one shared HTTP client that keeps cookies and sends a stored bearer token, and runs the
 * credential login that swaps a cookie session for a device token. init must run first, because
 * the three lateinit fields throw until it sets them. After login saves the token, request sends
 * JSON calls that carry it and turns error responses into exceptions.
 */
package br.com.evrivo.androidtv

import android.content.Context
import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.json.JSONObject

internal object ApiSession{
    lateinit var prefs:SecurePrefs
    lateinit var cookies:PersistentCookieJar
    lateinit var client:OkHttpClient

    /**
     * Read from prefs on each access, so a token saved by saveDeviceToken applies to the next call
     * without rebuilding the client.
     */
    val deviceToken get()=prefs.getString("device_token",null)

    /**
     * The interceptor adds the bearer token only to paths under /api/mobile/ or /api/me/ and to
     * exactly /api/search, /api/progress and /api/home. For example, /api/auth/csrf goes out
     * without it. A missing or blank token leaves every request unchanged.
     */
    fun init(context:Context){prefs=SecurePrefs(context,"evrivo_tv_session");cookies=PersistentCookieJar(context);client=OkHttpClient.Builder().cookieJar(cookies).connectTimeout(20,TimeUnit.SECONDS).writeTimeout(60,TimeUnit.SECONDS).addInterceptor{chain->val r=chain.request();val token=prefs.getString("device_token",null);if(!token.isNullOrBlank()&&(r.url.encodedPath.startsWith("/api/mobile/")||r.url.encodedPath.startsWith("/api/me/")||r.url.encodedPath=="/api/search"||r.url.encodedPath=="/api/progress"||r.url.encodedPath=="/api/home")){chain.proceed(r.newBuilder().header("Authorization","Bearer $token").build())}else chain.proceed(r)}.build()}

    /**
     * Stores a random UUID on the first call so the name stays the same across launches; only its
     * first four characters, uppercased, are shown.
     */
    fun getDeviceName():String{val id=prefs.getString("device_installation_id",null)?:UUID.randomUUID().toString().also{prefs.edit().putString("device_installation_id",it).apply()};return "TvStream Android TV · ${id.take(4).uppercase()}"}

    /**
     * Steps run in order: CSRF token, credential post, account check, device registration. Each
     * failure throws IllegalStateException with a message for the user. Session cookies are
     * removed only after the device token is saved. The result is the session JSON.
     */
    suspend fun login(email:String,password:String):JSONObject=withContext(Dispatchers.IO){val csrf=JSONObject(client.newCall(Request.Builder().url("https://tvstream.example/api/auth/csrf").get().build()).execute().body?.string().orEmpty()).optString("csrfToken");if(csrf.isBlank())throw IllegalStateException("Não foi possível iniciar o login.");val form=FormBody.Builder().add("csrfToken",csrf).add("email",email).add("password",password).add("callbackUrl","https://tvstream.example/").add("json","true").build();val auth=client.newCall(Request.Builder().url("https://tvstream.example/api/auth/callback/credentials").post(form).header("X-Auth-Return-Redirect","1").header("Accept","application/json").build()).execute();val body=auth.body?.string().orEmpty();if(!auth.isSuccessful||body.contains("error=CredentialsSignin"))throw IllegalStateException("E-mail ou senha inválidos.");val session=client.newCall(Request.Builder().url("https://tvstream.example/api/mobile/session").get().build()).execute();val sessionText=session.body?.string().orEmpty();if(!session.isSuccessful)throw IllegalStateException("Não foi possível validar a conta.");val sessionJson=JSONObject(sessionText);if(!sessionJson.optBoolean("emailVerified",false))throw IllegalStateException("Confirme seu e-mail antes de assistir.");val deviceJson=JSONObject().put("deviceName",getDeviceName()).put("platform","Android TV").put("appVersion","1.3.6");val device=client.newCall(Request.Builder().url("https://tvstream.example/api/device-auth/session").post(deviceJson.toString().toRequestBody("application/json".toMediaType())).build()).execute();val deviceText=device.body?.string().orEmpty();if(!device.isSuccessful)throw IllegalStateException("Não foi possível criar uma sessão segura da TV.");saveDeviceToken(JSONObject(deviceText).getString("accessToken"));cookies.removeSessionCookies();sessionJson}

    /**
     * A POST without a body sends "{}", and methods other than POST or DELETE become GET. A
     * non-2xx status throws with the JSON "error" field, or "Falha HTTP <code>" when that field is
     * missing or the body can't be parsed. A blank success body returns an empty JSONObject.
     */
    suspend fun request(path:String,method:String="GET",body:JSONObject?=null,authed:Boolean=true,perfLabel:String?=null):JSONObject=withContext(Dispatchers.IO){val startedAt=SystemClock.elapsedRealtime();val fullUrl=if(path.startsWith("http")) path else "https://tvstream.example"+path;val mediaType="application/json; charset=utf-8".toMediaType();val requestBody=body?.toString()?.toRequestBody(mediaType); val request=Request.Builder().url(fullUrl).header("Accept","application/json"); if(authed){deviceToken?.let{request.header("Authorization","Bearer $it")}}; val requestBuilder=when(method){"POST"->request.post(requestBody?:"{}".toRequestBody("application/json".toMediaType()));"DELETE"->request.delete(requestBody);else->request.get()}; client.newCall(requestBuilder.build()).execute().use{response->val text=response.body?.string().orEmpty(); perfLabel?.let{val elapsedMs=SystemClock.elapsedRealtime()-startedAt; val responseBytes=text.toByteArray(Charsets.UTF_8).size; Log.i("TVSTREAM_PERF","${it}_API_MS=$elapsedMs ${it}_RESPONSE_BYTES=$responseBytes")}; if(!response.isSuccessful){val message=runCatching{JSONObject(text).optString("error","Falha HTTP ${response.code}")}.getOrDefault("Falha HTTP ${response.code}");throw IllegalStateException(message)};if(text.isBlank()) JSONObject() else JSONObject(text)}}

    fun saveDeviceToken(token:String?){prefs.edit().putString("device_token",token).apply()}
}

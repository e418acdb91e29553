/*
 * Talks HTTP to the service's mobile API and subscription hosts, and turns the responses into auth
 * results, VPN profiles, server lists and app updates. Every network call runs on Dispatchers.IO
 * through openConnection and ends in a finally that disconnects. Failures are rethrown as
 * IllegalStateException carrying a user-facing message, either from readableError or the shared
 * constants. A persistent installation id is attached as body fields or headers only when the
 * target host passes isTrustedDeviceEndpoint. Subscription bodies go through parseServers and
 * toServer, which derive a code, country, city and sanitized description for each link.
 */
package com.ellavex.vpn.core

import android.content.Context
import android.util.Base64
import com.ellavex.vpn.BuildConfig
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class NolightApiClient(
    context: Context,
    private val baseUrl: String = "https://api.service.example",
) {
    private val appContext = context.applicationContext
    /**
     * Lazy, so SharedPreferences is touched only the first time an id is sent to a trusted host,
     * not when the client is built.
     */
    private val deviceId by lazy { stableInstallationId() }

    suspend fun startEmail(email: String) {
        val body = JSONObject().put("email", email)
        if (isTrustedDeviceEndpoint(baseUrl)) putDeviceMetadata(body)
        request("/api/mobile/email/start", "POST", body.toString())
    }

    suspend fun verifyEmail(email: String, code: String): AuthResult {
        val body = JSONObject().put("email", email).put("code", code)
        if (isTrustedDeviceEndpoint(baseUrl)) putDeviceMetadata(body)
        // Parse errors from this JSON and a missing accessToken are not caught here and reach the
        // caller as they are.
        val json = JSONObject(request("/api/mobile/email/verify", "POST", body.toString()))
        val user = json.optJSONObject("user")
        // The display name falls back from the server's displayName to the server's email to the
        // email the user typed, skipping blank values.
        return AuthResult(
            accessToken = json.getString("accessToken"),
            email = user?.optString("email")?.takeIf { it.isNotBlank() } ?: email,
            displayName = user?.optString("displayName")?.takeIf { it.isNotBlank() }
                ?: user?.optString("email")?.takeIf { it.isNotBlank() }
                ?: email,
        )
    }

    suspend fun loadVpnProfile(token: String): MobileVpnProfile {
        val json = JSONObject(request("/api/mobile/vpn-profile", "GET", token = token))
        return MobileVpnProfile(
            active = json.optBoolean("active", false),
            planName = json.optString("planName", "NOLIGHT"),
            expiresAt = json.optString("expiresAt").takeIf { it.isNotBlank() && it != "null" },
            daysLeft = json.optInt("daysLeft", 0),
            subscriptionUrl = json.optString("subscriptionUrl"),
        )
    }

    suspend fun loadServers(subscriptionUrl: String): SubscriptionServers = withContext(Dispatchers.IO) {
        val connection = openConnection(subscriptionUrl).apply {
            requestMethod = "GET"
            connectTimeout = 12_000
            readTimeout = 12_000
            setRequestProperty("Accept", "text/plain, application/json")
            applyDeviceHeaders(subscriptionUrl)
        }
        try {
            val responseCode = connection.responseCode
            // On an error status the body is read from errorStream, which may be null. orEmpty
            // then yields "", so readableError still gets a string.
            val body = (if (responseCode in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
                .orEmpty()
            if (responseCode !in 200..299) throw IllegalStateException(readableError(responseCode, body))
            val servers = parseServers(body)
            if (servers.isEmpty()) error("В подписке нет доступных серверов.")
            val (usedTraffic, totalTraffic) =
                parseSubscriptionTraffic(connection.getHeaderField("subscription-userinfo"))
            SubscriptionServers(
                servers = servers,
                trafficUsedBytes = usedTraffic,
                trafficLimitBytes = totalTraffic,
            )
        } catch (cause: IOException) {
            throw IllegalStateException(CONNECTION_ERROR, cause)
        } catch (error: IllegalStateException) {
            throw error
        } catch (cause: Exception) {
            throw IllegalStateException(CONNECTION_ERROR, cause)
        } finally {
            connection.disconnect()
        }
    }

    /** Returns (upload + download, total) from a "key=value; key=value" traffic header. */
    internal fun parseSubscriptionTraffic(header: String?): Pair<Long?, Long?> {
        // Worked example: "upload=100; download=50; total=1000" gives (150, 1000). Parts without a
        // numeric value, or with a negative one, are dropped. A repeated key keeps its last value
        // through toMap.
        if (header.isNullOrBlank()) return null to null
        val metadata = header.split(';')
            .mapNotNull { part ->
                val key = part.substringBefore('=').trim().lowercase(Locale.US)
                val value = part.substringAfter('=', "").trim().toLongOrNull()?.takeIf { it >= 0 }
                value?.let { key to it }
            }
            .toMap()
        val uploaded = metadata["upload"]
        val downloaded = metadata["download"]
        // Used traffic is reported only when both parts are present and their sum cannot overflow
        // Long; otherwise it is null.
        val used = if (uploaded != null && downloaded != null && uploaded <= Long.MAX_VALUE - downloaded) {
            uploaded + downloaded
        } else {
            null
        }
        // A total of 0 becomes null, so it is read as "no limit reported" rather than a zero
        // quota.
        val total = metadata["total"]?.takeIf { it > 0 }
        return used to total
    }

    suspend fun loadUpdateInfo(manifestUrl: String): UpdateInfo = withContext(Dispatchers.IO) {
        val connection = openConnection(manifestUrl)
        try {
            connection.apply {
                requestMethod = "GET"
                connectTimeout = 8_000
                readTimeout = 8_000
                setRequestProperty("Accept", "application/json")
            }
            val responseCode = connection.responseCode
            val body = (if (responseCode in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
                .orEmpty()
            // Only the status code goes to readableError here. A device-limit errorCode in the
            // body therefore cannot be detected, and the result is the auth or generic message.
            if (responseCode !in 200..299) error(readableError(responseCode))
            val json = JSONObject(body)
            UpdateInfo(
                available = json.optBoolean("available", true),
                versionCode = json.getInt("versionCode"),
                versionName = json.optString("versionName"),
                apkUrl = json.getString("apkUrl"),
                sha256 = json.optString("sha256").takeIf { it.isNotBlank() },
                notes = json.optString("notes").takeIf { it.isNotBlank() }
                    ?: json.optJSONArray("changelog")
                        ?.let { changelog ->
                            (0 until changelog.length())
                                .mapNotNull { index -> changelog.optString(index).takeIf(String::isNotBlank) }
                                .joinToString("\n")
                                .takeIf(String::isNotBlank)
                        },
            )
        } catch (cause: IOException) {
            throw IllegalStateException(CONNECTION_ERROR, cause)
        } catch (error: IllegalStateException) {
            throw error
        } catch (cause: Exception) {
            throw IllegalStateException(CONNECTION_ERROR, cause)
        } finally {
            connection.disconnect()
        }
    }

    suspend fun downloadVerifiedApk(update: UpdateInfo, destination: File): File = withContext(Dispatchers.IO) {
        // The download is refused before any connection unless sha256 is exactly 64 hex characters
        // after lowercasing, so an update can never be installed unverified.
        val expectedSha256 = update.sha256
            ?.lowercase()
            ?.takeIf { it.length == 64 && it.all { character -> character in '0'..'9' || character in 'a'..'f' } }
            ?: error("Не удалось проверить целостность обновления.")
        val connection = openConnection(update.apkUrl).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 30_000
        }
        try {
            val responseCode = connection.responseCode
            if (responseCode !in 200..299) error("Не удалось скачать обновление. Попробуйте позже.")
            // The parent directory is created if absent. An existing destination file is
            // overwritten by outputStream.
            destination.parentFile?.mkdirs()
            val digest = MessageDigest.getInstance("SHA-256")
            connection.inputStream.use { source ->
                destination.outputStream().use { target ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    // The hash is updated from the same buffer as the file write, so the digest
                    // covers exactly the bytes on disk without a second read.
                    while (true) {
                        val read = source.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                        target.write(buffer, 0, read)
                    }
                }
            }
            // Each byte is formatted as two lowercase hex digits, matching the lowercased expected
            // value.
            val actualSha256 = digest.digest().joinToString("") { byte -> "%02x".format(byte) }
            if (actualSha256 != expectedSha256) {
                destination.delete()
                error("Обновление повреждено. Попробуйте скачать его ещё раз.")
            }
            destination
        } catch (error: IllegalStateException) {
            // Every failure path deletes the partial or mismatched file, so a caller never finds
            // an unverified APK at destination.
            destination.delete()
            throw error
        } catch (_: IOException) {
            destination.delete()
            throw IllegalStateException(CONNECTION_ERROR)
        } catch (_: Exception) {
            destination.delete()
            throw IllegalStateException(CONNECTION_ERROR)
        } finally {
            connection.disconnect()
        }
    }

    private suspend fun request(
        path: String,
        method: String,
        body: String? = null,
        token: String? = null,
    ): String = withContext(Dispatchers.IO) {
        // Paths are appended to baseUrl as they are, so baseUrl must not end with a slash and
        // paths must start with one.
        val connection = openConnection(baseUrl + path)
        try {
            connection.apply {
                requestMethod = method
                connectTimeout = 12_000
                readTimeout = 12_000
                setRequestProperty("Accept", "application/json")
                applyDeviceHeaders(baseUrl + path)
                // Every property is set before outputStream is opened, because opening it connects
                // and later header changes are rejected.
                if (token != null) setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    val bytes = body.toByteArray(StandardCharsets.UTF_8)
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    // The length is taken from the UTF-8 bytes, not String.length, so non-ASCII
                    // emails are counted correctly.
                    setRequestProperty("Content-Length", bytes.size.toString())
                    outputStream.use { it.write(bytes) }
                }
            }
            val responseCode = connection.responseCode
            val text = (if (responseCode in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
                .orEmpty()
            if (responseCode !in 200..299) throw IllegalStateException(readableError(responseCode, text))
            text
        } catch (cause: IOException) {
            throw IllegalStateException(CONNECTION_ERROR, cause)
        } catch (error: IllegalStateException) {
            throw error
        } catch (cause: Exception) {
            throw IllegalStateException(CONNECTION_ERROR, cause)
        } finally {
            connection.disconnect()
        }
    }

    internal fun openConnection(url: String): HttpURLConnection {
        return try {
            // Malformed URLs, and non-HTTP schemes whose connection fails the cast, both end up as
            // CONNECTION_ERROR through the catch below.
            URL(url).openConnection() as HttpURLConnection
        } catch (cause: Throwable) {
            throw IllegalStateException(CONNECTION_ERROR, cause)
        }
    }

    internal fun readableError(code: Int, body: String = ""): String {
        // An empty or non-JSON body makes JSONObject throw, which becomes "". Then only the status
        // code picks the message.
        val errorCode = runCatching { JSONObject(body).optString("errorCode") }.getOrDefault("")
        // The device-limit errorCode takes precedence over the status, so a 403 that carries it
        // shows the limit message, not AUTH_ERROR.
        if (errorCode == "device_limit_reached") return DEVICE_LIMIT_ERROR
        return when (code) {
            401, 403 -> AUTH_ERROR
            else -> REQUEST_ERROR
        }
    }

    /**
     * Called only for trusted hosts, so deviceId is not created or sent elsewhere.
     */
    private fun putDeviceMetadata(target: JSONObject): JSONObject =
        target
            .put("deviceId", deviceId)
            .put("deviceName", "Android")
            .put("platform", "android")
            .put("appVersion", BuildConfig.VERSION_NAME)

    internal fun HttpURLConnection.applyDeviceHeaders(url: String) {
        // URLs that are not trusted get no identifying headers. The same id is sent under both
        // header names.
        if (!isTrustedDeviceEndpoint(url)) return
        setRequestProperty("X-Device-Id", deviceId)
        setRequestProperty("X-Hwid", deviceId)
        setRequestProperty("X-Device-OS", "android")
    }

    // Device identifiers are only sent to the service's own hosts.
    private fun isTrustedDeviceEndpoint(value: String): Boolean {
        // An unparsable URL yields an empty host, which is untrusted. The match is exact, so
        // subdomains and look-alike hosts are rejected.
        val host = runCatching { URL(value).host.lowercase(Locale.US) }.getOrDefault("")
        return host == "api.service.example" || host == "sub.service.example"
    }

    private fun stableInstallationId(): String {
        val preferences = appContext.getSharedPreferences("nolight_device", Context.MODE_PRIVATE)
        // A stored non-blank id is reused. Otherwise a new "android-<UUID>" is generated and saved
        // with apply, which writes asynchronously but updates the in-memory preferences at once.
        return preferences.getString("installation_id", null)?.takeIf(String::isNotBlank)
            ?: "android-${UUID.randomUUID()}".also { value ->
                preferences.edit().putString("installation_id", value).apply()
            }
    }

    internal fun parseServers(subscriptionBody: String): List<VpnServer> {
        val decoded = subscriptionBody.trim().takeIf { it.startsWith("vless://") }
            ?: runCatching {
                String(Base64.decode(subscriptionBody.trim(), Base64.DEFAULT), StandardCharsets.UTF_8)
            }.getOrDefault(subscriptionBody.trim())

        return decoded.lineSequence()
            .map(String::trim)
            .filter { it.startsWith("vless://") }
            .mapIndexed { index, line -> line.toServer(index) }
            .distinctBy { it.id }
            .toList()
    }

    private fun String.toServer(index: Int): VpnServer {
        // The part after "#" is the display name, optionally followed by "?key=value" metadata.
        // Without "#", the name becomes "NOLIGHT <index+1>".
        val nameRaw = substringAfter("#", "NOLIGHT ${index + 1}")
        val encodedName = nameRaw.substringBefore("?")
        val fragmentMetadata = parseRawQuery(nameRaw.substringAfter("?", ""))
        // Query metadata is read from the link without its fragment. A URI that cannot be parsed
        // gives an empty map rather than failing the whole list.
        val linkMetadata = runCatching { parseRawQuery(URI(substringBefore("#")).rawQuery.orEmpty()) }
            .getOrDefault(emptyMap())
        val description = serverDescription(linkMetadata, fragmentMetadata)
        val name = runCatching {
            URLDecoder.decode(encodedName, StandardCharsets.UTF_8.name())
        }.getOrDefault(encodedName).trim()

        // If removing leading flags leaves nothing, the numbered fallback label is used.
        val cleanLabel = name.removeLeadingRegionalFlags().ifBlank { "NOLIGHT ${index + 1}" }

        // An explicit code like "DE3" in the name wins; the regex is case-sensitive. Otherwise a
        // country word picks the prefix and the index is appended. Example: "Poland" at index 1
        // gives "PL2", and "NOLIGHT 1" at index 0 gives "NO1".
        val code = Regex("""\b[A-Z]{2}\d+\b""").find(name)?.value
            ?: when {
                name.contains("Польша", ignoreCase = true) || name.contains("Poland", ignoreCase = true) -> "PL"
                name.contains("Германия", ignoreCase = true) || name.contains("Germany", ignoreCase = true) -> "DE"
                name.contains("Нидерланд", ignoreCase = true) || name.contains("Netherlands", ignoreCase = true) -> "NL"
                name.contains("Финлянд", ignoreCase = true) || name.contains("Finland", ignoreCase = true) -> "FI"
                name.contains("Франция", ignoreCase = true) || name.contains("France", ignoreCase = true) -> "FR"
                else -> "NO"
            } + (index + 1).toString()

        // Only the first two letters select the country and city. Unknown prefixes map to
        // "NOLIGHT" with an empty city.
        val country = when (code.take(2).uppercase(Locale.US)) {
            "NO" -> "NOLIGHT"
            "PL" -> "Польша"
            "NL" -> "Нидерланды"
            "FI" -> "Финляндия"
            "FR" -> "Франция"
            "DE" -> "Германия"
            else -> "NOLIGHT"
        }
        val city = when (code.take(2).uppercase(Locale.US)) {
            "PL" -> "Варшава"
            "NL" -> "Амстердам"
            "FI" -> "Хельсинки"
            "FR" -> "Париж"
            "DE" -> "Франкфурт"
            else -> ""
        }
        return VpnServer(
            id = code.lowercase(Locale.US),
            code = code,
            displayName = cleanLabel,
            country = country,
            city = city,
            vlessLink = this,
            serverDescription = description,
        )
    }

    private fun parseRawQuery(rawQuery: String): Map<String, String> {
        if (rawQuery.isBlank()) return emptyMap()
        return rawQuery.split("&")
            .mapNotNull { part ->
                val key = part.substringBefore("=", "").trim()
                if (key.isBlank()) null else key to part.substringAfter("=", "")
            }
            .toMap()
    }

    private fun serverDescription(
        linkMetadata: Map<String, String>,
        fragmentMetadata: Map<String, String>,
    ): String {
        // The description is resolved in this order, taking the first that applies: plain link
        // keys, then Base64 in the link, then Base64 in the fragment, then a fragment
        // serverDescription, then plain fragment keys. With nothing found, the result is "".
        linkMetadata.firstPlain("serverDescription", "description", "subtitle", "label")
            ?.takeIf { it.isNotBlank() }
            ?.let { return it.sanitizeServerDescription() }
        linkMetadata["serverDescriptionBase64"]
            ?.decodeUrlValue()
            ?.decodeBase64Value()
            ?.let { return it.sanitizeServerDescription() }
        fragmentMetadata["serverDescriptionBase64"]
            ?.decodeUrlValue()
            ?.decodeBase64Value()
            ?.let { return it.sanitizeServerDescription() }
        // A fragment serverDescription is tried as Base64 first. If that is rejected, it is
        // URL-decoded as plain text.
        fragmentMetadata["serverDescription"]?.let { value ->
            return (value.decodeBase64Value() ?: value.decodeUrlValue()).sanitizeServerDescription()
        }
        return fragmentMetadata.firstPlain("description", "subtitle", "label")
            ?.sanitizeServerDescription()
            .orEmpty()
    }

    private fun Map<String, String>.firstPlain(vararg keys: String): String? =
        keys.firstNotNullOfOrNull { key -> this[key]?.decodeUrlValue() }

    private fun String.decodeUrlValue(): String =
        runCatching { URLDecoder.decode(this, StandardCharsets.UTF_8.name()) }.getOrDefault(this)

    // Accepts URL-safe Base64 with or without padding; rejects undecodable text.
    private fun String.decodeBase64Value(): String? {
        if (isBlank()) return null
        val normalized = replace('-', '+').replace('_', '/')
        // Padding restores a multiple of four. For example, a length of 6 adds (4 - 2) % 4 = 2
        // "=", and a length of 8 adds none.
        val padded = normalized + "=".repeat((4 - normalized.length % 4) % 4)
        return runCatching {
            String(Base64.decode(padded, Base64.DEFAULT), StandardCharsets.UTF_8)
        }.getOrNull().takeUnless { it.isNullOrBlank() || it.contains('\uFFFD') }
    }

    private fun String.sanitizeServerDescription(): String {
        // Control characters are removed, runs of whitespace collapse to one space, and the result
        // is cut to MAX_SERVER_DESCRIPTION_LENGTH characters.
        return filterNot(Char::isISOControl)
            .trim()
            .replace(Regex("""\s+"""), " ")
            .take(MAX_SERVER_DESCRIPTION_LENGTH)
    }

    /**
     * The message constants are public so callers can compare thrown messages, for example to spot
     * CONNECTION_ERROR or DEVICE_LIMIT_ERROR.
     */
    companion object {
        const val CONNECTION_ERROR = "Проблема с интернет-соединением. Проверьте сеть и попробуйте ещё раз."
        const val AUTH_ERROR = "Неверный код или сессия истекла."
        const val DEVICE_LIMIT_ERROR = "Достигнут лимит устройств. Удалите старое устройство в профиле или обратитесь в поддержку."
        const val REQUEST_ERROR = "Не удалось выполнить запрос. Попробуйте позже."
        private const val MAX_SERVER_DESCRIPTION_LENGTH = 240
    }
}

/*
 * Keeps the last fetched VPN profile and its server list as one JSON string in private shared
 * preferences, and rebuilds them on read. save stores everything except the subscription URL. read
 * parses the stored text with defaults, turns an active profile whose expiry has passed into an
 * inactive one, and drops the servers of inactive profiles. read returns null when nothing is
 * stored, when parsing fails, or when the profile is active but has no servers, so callers must
 * treat null as no usable cache.
 */
package com.ellavex.vpn.core

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

class NolightLocalCache(context: Context) {
    /**
     * All entries share this one preferences file, so clear() removes every key in it, not only
     * the cached profile.
     */
    private val prefs = context.getSharedPreferences("nolight_cache", Context.MODE_PRIVATE)

    fun save(profile: MobileVpnProfile, servers: List<VpnServer>) {
        val root = JSONObject()
            .put("active", profile.active)
            .put("planName", profile.planName)
            .put("expiresAt", profile.expiresAt)
            .put("daysLeft", profile.daysLeft)
            .put("trafficUsedBytes", profile.trafficUsedBytes)
            .put("trafficLimitBytes", profile.trafficLimitBytes)
            .put("servers", JSONArray().apply {
                servers.forEach { server ->
                    put(
                        JSONObject()
                            .put("id", server.id)
                            .put("code", server.code)
                            .put("displayName", server.displayName)
                            .put("serverDescription", server.serverDescription)
                            .put("country", server.country)
                            .put("city", server.city)
                            .put("latencyMs", server.latencyMs)
                            .put("vlessLink", server.vlessLink)
                    )
                }
            })
        // apply() writes to disk asynchronously, but a read right after save still sees the new
        // value from memory.
        prefs.edit().putString("last_profile", root.toString()).apply()
    }

    fun read(): Pair<MobileVpnProfile, List<VpnServer>>? {
        val raw = prefs.getString("last_profile", null) ?: return null
        return runCatching {
            val root = JSONObject(raw)
            val active = root.optBoolean("active", false)
            // Missing keys fall back to defaults. expiresAt becomes null when it is absent, blank
            // or the literal text "null". The traffic counters stay null unless they were stored
            // as non-null values. subscriptionUrl is never cached, so it comes back empty.
            val profile = MobileVpnProfile(
                active = active,
                planName = root.optString("planName", "NOLIGHT"),
                expiresAt = root.optString("expiresAt").takeIf { it.isNotBlank() && it != "null" },
                daysLeft = root.optInt("daysLeft", 0),
                subscriptionUrl = "",
                trafficUsedBytes = if (root.has("trafficUsedBytes") && !root.isNull("trafficUsedBytes")) root.optLong("trafficUsedBytes") else null,
                trafficLimitBytes = if (root.has("trafficLimitBytes") && !root.isNull("trafficLimitBytes")) root.optLong("trafficLimitBytes") else null
            ).let { cachedProfile ->
                val expiresAt = cachedProfile.expiresAt
                // An active profile whose expiresAt parses to now or earlier comes back inactive
                // with zero days left. An unparseable date leaves the profile active.
                if (cachedProfile.active && expiresAt != null && isPastIsoDate(expiresAt)) {
                    cachedProfile.copy(active = false, daysLeft = 0)
                } else {
                    cachedProfile
                }
            }
            val servers = mutableListOf<VpnServer>()
            val array = root.optJSONArray("servers") ?: JSONArray()
            for (index in 0 until array.length()) {
                // Entries that are not objects are skipped, but index still counts them. Fallback
                // names therefore follow array positions: a blank name at index 2 becomes server
                // 3.
                val item = array.optJSONObject(index) ?: continue
                servers.add(
                    VpnServer(
                        id = item.optString("id"),
                        code = item.optString("code"),
                        displayName = item.optString("displayName").removeLeadingRegionalFlags().ifBlank { "Сервер ${index + 1}" },
                        serverDescription = item.optString("serverDescription"),
                        country = item.optString("country"),
                        city = item.optString("city"),
                        latencyMs = if (item.has("latencyMs") && !item.isNull("latencyMs")) item.optInt("latencyMs") else null,
                        vlessLink = item.optString("vlessLink").takeIf { it.isNotBlank() && it != "null" }
                    )
                )
            }
            // The servers of an inactive profile are discarded, so an inactive result always
            // carries an empty list.
            val validServers = if (!profile.active) emptyList() else servers
            // Because runCatching is inline, this return leaves read itself rather than just the
            // lambda. An active cache with no servers counts as no cache at all.
            if (profile.active && validServers.isEmpty()) return null
            profile to validServers
        }.getOrNull()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    /**
     * Tries each pattern in order with the time zone fixed to UTC. The first pattern that parses
     * decides the result. A value that matches none counts as not past.
     */
    private fun isPastIsoDate(value: String): Boolean {
        val patterns = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX"
        )
        patterns.forEach { pattern ->
            val time = runCatching {
                SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(value)?.time
            }.getOrNull()
            // A timestamp equal to the current millisecond already counts as past.
            if (time != null) return time <= System.currentTimeMillis()
        }
        return false
    }
}

package cloud.selrazo.app.data

import android.content.Context
import org.json.JSONObject

/**
 * الجلسة المحفوظة على الجهاز (الرموز والمستخدم) وتفضيلات الجهاز (المظهر، الخط، الجولة، الإصدار).
 * clear() يمحو الجلسة وحدها ويُبقي تفضيلات الجهاز.
 */
class SessionStore(context: Context) : TokenStore {
    private val session = context.getSharedPreferences("session", Context.MODE_PRIVATE)
    private val device = context.getSharedPreferences("device", Context.MODE_PRIVATE)

    override val accessToken: String? get() = session.getString("access", null)
    override val refreshToken: String? get() = session.getString("refresh", null)

    /** The access token counts as valid until 30 s before it expires. */
    override fun accessValid(): Boolean =
        accessToken != null && System.currentTimeMillis() < session.getLong("expires_at", 0L) - 30_000L

    override fun save(tokens: Tokens) {
        session.edit()
            .putString("access", tokens.access)
            .putString("refresh", tokens.refresh)
            .putLong("expires_at", System.currentTimeMillis() + tokens.expiresIn * 1000L)
            .putString("user", tokens.user.toJson().toString())
            .apply()
    }

    override fun clear() { session.edit().clear().apply() }

    override var user: User?
        get() = session.getString("user", null)?.let { runCatching { User.from(JSONObject(it)) }.getOrNull() }
        set(value) { session.edit().putString("user", value?.toJson()?.toString()).apply() }

    /** A session is stored when a refresh token and its user are. */
    val signedIn: Boolean get() = refreshToken != null && user != null

    var themeMode: String
        get() = device.getString("theme", "system") ?: "system"
        set(value) { device.edit().putString("theme", value).apply() }

    var fontScale: Float
        get() = device.getFloat("font_scale", 1f)
        set(value) { device.edit().putFloat("font_scale", value).apply() }

    var tourSeen: Boolean
        get() = device.getBoolean("tour_seen", false)
        set(value) { device.edit().putBoolean("tour_seen", value).apply() }

    var lastVersion: String?
        get() = device.getString("last_version", null)
        set(value) { device.edit().putString("last_version", value).apply() }
}

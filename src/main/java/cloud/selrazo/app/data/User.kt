/*
 * Converts a User to and from JSON using the same snake_case keys, so toJson output can be read
 * back by from.
 */
package cloud.selrazo.app.data

import org.json.JSONObject

data class User(
    val id: String,
    val email: String,
    val displayName: String,
    val country: String,
    val emailVerified: Boolean,
) {
    fun toJson() = JSONObject()
        .put("id", id).put("email", email).put("display_name", displayName)
        .put("country", country).put("email_verified", emailVerified)

    companion object {
        // email_verified defaults to true when the key is absent.
        fun from(o: JSONObject) = User(
            o.str("id"), o.str("email"), o.str("display_name"),
            o.str("country"), o.optBoolean("email_verified", true),
        )
    }
}

/*
 * Parses JSON into access and refresh tokens, an expiry and the nested User.
 */
package cloud.selrazo.app.data

import org.json.JSONObject

data class Tokens(
    val access: String,
    val refresh: String,
    val expiresIn: Int,
    val user: User,
) {
    companion object {
        /**
         * A missing token or user key throws JSONException, while a missing expires_in defaults to
         * 900.
         */
        fun from(o: JSONObject) = Tokens(
            o.getString("access_token"),
            o.getString("refresh_token"),
            o.optInt("expires_in", 900),
            User.from(o.getJSONObject("user")),
        )
    }
}

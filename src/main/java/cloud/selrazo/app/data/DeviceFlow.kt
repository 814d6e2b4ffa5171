package cloud.selrazo.app.data

import org.json.JSONObject

/** ما يُعيده بدءُ الربط بالجهاز. */
data class DeviceFlow(
    val deviceCode: String,
    val url: String,
    val expiresIn: Int,
    /** الفاصل بين سؤالَين، محصور بين 2 و10. */
    val interval: Int,
) {
    companion object {
        /**
         * device_code and verification_uri_complete are required, because getString throws if
         * either is absent. An interval of 1 becomes 2 and 30 becomes 10.
         */
        fun from(o: JSONObject) = DeviceFlow(
            deviceCode = o.getString("device_code"),
            url = o.getString("verification_uri_complete"),
            expiresIn = o.optInt("expires_in", 600),
            interval = o.optInt("interval", 3).coerceIn(2, 10),
        )
    }
}

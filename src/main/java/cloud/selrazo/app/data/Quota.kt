/*
 * Carries day and month question usage with their limits, parsed from JSON.
 */
package cloud.selrazo.app.data

import org.json.JSONObject

data class Quota(
    val dayUsed: Int, val dayLimit: Int,
    val monthUsed: Int, val monthLimit: Int,
    val plan: String, val serviceCapped: Boolean,
) {
    /**
     * Caps used at the limit, so 12 used of 10 shows 10; a limit of zero or below gives an empty
     * string.
     */
    val dayLine: String get() =
        if (dayLimit > 0)
            "اليوم ${arNum(minOf(dayUsed, dayLimit))} من ${arNum(dayLimit)} سؤالاً"
        else ""

    companion object {
        fun from(o: JSONObject) = Quota(
            o.optInt("day_used"), o.optInt("day_limit"),
            o.optInt("month_used"), o.optInt("month_limit"),
            o.str("plan"), o.optBoolean("service_capped"),
        )
    }
}

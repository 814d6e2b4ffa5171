package cloud.selrazo.app.data

import org.json.JSONObject

/** تحدّي إنشاء الحساب: يحمل الرمزَ المرسل إلى البريد ومدّة صلاحيته. */
data class SignupChallenge(
    val challenge: String,
    val email: String,
    val expiresMinutes: Int,
    /** ثوانٍ قبل أن يُسمح بإعادة الإرسال؛ صفر إن لم تُعرف. */
    val resendAfter: Int,
) {
    companion object {
        /** challenge is required; expires_minutes defaults to 15. */
        fun from(o: JSONObject) = SignupChallenge(
            challenge = o.getString("challenge"),
            email = o.str("email"),
            expiresMinutes = o.optInt("expires_minutes", 15),
            resendAfter = o.optInt("resend_after"),
        )
    }
}

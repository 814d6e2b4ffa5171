package cloud.selrazo.app.data

/** خطأ من الخادم، فيه رمزه الثابت ورسالته معاً. */
class ApiException(
    /** رمز حالة HTTP؛ صفر يعني أن الخطأ وقع قبل أن يصل الرد. */
    val status: Int,
    /** الرمز الثابت للخطأ. */
    val code: String,
    message: String,
) : Exception(message) {
    /** صحيح حين انتهت الجلسة. */
    val sessionLost get() = code == SESSION_EXPIRED
    /** صحيح حين تعذّر الوصول إلى الخادم أصلاً من دون استجابة له. */
    val isNetwork get() = status == 0

    companion object {
        /**
         * sessionLost compares code to this exact string, so the server's code must match it
         * character for character.
         */
        const val SESSION_EXPIRED = "SESSION_EXPIRED"
    }
}

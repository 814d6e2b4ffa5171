package cloud.selrazo.app.state

/**
 * أوضاع شاشة المصادقة الداخلية:
 *  - Login          : تسجيل الدخول.
 *  - SignupEmail    : إدخال البريد لطلب رمز التحقق.
 *  - SignupCode     : إدخال رمز التحقق.
 *  - SignupDetails  : بيانات الحساب الجديد.
 *  - ForgotEmail    : إدخال البريد لاستعادة كلمة المرور.
 *  - ForgotReset    : رمز الاستعادة + كلمة مرور جديدة.
 *  - Browser        : انتظار تسجيل الدخول عبر المتصفح.
 */
enum class AuthStep {
    Login, SignupEmail, SignupCode, SignupDetails, ForgotEmail, ForgotReset,
    /**
     * Browser ends in Login when waitForBrowser times out or fails.
     */
    Browser,
}

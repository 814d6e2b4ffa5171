package cloud.selrazo.app.state

import cloud.selrazo.app.data.ApiException
import cloud.selrazo.app.data.DeviceFlow
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * حلقة استقصاء تسجيل الدخول عبر المتصفح حتى وصول الرموز أو انتهاء المهلة.
 * أخطاء الشبكة تُعاد محاولتها، وعند انتهاء المهلة أو أيّ خطأ آخر تُعرض
 * رسالة ويعود المستخدم إلى شاشة الدخول.
 */
internal suspend fun AppViewModel.waitForBrowser(deadline: Long, flow: DeviceFlow) {
    try {
        while (true) {
            if (System.currentTimeMillis() >= deadline) {
                authError = "انتهت مهلة تسجيل الدخول عبر المتصفح؛ حاول من جديد."
                break
            }
            val tokens = try {
                api.devicePoll(flow.deviceCode)
            } catch (e: ApiException) {
                // Network failures count as no answer yet, so polling continues until the
                // deadline.
                if (e.isNetwork) null else throw e
            }
            if (tokens != null) {
                signedIn(tokens.user); return
            }
            // The interval is in seconds; for example, 5 waits 5000 ms.
            delay(flow.interval * 1000L)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        authError = (e as? ApiException)?.message ?: "حدث خطأ غير متوقع؛ حاول مرة أخرى."
    }
    // Reached only after a timeout or error, since success returns early.
    rememberDevice(null); setAuthMode(AuthStep.Login)
}

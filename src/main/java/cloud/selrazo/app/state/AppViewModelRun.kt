package cloud.selrazo.app.state

import cloud.selrazo.app.data.ApiException
import java.util.concurrent.CancellationException

/**
 * تشغيل وظيفة مع التقاط الأخطاء وإبلاغ المستخدم.
 *
 * الإلغاء يُعاد رميه. ApiException تُبلَّغ برسالتها ما لم تكن الجلسة قد فُقدت،
 * وأيّ استثناء آخر يُبلَّغ برسالة خطأ عامة.
 */
internal suspend fun AppViewModel.run(block: suspend () -> Unit, onError: (String) -> Unit) {
    // Cancellation is rethrown first so the generic Exception catch never reports it as an error.
    try { block() } catch (e: CancellationException) {
        throw e
    } catch (e: ApiException) {
        // A lost session reports nothing here.
        if (!e.sessionLost) onError(e.message ?: "حدث خطأ غير متوقع؛ حاول مرة أخرى.")
    } catch (_: Exception) {
        onError("حدث خطأ غير متوقع؛ حاول مرة أخرى.")
    }
}

package cloud.selrazo.app.ui

import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.ui.text.style.TextOverflow
import cloud.selrazo.app.data.SavedCase

/**
 * Placeholder shown in the saved-texts search field. It names the open case, or falls back to a
 * fixed label when there is none.
 */
internal class SearchPlaceholderContent(
    private val savedCase: SavedCase?,
) : Function2<Composer, Int, Unit> {
    override operator fun invoke(composer: Composer, changed: Int) {
        ComposerKt.sourceInformation(composer, "C139@7590L94:SavedScreen.kt#4o764v")
        // The item is redrawn unless the low two bits of changed are 2 and the composer is
        // skipping. In that case nothing it reads has changed and the group is skipped.
        if (changed and 3 != 2 || !composer.skipping) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1098397201, changed, -1, "cloud.selrazo.app.ui.SavedScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SavedScreen.kt:139)")
            }
            // A null savedCase uses the fallback title, so the placeholder never reads "null".
            val title = savedCase?.title ?: "الملفات"
            // Kept to one line with an ellipsis, so a long title is cut off at the end.
            TextKt.Text__4IGK_g(
                text = "ابحث في «" + title + "»…",
                modifier = null,
                color = 0L,
                fontSize = 0L,
                fontStyle = null,
                fontWeight = null,
                fontFamily = null,
                letterSpacing = 0L,
                textDecoration = null,
                textAlign = null,
                lineHeight = 0L,
                overflow = TextOverflow.Companion.getEllipsis_gIe3tQ8(),
                softWrap = false,
                maxLines = 1,
                minLines = 0,
                onTextLayout = null,
                style = null,
                `$composer` = composer,
                `$changed` = 0,
                `$changed1` = 3120,
                `$default` = 120830,
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}

package cloud.selrazo.app.ui

import androidx.compose.foundation.layout.PaddingKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextFieldKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import cloud.selrazo.app.data.SavedCase

/**
 * Lazy-list item holding the outlined search field that edits filterState. The placeholder and
 * clear icon are passed in as slot contents.
 */
internal class SavedSearchFieldItem(
    private val filterState: MutableState<String>,
    private val savedCase: SavedCase?,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override operator fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
        ComposerKt.sourceInformation(composer, "C138@7445L15,139@7588L98,141@7796L94,137@7398L511:SavedScreen.kt#4o764v")
        // When changed masked with 17 equals 16 and the composer is skipping, nothing the item
        // reads has changed and the whole group is skipped.
        if (changed and 17 != 16 || !composer.skipping) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1322578454, changed, -1, "cloud.selrazo.app.ui.SavedScreen.<anonymous>.<anonymous>.<anonymous> (SavedScreen.kt:137)")
            }
            // Reading filterState here makes the item recompose on every keystroke. This keeps the
            // field showing the current filter.
            val filter = filterState.value
            val fullWidth = SizeKt.`fillMaxWidth$default`(Modifier.Companion, 0.0f, 1, null)
            // Full width with 16 dp padding on the left and right only.
            val fieldModifier = PaddingKt.`padding_VpY3zN4$default`(fullWidth, Dp.constructor_impl(16f), 0.0f, 2, null)
            val shape = fieldShape
            composer.startReplaceGroup(5004770)
            ComposerKt.sourceInformation(composer, "CC(remember):SavedScreen.kt#9igjgp")
            val invalid = composer.changed(filterState)
            var remembered = composer.rememberedValue()
            // The change handler is created once and rebuilt only when filterState changes
            // identity. This avoids a new callback for the field on each recomposition.
            if (invalid || remembered == Composer.Empty) {
                remembered = { it: String ->
                    filterState.value = it
                    Unit
                }
                composer.updateRememberedValue(remembered)
            }
            val onValueChange = remembered as Function1<String, Unit>
            composer.endReplaceGroup()
            OutlinedTextFieldKt.OutlinedTextField(
                filter,
                onValueChange,
                fieldModifier,
                false,
                false,
                null,
                null,
                ComposableLambdaKt.rememberComposableLambda(1098397201, true, SearchPlaceholderContent(savedCase), composer, 54) as Function2<Composer, Int, Unit>,
                `ComposableSingletons$SavedScreenKt`.INSTANCE.`getLambda$1746624658$app_debug`(),
                ComposableLambdaKt.rememberComposableLambda(-1900115181, true, FilterClearIconContent(filterState), composer, 54) as Function2<Composer, Int, Unit>,
                null,
                null,
                null,
                false,
                null,
                null,
                null,
                true,
                0,
                0,
                null,
                shape,
                null,
                composer,
                918552960,
                12582912,
                0,
                6159480,
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}

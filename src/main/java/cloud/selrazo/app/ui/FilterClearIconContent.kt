package cloud.selrazo.app.ui

import androidx.compose.material3.IconButtonKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState

/**
 * Trailing icon of the search field. Clicking it empties the filter text.
 */
internal class FilterClearIconContent(
    private val filterState: MutableState<String>,
) : Function2<Composer, Int, Unit> {
    override operator fun invoke(composer: Composer, changed: Int) {
        ComposerKt.sourceInformation(composer, "C141@7834L15,141@7823L65:SavedScreen.kt#4o764v")
        // Skipped when the composer is skipping and the low two bits of changed are 2.
        if (changed and 3 != 2 || !composer.skipping) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1900115181, changed, -1, "cloud.selrazo.app.ui.SavedScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SavedScreen.kt:141)")
            }
            // The clear button is only shown while a filter is entered
            if (filterState.value.length > 0) {
                // The replace group ties the remembered click lambda to this branch. When the
                // filter becomes empty, the group is dropped along with its lambda.
                composer.startReplaceGroup(5004770)
                ComposerKt.sourceInformation(composer, "CC(remember):SavedScreen.kt#9igjgp")
                val invalid = composer.changed(filterState)
                var remembered = composer.rememberedValue()
                // The lambda is rebuilt only when filterState is a different state object or
                // nothing was stored yet. Otherwise IconButton gets the same instance on every
                // recomposition.
                if (invalid || remembered == Composer.Empty) {
                    remembered = {
                        filterState.value = ""
                        Unit
                    }
                    composer.updateRememberedValue(remembered)
                }
                val onClick = remembered as Function0<Unit>
                composer.endReplaceGroup()
                IconButtonKt.IconButton(
                    onClick,
                    null,
                    false,
                    null,
                    null,
                    `ComposableSingletons$SavedScreenKt`.INSTANCE.`getLambda$461011211$app_debug`(),
                    composer,
                    196608,
                    30,
                )
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}

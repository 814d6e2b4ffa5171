/*
 * Hosts the app's whole Compose UI in one activity: AppViewModel comes from viewModels(), so the
 * same instance survives recreation such as rotation. It is handed to NahjApp and told of every
 * resume through resumed().
 */
package cloud.selrazo.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import cloud.selrazo.app.state.AppViewModel
import cloud.selrazo.app.ui.NahjApp

/** The one start: the model comes from the default factory (Application + SavedStateHandle). */
class MainActivity : ComponentActivity() {
    private val model: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { NahjApp(model) }
    }

    override fun onResume() {
        super.onResume()
        model.resumed()
    }
}

/*
 * Adds one overflow-menu item that, when tapped, closes the menu and passes the current document's
 * metadata to the view model's askAbout.
 */
package cloud.selrazo.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.QuestionAnswer
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cloud.selrazo.app.data.Document
import cloud.selrazo.app.state.AppViewModel

// Entry of the reader's top-bar overflow menu: ask about the document.
@Composable
internal fun ReaderMenuContent(
    model: AppViewModel,
    doc: Document,
    close: () -> Unit,
) {
    // The label and click handler are passed positionally, in the order DropdownMenuItem declares
    // them; the icon has no content description.
    DropdownMenuItem(
        { Text("اسأل عن هذه الوثيقة") },
        {
            // The menu is closed first, then only the document's meta, not the whole Document, is
            // handed to the model.
            close()
            model.askAbout(doc.meta)
        },
        leadingIcon = { Icon(Icons.Rounded.QuestionAnswer, null, Modifier.size(20.dp)) }
    )
}

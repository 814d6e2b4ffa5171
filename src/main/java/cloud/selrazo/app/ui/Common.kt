/*
 * Provides the shared Compose building blocks used across screens: banners, buttons, cards,
 * loading and error blocks, dialogs, meta and footer lines, and query highlighting. Only
 * NameDialog keeps state of its own, a saveable draft; the rest take plain values and callbacks.
 * Colours come from MaterialTheme, plus the highlight pair read from LocalNahjColors. fieldShape
 * is reused so that fields and buttons share one 14 dp corner. ConfirmDialog and NameDialog call
 * their confirm callback before onDismiss, so callers close their dialog inside onDismiss.
 */
package cloud.selrazo.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cloud.selrazo.app.R
import cloud.selrazo.app.data.Api
import cloud.selrazo.app.data.DocMeta
import cloud.selrazo.app.data.ParsedQuery
import cloud.selrazo.app.data.Query
import cloud.selrazo.app.data.arNum

/** The rounded shape that fields and buttons share. */
val fieldShape: Shape = RoundedCornerShape(14.dp)

/** An info banner, or an error one. */
@Composable
fun Notice(text: String, isError: Boolean = false) {
    // Error banners use the error container colour pair and info banners the secondary pair, so
    // text contrast follows the theme in both cases.
    val scheme = MaterialTheme.colorScheme
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = if (isError) scheme.errorContainer else scheme.secondaryContainer,
        contentColor = if (isError) scheme.onErrorContainer else scheme.onSecondaryContainer,
        modifier = Modifier.fillMaxWidth(),
    ) { Text(text, Modifier.padding(12.dp), style = MaterialTheme.typography.bodyMedium) }
}

/** The full-width main button; disabled and spinning while busy. */
@Composable
fun PrimaryAction(
    label: String,
    enabled: Boolean = true,
    busy: Boolean = false,
    icon: ImageVector? = null,
    onClick: () -> Unit,
) {
    // A busy button is disabled even when enabled is true, so a second tap cannot fire while work
    // runs. The 52 dp minimum height keeps it tall.
    Button(
        onClick = onClick,
        enabled = enabled && !busy,
        shape = fieldShape,
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
    ) {
        // The spinner takes the icon's place at the same 20 dp. The 8 dp spacer is drawn even when
        // there is no icon.
        if (busy) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        else icon?.let { Icon(it, null, Modifier.size(20.dp)) }
        Spacer(Modifier.width(8.dp))
        Text(label)
    }
}

/** The library's logo at [size] dp. */
@Composable
fun BrandMark(size: Int) {
    // The logo's content description is the same fixed name used for the clipboard label and the
    // footer.
    Image(painterResource(R.drawable.logo_mark), "نهج الولاية", Modifier.size(size.dp))
}

@Composable
fun BackButton(onClick: () -> Unit) {
    IconButton(onClick = onClick) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "رجوع") }
}

/** A paper card: surface, hairline border, rounded corners; clickable when [onClick] is set. */
@Composable
fun PaperCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    cornerRadius: Int = 16,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The surface and border colours come from the theme. fillMaxWidth is appended to the caller's
    // modifier, so every card spans its parent's width.
    Surface(
        shape = RoundedCornerShape(cornerRadius.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        modifier = modifier.fillMaxWidth(),
    ) {
        // clickable comes before padding, so the whole padded area reacts to taps, not just the
        // content inside it.
        Column(
            (if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            content = content,
        )
    }
}

@Composable
fun ErrorCard(message: String, onRetry: () -> Unit) {
    // Shows the message as an error Notice above a retry button; onRetry is passed straight
    // through.
    Column(
        Modifier.fillMaxWidth().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Notice(message, isError = true)
        OutlinedButton(onClick = onRetry, shape = fieldShape) { Text("إعادة المحاولة") }
    }
}

@Composable
fun LoadingBlock(text: String = "جارٍ التحميل…") {
    // Draws a centred spinner with a caption, padded 32 dp so it fills an otherwise blank list or
    // screen area.
    Column(
        Modifier.fillMaxWidth().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        CircularProgressIndicator()
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}

fun copyText(context: Context, text: String) {
    // Looks up the system clipboard; the cast relies on CLIPBOARD_SERVICE returning a
    // ClipboardManager.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // Replaces the primary clip with plain text under a fixed label.
    clipboard.setPrimaryClip(ClipData.newPlainText("نهج الولاية", text))
}

/** speaker · date · path, leaving out blank parts. */
@Composable
fun MetaLine(meta: DocMeta) {
    // arNum converts any Western digits in dateLabel, and path parts are joined with " / ". Blank
    // pieces are filtered out, so a document with no speaker and an empty path shows just the
    // date.
    val line = listOf(meta.speaker, arNum(meta.dateLabel), meta.pathParts.joinToString(" / "))
        .filter { it.isNotBlank() }.joinToString(" · ")
    if (line.isNotBlank()) Text(line, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
}

/** Confirm calls [onConfirm], then [onDismiss]. */
@Composable
fun ConfirmDialog(
    title: String,
    text: String,
    confirm: String,
    danger: Boolean = false,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // onConfirm runs before onDismiss, so the caller can act on state that it clears in onDismiss.
    // danger only recolours the confirm label with the error colour.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(); onDismiss() },
                colors = if (danger) ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
                else ButtonDefaults.textButtonColors(),
            ) { Text(confirm) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("إلغاء") } },
    )
}

/** A one-field dialog; confirm is off while the value is blank and calls [onConfirm], then [onDismiss]. */
@Composable
fun NameDialog(
    title: String,
    label: String,
    initial: String = "",
    confirm: String = "حفظ",
    maxLength: Int = 80,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // The value is seeded from initial once and saved across recreation; a later change to initial
    // does not reset what was typed.
    var value by rememberSaveable { mutableStateOf(initial) }
    // Input is cut to maxLength characters as it is typed; for example, pasting 100 characters
    // with the default of 80 keeps the first 80. Confirm passes the trimmed value.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = value,
                onValueChange = { value = it.take(maxLength) },
                label = { Text(label) },
                singleLine = true,
                shape = fieldShape,
                modifier = Modifier.fillMaxWidth(),
            )
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(value.trim()); onDismiss() }, enabled = value.isNotBlank()) { Text(confirm) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("إلغاء") } },
    )
}

/** [text] with the query's matches marked in the highlight colours. */
@Composable
fun highlighted(text: String, pq: ParsedQuery): AnnotatedString {
    // The highlight colours come from the LocalNahjColors composition local rather than the
    // Material colour scheme.
    val colors = LocalNahjColors.current
    return buildAnnotatedString {
        append(text)
        // Each range is treated as inclusive while addStyle's end is exclusive, hence last + 1.
        // For example, a range 3..5 styles characters 3, 4 and 5 through addStyle(…, 3, 6).
        Query.highlightRanges(text, pq).forEach {
            addStyle(SpanStyle(background = colors.highlightBg, color = colors.highlightFg), it.first, it.last + 1)
        }
    }
}

/** The foot of a text: the wordmark and the version. */
@Composable
fun Footer() {
    // The version from Api.APP_VERSION is shown in Arabic-Indic digits through arNum.
    Text(
        "نهج الولاية · الإصدار ${arNum(Api.APP_VERSION)}",
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
    )
}

/** A clickable row: icon, title and subtitle, and a chevron. */
@Composable
fun LinkRow(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    // The whole padded row is the tap target because clickable precedes padding.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            // A blank subtitle is left out, so the title alone is centred vertically against the
            // icons.
            if (subtitle.isNotBlank()) {
                Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
        Icon(Icons.Outlined.ChevronLeft, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** A section divider with its label in the middle. */
@Composable
fun DividerOrnament(text: String) {
    // Both dividers take weight 1 and split the leftover width equally, so the label sits centred
    // between them.
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        HorizontalDivider(Modifier.weight(1f))
        Text(text, Modifier.padding(horizontal = 12.dp), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
        HorizontalDivider(Modifier.weight(1f))
    }
}

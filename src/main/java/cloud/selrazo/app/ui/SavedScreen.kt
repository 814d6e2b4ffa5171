/*
 * Shows the account's saved texts grouped into cases (folders), and also provides the bottom sheet
 * that saves a new text. SavedScreen reads model.saved and model.currentCase, picks the texts of
 * the selected case and then narrows them with a typed filter before listing them as cards. Each
 * dialog is driven by a local nullable holder: setting it opens the dialog, clearing it closes the
 * dialog, and confirming calls the matching AppViewModel method. SaveSheet appears only while
 * model.pendingSave is set, seeds its fields from that value and hands the edited title, content
 * and target case to model.confirmSave.
 */
package cloud.selrazo.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import cloud.selrazo.app.data.Forms
import cloud.selrazo.app.data.SavedCase
import cloud.selrazo.app.data.SavedState
import cloud.selrazo.app.data.SavedText
import cloud.selrazo.app.data.arDate
import cloud.selrazo.app.data.arNum
import cloud.selrazo.app.data.count
import cloud.selrazo.app.state.AppViewModel

/**
 * Until model.saved is loaded, the screen shows only a loading or error block. After that it shows
 * a header, case chips, case actions, an optional filter field and one card per matching text,
 * with dialogs layered on top.
 */
@Composable
fun SavedScreen(model: AppViewModel) {
    // Captured once here so the copy actions and the view dialog's copy button can reach the
    // clipboard outside composition.
    val context = LocalContext.current
    val data = model.saved

    // Only the filter uses rememberSaveable, so it survives activity recreation, while any open
    // dialog below does not.
    var filter by rememberSaveable { mutableStateOf("") }
    var newCase by remember { mutableStateOf(false) }
    // A non-null value here, and in the holders below, means that dialog is open for that case or
    // text. Resetting it to null closes the dialog.
    var renameCase by remember { mutableStateOf<SavedCase?>(null) }
    var deleteCase by remember { mutableStateOf<SavedCase?>(null) }
    var view by remember { mutableStateOf<SavedText?>(null) }
    var rename by remember { mutableStateOf<SavedText?>(null) }
    var move by remember { mutableStateOf<SavedText?>(null) }
    var delete by remember { mutableStateOf<SavedText?>(null) }

    // A null data means nothing is loaded yet. An error gives a retry that calls
    // model.loadSaved(). The early return keeps the list code below from seeing null.
    if (data == null) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            if (model.savedError != null) {
                ErrorCard(model.savedError.orEmpty()) { model.loadSaved() }
            } else {
                LoadingBlock("جارٍ تحميل المحفوظات…")
            }
        }
        return
    }

    // Resolves the stored id against the loaded cases. If currentCase names a case that is no
    // longer in data.cases, selectedCase is null and the root view is shown.
    val selectedCase = data.cases.firstOrNull { it.id == model.currentCase }
    // In the root view both sides are null, so only texts with a null caseId are kept. With a case
    // selected, only texts carrying that case's id are kept.
    val texts = data.texts.filter { it.caseId == selectedCase?.id }
    // Trimmed and lowercased, so "  Foo " searches for "foo" and a filter of only spaces shows
    // every text.
    val needle = filter.trim().lowercase()
    val shown = if (needle.isEmpty()) {
        texts
    } else {
        // The four fields are joined with spaces before the search, so a needle can span two
        // fields. For example, "b c" matches a title ending in "b" whose content starts with "c".
        // The match is case-insensitive because both sides are lowercased.
        texts.filter {
            "${it.title} ${it.content} ${it.sourceTitle} ${it.speaker}"
                .lowercase()
                .contains(needle)
        }
    }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 0.dp, top = 4.dp, end = 0.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { SavedTextHeader(data) }
        item { SavedCaseRow(data, selectedCase, model, filter, { filter = it }, { newCase = true }) }
        // The root has no rename or delete row. The item slot stays in the list but emits nothing
        // when no case is selected.
        item { if (selectedCase != null) SavedCaseActions(selectedCase, texts, { renameCase = it }, { deleteCase = it }) }
        // An empty case shows only this message, with no filter field and no cards.
        if (texts.isEmpty()) {
            item { Text("لا توجد نصوص محفوظة بعد", style = MaterialTheme.typography.bodySmall) }
        } else {
            // The field appears once a case holds more than three texts. It also stays while a
            // filter is typed, so with two texts and a filter of "x" the field still shows and the
            // filter can be cleared.
            if (texts.size > 3 || filter.isNotEmpty()) {
                item {
                    OutlinedTextField(
                        value = filter,
                        onValueChange = { filter = it },
                        label = { Text("تصفية النصوص داخل ${selectedCase?.title ?: "هذا الملف"}") },
                        placeholder = { Text("ابحث في «${selectedCase?.title ?: "الملفات"}»…", maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis) },
                        leadingIcon = { Icon(Icons.Outlined.Search, null) },
                        // The clear button shows only while a filter is typed.
                        trailingIcon = {
                            if (filter.isNotEmpty()) IconButton(onClick = { filter = "" }) { Icon(Icons.Outlined.Close, "مسح التصفية") }
                        },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                        shape = fieldShape,
                    )
                }
            }
            // Filtering can remove every text, so this message stands in for the cards.
            if (shown.isEmpty()) item { Text("لا توجد نتائج", style = MaterialTheme.typography.bodySmall) }
            // Keying by id keeps each card's remembered state, such as its open menu, attached to
            // the same text when the filter or the list changes.
            items(shown, key = { it.id }) { text ->
                SavedCard(
                    text = text,
                    hasCases = data.cases.isNotEmpty(),
                    onOpen = OpenSavedAction(model, text),
                    onView = { view = text },
                    onCopy = CopySavedTextAction(context, text, model),
                    onRename = { rename = text },
                    onMove = { move = text },
                    onDelete = { delete = text },
                )
            }
        }
    }

    // Creating a case only calls model.createCase with the entered name. Any selection change is
    // left to the model.
    if (newCase) {
        NameDialog(
            title = "ملف جديد",
            label = "اسم الملف",
            confirm = "إنشاء",
            onDismiss = { newCase = false },
            onConfirm = { model.createCase(it) },
        )
    }
    // The case is captured as sc when the dialog opens, so the rename targets that id even if the
    // selection changes meanwhile.
    renameCase?.let { sc ->
        NameDialog(
            title = "تغيير اسم الملف",
            label = "اسم الملف",
            initial = sc.title,
            onDismiss = { renameCase = null },
            onConfirm = { model.renameCase(sc.id, it) },
        )
    }
    // The warning includes sc.count, the number of texts the case holds, because deleting the case
    // removes them with it. The true argument marks the confirm action as destructive.
    deleteCase?.let { sc ->
        val s = "سيُحذف «${sc.title}» مع ${count(sc.count, Forms.SAVED)} فيه من حسابك، في البرنامج والموقع أيضاً. لا يمكن التراجع."
        ConfirmDialog("حذف الملف؟", s, "حذف", true, { deleteCase = null }) { model.deleteCase(sc.id) }
    }
    // The 100-character limit matches the title limit in SaveSheet, so a rename cannot make a
    // title longer than a new save allows.
    rename?.let { text ->
        NameDialog(
            title = "تغيير اسم النص",
            label = "اسم النص",
            initial = text.title,
            maxLength = 100,
            onDismiss = { rename = null },
            onConfirm = { model.renameText(text.id, it) },
        )
    }
    // Deletes only the saved text by id. The message notes that the source document in the library
    // is kept.
    delete?.let { text ->
        val s = "سيُحذف «${text.title}» من حسابك. الوثيقة الأصلية تبقى في المكتبة."
        ConfirmDialog("حذف النص المحفوظ؟", s, "حذف", true, { delete = null }) { model.deleteText(text.id) }
    }
    // The chosen target is a case id, or null for the root, and goes straight to model.moveText.
    move?.let { text ->
        MoveDialog(data, text, { move = null }) { target -> model.moveText(text.id, target) }
    }

    // Copying from the view dialog leaves the dialog open and posts a notice through model.notify.
    // Only dismissal or "إغلاق" clears view.
    view?.let { text ->
        AlertDialog(
            onDismissRequest = { view = null },
            confirmButton = {
                TextButton(onClick = {
                    copyText(context, text.content)
                    model.notify("نُسخ النص.")
                }) { Text("نسخ النص") }
            },
            dismissButton = { TextButton(onClick = { view = null }) { Text("إغلاق") } },
            title = {
                Text(text.title, style = MaterialTheme.typography.titleLarge)
            },
            text = { SelectionContainer { SavedTextBody(text) } },
        )
    }
}

/**
 * A chip label reads "title · n", with the count formatted by arNum. Long titles are ellipsized to
 * one line.
 */
@Composable
private fun CaseChip(
    title: String,
    count: Int,
    selected: Boolean,
    onClick: () -> Unit,
) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text("$title · ${arNum(count)}", maxLines = 1, overflow = TextOverflow.Ellipsis) },
        leadingIcon = { Icon(Icons.Outlined.Folder, contentDescription = null) },
    )
}

/**
 * The totals cover every saved text and every case, not just the selected case.
 */
@Composable
private fun SavedTextHeader(data: SavedState) {
    Text(
        count(data.texts.size, Forms.SAVED) + " · " + count(data.cases.size, Forms.FILE),
        Modifier.padding(horizontal = 16.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
    )
}

/** The case chips: the root, each case, and a new one. The filter is kept across a switch. */
@Composable
private fun SavedCaseRow(
    data: SavedState,
    selected: SavedCase?,
    model: AppViewModel,
    filter: String,
    onFilter: (String) -> Unit,
    onNewCase: () -> Unit,
) {
    // The root chip comes first and is selected when no case is. Tapping a chip writes
    // model.currentCase, and SavedScreen then resolves that id into the new selection.
    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        item { CaseChip("الملفات", data.rootCount, selected == null) { model.currentCase = null } }
        items(data.cases) { sc -> CaseChip(sc.title, sc.count, sc.id == selected?.id) { model.currentCase = sc.id } }
        // Opens the new-case dialog through the callback rather than creating a case directly.
        item { AssistChip(onClick = onNewCase, label = { Text("ملف جديد") }, leadingIcon = { Icon(Icons.Outlined.Add, null) }) }
    }
}

/**
 * The count shown is the whole case's text count, not the filtered subset.
 */
@Composable
private fun SavedCaseActions(case: SavedCase, texts: List<SavedText>, onRename: (SavedCase) -> Unit, onDelete: (SavedCase) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(count(texts.size, Forms.TEXT), Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        TextButton(onClick = { onRename(case) }) { Text("تغيير الاسم") }
        TextButton(onClick = { onDelete(case) }) { Text("حذف الملف") }
    }
}

/** The view dialog's body: the content, then its source and the day it was saved. */
@Composable
private fun SavedTextBody(text: SavedText) {
    // The height cap with its own scroll state keeps long content scrolling inside the dialog
    // instead of growing it without limit.
    Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(text.content, style = MaterialTheme.typography.bodyMedium)
        val age = arDate(text.createdAt)
        // Builds up to three lines and drops blank ones. For example, with no source title,
        // speaker or date label, the first line is empty and is skipped. The saved-date line is
        // omitted when arDate yields a blank string.
        listOf(
            listOf(text.sourceTitle, text.speaker, arNum(text.dateLabel)).filter { it.isNotBlank() }.joinToString(" · "),
            text.sourcePath,
            if (age.isBlank()) "" else "حُفظ في $age",
        ).filter { it.isNotBlank() }.forEach {
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** Each entry closes the menu, then runs its action; move needs a case to move into. */
@Composable
private fun SavedCardMenu(onRename: () -> Unit, onMove: () -> Unit, onDelete: () -> Unit, onClose: () -> Unit, hasCases: Boolean) {
    // Each entry calls onClose first, so the menu is dismissed before the action opens its dialog.
    DropdownMenuItem(text = { Text("تغيير الاسم") }, onClick = { onClose(); onRename() })
    // Moving needs at least one case to move into, so the entry is disabled when none exist.
    DropdownMenuItem(text = { Text("نقل إلى ملف") }, onClick = { onClose(); onMove() }, enabled = hasCases)
    DropdownMenuItem(text = { Text("حذف") }, onClick = { onClose(); onDelete() })
}

@Composable
private fun SavedCard(
    text: SavedText,
    hasCases: Boolean,
    onOpen: () -> Unit,
    onView: () -> Unit,
    onCopy: () -> Unit,
    onRename: () -> Unit,
    onMove: () -> Unit,
    onDelete: () -> Unit,
) {
    // Menu visibility is local to each card. It stays with the right text because the list keys
    // cards by id.
    var menu by remember { mutableStateOf(false) }

    // Tapping the card body opens the view dialog. Opening the source is a separate button.
    PaperCard(
        onClick = onView,
        cornerRadius = 14,
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Text(text.title, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
                // Uses the same metadata line as the view dialog, capped here at two lines.
                val info = listOf(text.sourceTitle, text.speaker, arNum(text.dateLabel)).filter { it.isNotBlank() }.joinToString(" · ")
                if (info.isNotBlank()) {
                    Text(info, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelSmall)
                }
            }
            Box {
                IconButton(onClick = { menu = true }) { Icon(Icons.Outlined.MoreVert, "خيارات") }
                DropdownMenu(menu, { menu = false }) {
                    SavedCardMenu(onRename, onMove, onDelete, { menu = false }, hasCases)
                }
            }
        }
        Text(
            text.content,
            maxLines = 5,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium,
        )
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // When the date is blank, the empty Text still takes the weighted space, so the copy
            // and open buttons keep their position at the end of the row.
            val age = arDate(text.createdAt)
            Text(
                if (age.isBlank()) "" else "حُفظ في $age",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = onCopy, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)) { Text("نسخ") }
            // The open button appears only for texts marked openable.
            if (text.openable) {
                TextButton(onClick = onOpen, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)) { Text("فتح") }
            }
        }
    }
}

@Composable
private fun CaseOption(title: String, count: Int?, selected: Boolean, onClick: () -> Unit) {
    // The whole row is the selectable target with a radio role. The RadioButton gets a null
    // onClick so that taps and accessibility are handled once, by the row. The 48dp minimum keeps
    // the row easy to tap.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .heightIn(min = 48.dp)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        RadioButton(selected, null)
        Spacer(Modifier.width(10.dp))
        Text(title, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        // A null count hides the number, leaving only the radio and the title.
        count?.let { Text(arNum(it), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall) }
    }
}

@Composable
private fun MoveDialog(data: SavedState, text: SavedText, onDismiss: () -> Unit, onMove: (String?) -> Unit) {
    // The dialog leaves composition when move is cleared, so each opening starts from the text's
    // current case.
    var target by remember { mutableStateOf(text.caseId) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    onMove(target)
                    onDismiss()
                },
                enabled = target != text.caseId,
            ) { Text("نقل") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("إلغاء") } },
        title = { Text("نقل «${text.title}»", maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleLarge) },
        text = {
            Column(Modifier.heightIn(max = 380.dp).verticalScroll(rememberScrollState())) {
                CaseOption("الملفات", data.rootCount, target == null) { target = null }
                data.cases.forEach { sc ->
                    CaseOption(sc.title, sc.count, target == sc.id) { target = sc.id }
                }
                // With no cases, only the root option is listed, so this hint tells the user to
                // create a case first.
                if (data.cases.isEmpty()) {
                    Text(
                        "أنشئ ملفاً من «ملف جديد» في أعلى الصفحة، ثم انقل النص إليه.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
    )
}

// --- Save sheet ---------------------------------------------------------

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SaveSheet(model: AppViewModel) {
    // Nothing is shown unless a save is pending. The sheet leaves composition as soon as
    // pendingSave becomes null.
    val pending = model.pendingSave ?: return
    // Falls back to an empty state when saved data is not loaded, so the picker still offers the
    // root.
    val data = model.saved ?: SavedState.EMPTY
    // Every field is seeded from `pending`, so a sheet reopened on a new
    // selection must not carry the old one's edits over.
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // The default title is the first six whitespace-separated words, capped at 100 characters. For
    // example, "  a b c d e f g " becomes "a b c d e f". Blank content yields an empty title,
    // which marks the field as an error and disables saving.
    var title by rememberSaveable(pending) { mutableStateOf(pending.content.trim().split(Regex("\\s+")).take(6).joinToString(" ").take(100)) }
    var content by rememberSaveable(pending) { mutableStateOf(pending.content) }
    // The target defaults to the case the saved screen currently shows, or null for the root.
    var target by rememberSaveable(pending) { mutableStateOf(model.currentCase) }
    var newCase by rememberSaveable(pending) { mutableStateOf("") }

    ModalBottomSheet(
        onDismissRequest = { model.cancelSave() },
        sheetState = sheet,
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 20.dp)
                .navigationBarsPadding()
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("احتفظ بهذا النص", style = MaterialTheme.typography.titleLarge)

            OutlinedTextField(
                title,
                { if (it.length <= 100) title = it },
                label = { Text("اسم النص") },
                supportingText = { Text("${arNum(title.length)} / ${arNum(100)}") },
                isError = title.isBlank(),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                shape = fieldShape,
            )
            OutlinedTextField(
                content,
                { content = it.take(AppViewModel.MAX_SAVED) },
                label = { Text("النص") },
                textStyle = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.fillMaxWidth().heightIn(max = 180.dp),
                shape = fieldShape,
            )
            // Joins the non-blank source title and speaker. If both are blank, the Text is empty.
            val source = listOf(pending.sourceTitle, pending.speaker).filter { it.isNotBlank() }.joinToString(" · ")
            Text(source, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)

            Text("في أيّ ملف؟", style = MaterialTheme.typography.titleSmall)
            Column {
                CaseOption("الملفات", data.rootCount, target == null) { target = null }
                data.cases.forEach { sc -> CaseOption(sc.title, sc.count, target == sc.id) { target = sc.id } }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    newCase,
                    { if (it.length <= 80) newCase = it },
                    placeholder = { Text("إنشاء ملف جديد") },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                    shape = fieldShape,
                )
                // The name is read before the field is cleared. The callback passed to
                // createCaseForSave sets target to whatever id the model returns, which selects
                // the new case for this save.
                TextButton(
                    onClick = {
                        val name = newCase
                        newCase = ""
                        model.createCaseForSave(name) { target = it }
                    },
                    enabled = newCase.isNotBlank(),
                ) { Text("إنشاء") }
            }

            // A failed save is shown inline, above the save button.
            model.saveError?.let { Notice(it, isError = true) }

            // Saving needs a non-blank title and content. The button shows busy while model.saving
            // is true, and it sends the edited title, the content and the chosen target, with null
            // meaning the root.
            val canSave = title.isNotBlank() && content.isNotBlank()
            PrimaryAction(
                label = "حفظ في حسابي",
                icon = Icons.Outlined.BookmarkBorder,
                enabled = canSave,
                busy = model.saving,
            ) { model.confirmSave(title, content, target) }
        }
    }
}

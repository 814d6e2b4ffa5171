/*
 * Renders the library tab as one lazy list: a search box, a banner when the search is narrowed,
 * then the folder tree. The rows() function walks the model's tree map from the root key "" into
 * every folder listed in openFolders and flattens it into TreeRow items, which FolderRow, DocRow
 * and BulkRow draw and turn back into AppViewModel calls. Exclusion is inherited downward: the
 * walk carries a parentOff flag, so rows under an excluded folder are dimmed and their checkboxes
 * disabled.
 */
package cloud.selrazo.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cloud.selrazo.app.data.Forms
import cloud.selrazo.app.data.arNum
import cloud.selrazo.app.data.count
import cloud.selrazo.app.state.AppViewModel
import cloud.selrazo.app.state.Tab

/** Flatten the expansion state into rows; a folder missing from the tree map
 *  gets a loading note. */
private fun rows(m: AppViewModel): List<TreeRow> {
  val out = ArrayList<TreeRow>()
  // Recursive depth-first walk that appends rows in display order; path "" is the root and child
  // paths are matched by the "$path/" prefix.
  fun walk(path: String, depth: Int, parentOff: Boolean) {
    val node = m.tree[path]
    // A folder that is open but not yet in the tree map gets a single note row and its contents
    // are not walked.
    if (node == null) {
      out.add(TreeRow.Note(path, depth, "جارٍ التحميل…")); return
    }
    // A loaded folder with no subfolders and no documents also gets one note row instead of
    // content.
    if (node.folders.isEmpty() && node.documents.isEmpty()) {
      out.add(TreeRow.Note(path, depth, "فارغ")); return
    }
    // The bulk select/deselect row appears only when a folder has two or more subfolders.
    if (node.folders.size >= 2) {
      // Counts only direct subfolders that are excluded themselves, not ones dimmed by an excluded
      // ancestor.
      val off = node.folders.count { it.path in m.excluded }
      // Check-all is offered when some excluded path lies under this folder, or anywhere at the
      // root; e.g. path "a" with excluded {"a/b", "c"} gives true because "a/b" starts with "a/".
      val canCheck = m.excluded.any {
        path.isEmpty() || it.startsWith("$path/")
      }
      out.add(TreeRow.Bulk(path, depth, node.folders.size, off, canCheck))
    }
    for (f in node.folders) {
      // own is the folder's own choice; it stays true even when an ancestor is excluded.
      val own = f.path !in m.excluded
      val open = f.path in m.openFolders
      out.add(TreeRow.Folder(f, depth, open, own, parentOff, m.scopeFolder == f.path))
      // Children inherit the off state: if "a" is excluded, "a/b" is walked with parentOff true,
      // and so are its documents.
      if (open) walk(f.path, depth + 1, parentOff || !own)
    }
    for (d in node.documents) {
      out.add(TreeRow.Doc(d, depth, parentOff))
    }
  }
  walk("", 0, false)
  return out
}

/**
 * The library: search header + hierarchical folder tree with lazy per-folder
 * loading. Checkbox = include/exclude (children inherit); row tap = expand;
 * magnifier = scope search to that folder.
 */
@Composable
fun LibraryScreen(model: AppViewModel) {
  val root = model.tree[""]
  // The tree is flattened only once the root is loaded, so the loading and error branches never
  // walk.
  val treeRows = if (root == null) emptyList() else rows(model)

  LazyColumn(
    modifier = Modifier.fillMaxSize(),
    contentPadding = PaddingValues(start = 12.dp, top = 4.dp, end = 12.dp, bottom = 24.dp),
  ) {
    item { SearchHeader(model) }
    if (model.scopeFolder.isNotEmpty() || model.excluded.isNotEmpty()) {
      item { ScopeBanner(model) }
    }
    // A missing root with an error shows a retry card; a missing root without one shows a loading
    // block.
    if (root == null && model.treeError != null) {
      item { ErrorNote(model) }
    } else if (root == null) {
      item { EmptyLibraryNote() }
    } else {
      // Note rows get the same depth*18+14 indent as documents, so they line up under the folder's
      // contents.
      items(treeRows) { r ->
        when (r) {
          is TreeRow.Bulk -> BulkRow(model, r)
          is TreeRow.Folder -> FolderRow(model, r)
          is TreeRow.Doc -> DocRow(model, r)
          is TreeRow.Note -> Text(
            text = r.text,
            modifier = Modifier.padding(start = (r.depth * 18 + 14).dp, top = 8.dp, bottom = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
          )
        }
      }
    }
  }
}

@Composable
internal fun FolderRow(m: AppViewModel, r: TreeRow.Folder) {
  val scheme = MaterialTheme.colorScheme
  // Used only to dim the name; a folder counts as included only if neither it nor any ancestor is
  // excluded.
  val checked = r.own && !r.parentOff
  val rowMod = Modifier
    .fillMaxWidth()
    .padding(start = (r.depth * 18).dp)
    .clip(RoundedCornerShape(12.dp))
    .clickable(role = Role.Button, onClickLabel = if (r.open) "طيّ المجلد" else "فتح المجلد") { m.toggleFolder(r.ref.path) }
    .heightIn(min = 48.dp)
  Row(rowMod, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
    // Shows the folder's own choice but is disabled under an excluded ancestor, so inclusion can
    // only be changed at that ancestor.
    Checkbox(
      checked = r.own,
      onCheckedChange = { m.toggleExclude(r.ref.path) },
      enabled = !r.parentOff,
    )
    val chevron = if (r.open) Icons.Outlined.ExpandMore else Icons.Outlined.ChevronLeft
    Icon(
      chevron,
      contentDescription = null,
      modifier = Modifier.size(20.dp),
      tint = scheme.onSurfaceVariant,
    )
    Spacer(Modifier.width(4.dp))
    val icon = if (r.open) Icons.Outlined.FolderOpen else Icons.Outlined.Folder
    Icon(
      icon,
      contentDescription = null,
      modifier = Modifier.size(20.dp),
      tint = if (r.scoped) scheme.primary else scheme.onSurfaceVariant,
    )
    Spacer(Modifier.width(8.dp))
    Text(
      text = r.ref.name,
      modifier = Modifier.weight(1f).alpha(if (checked) 1f else 0.5f),
      color = if (r.scoped) scheme.primary else scheme.onSurface,
      maxLines = 2, overflow = TextOverflow.Ellipsis,
      style = if (r.scoped) MaterialTheme.typography.titleSmall else MaterialTheme.typography.bodyMedium,
    )
    Text(
      text = arNum(r.ref.count),
      color = scheme.onSurfaceVariant,
      style = MaterialTheme.typography.labelSmall,
    )
    // Tapping a scoped folder clears the scope and stays on this tab; tapping another folder sets
    // the scope to it first, then switches to Search.
    IconButton(onClick = { m.chooseScope(if (r.scoped) "" else r.ref.path); if (!r.scoped) m.go(Tab.Search) }) {
      val verb = if (r.scoped) "إلغاء حصر البحث في " + r.ref.name else "ابحث داخل " + r.ref.name
      Icon(
        Icons.Outlined.Search,
        contentDescription = verb,
        modifier = Modifier.size(20.dp),
        tint = if (r.scoped) scheme.primary else scheme.onSurfaceVariant,
      )
    }
  }
}

@Composable
internal fun DocRow(m: AppViewModel, r: TreeRow.Doc) {
  val scheme = MaterialTheme.colorScheme
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .padding(start = (r.depth * 18 + 14).dp)
      .clip(RoundedCornerShape(12.dp))
      .clickable(role = Role.Button) {
        // Passes the last submitted query as highlight, so a document opened from the library
        // marks those terms.
        m.openDocument(r.meta.id, title = r.meta.shownName, highlight = m.submitted)
      }
      .heightIn(min = 48.dp)
      .padding(horizontal = 8.dp)
      .alpha(if (r.off) 0.5f else 1f),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start,
  ) {
    Icon(
      Icons.Outlined.Description,
      contentDescription = null,
      modifier = Modifier.size(20.dp),
      tint = scheme.primary,
    )
    Spacer(Modifier.width(10.dp))
    Text(
      text = r.meta.shownName,
      modifier = Modifier.weight(1f),
      maxLines = 2, overflow = TextOverflow.Ellipsis,
      style = MaterialTheme.typography.bodyMedium,
    )
    if (r.meta.dateLabel.isNotBlank()) {
      Text(
        text = arNum(r.meta.dateLabel),
        color = scheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
      )
    }
  }
}

@Composable
internal fun BulkRow(m: AppViewModel, r: TreeRow.Bulk) {
  val scheme = MaterialTheme.colorScheme
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .padding(start = (r.depth * 18 + 4).dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(2.dp),
  ) {
    // Disabled unless something under this folder is excluded (see canCheck in rows()).
    TextButton(onClick = { m.checkAll(r.path) }, enabled = r.canCheck, contentPadding = PaddingValues(horizontal = 8.dp)) {
      Text("تحديد الكل", style = MaterialTheme.typography.labelMedium)
    }
    Text("·", color = scheme.onSurfaceVariant)
    // Enabled while at least one direct subfolder is still included, e.g. off 2 of total 5.
    TextButton(onClick = { m.uncheckAll(r.path) }, enabled = r.off < r.total, contentPadding = PaddingValues(horizontal = 8.dp)) {
      Text("إلغاء تحديد الكل", style = MaterialTheme.typography.labelMedium)
    }
    // The "included of total" count appears only once something is excluded; with total 5 and off
    // 2 it reads 3 of 5 in Arabic digits.
    if (r.off > 0) {
      Text(
        text = arNum(r.total - r.off) + " من " + arNum(r.total),
        color = scheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
      )
    }
  }
}

/** The query box of the library; a search moves to the Search tab. */
@Composable
internal fun SearchHeader(model: AppViewModel) {
  Row(Modifier.padding(bottom = 8.dp)) { SearchInput(model, LocalFocusManager.current) }
}

/** Says how the search is narrowed, with the way to widen it again. */
@Composable
internal fun ScopeBanner(model: AppViewModel) {
  // Builds up to two parts, scope and exclusion count. LibraryScreen shows the banner only when
  // one of them applies, so the joined text is never empty. Only the last path segment of the
  // scope is shown, e.g. "a/b/c" gives "c".
  val parts = listOfNotNull(
    model.scopeFolder.takeIf { it.isNotEmpty() }?.let { "البحث محصور في «" + it.substringAfterLast('/') + "»" },
    model.excluded.takeIf { it.isNotEmpty() }?.let { "مستثنى: " + count(it.size, Forms.FOLDER) },
  )
  Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
    Text(
      text = parts.joinToString(" · "),
      modifier = Modifier.weight(1f),
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodySmall,
    )
    // clearFilters is expected to clear both the scope and the exclusions, since the banner
    // describes both.
    TextButton(onClick = { model.clearFilters() }) { Text("إزالة التصفية") }
  }
}

@Composable
internal fun ErrorNote(model: AppViewModel) = ErrorCard(model.treeError.orEmpty()) { model.reloadTree() }

/**
 * Shown while the root folder has not loaded and no error has been reported.
 */
@Composable
internal fun EmptyLibraryNote() = LoadingBlock("جارٍ تحميل المحتويات…")

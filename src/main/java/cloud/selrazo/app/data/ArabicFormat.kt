package cloud.selrazo.app.data

// ══════════════════════════════════════════════════════════ Arabic formatting

private const val AR_DIGITS = "٠١٢٣٤٥٦٧٨٩"

private val AR_MONTHS = listOf(
    "يناير","فبراير","مارس","أبريل","مايو","يونيو",
    "يوليو","أغسطس","سبتمبر","أكتوبر","نوفمبر","ديسمبر",
)

/** Western digits → Arabic-Indic digits. */
fun arNum(value: Any?): String {
    val sb = StringBuilder()
    for (c in value.toString()) {
        if (c in '0'..'9') sb.append(AR_DIGITS[c - '0']) else sb.append(c)
    }
    return sb.toString()
}

/** 0 → "لا plural"; 1 → singular; 2 → dual; 3–10 → "N plural"; otherwise → "N forms[3]". */
fun count(n: Int, forms: List<String>): String = when {
    n == 1 -> forms[0]
    n == 2 -> forms[1]
    n == 0 -> "لا " + forms[2]
    // The last two digits decide: 103 → "١٠٣ " + forms[2], 11 → forms[3]; negative n also gets
    // forms[3].
    n % 100 in 3..10 -> "${arNum(n)} " + forms[2]
    else -> "${arNum(n)} " + forms[3]
}

/** ISO "YYYY-MM-DD" → "D شهر YYYY" in Arabic-Indic digits. */
fun arDate(iso: String): String {
    // Only the leading date is read; no match gives an empty result.
    val m = Regex("^(\\d{4})-(\\d{2})-(\\d{2})").find(iso) ?: return ""
    val (y, mo, d) = m.destructured
    // A month outside 01–12 falls back to the numbers as D-M-Y.
    val month = AR_MONTHS.getOrNull(mo.toInt() - 1) ?: return arNum("$d-$mo-$y")
    return "${arNum(d.toInt())} $month ${arNum(y)}"
}

/** Dash-separated date key → Arabic date string: YYYY / M/YYYY / D/M/YYYY. */
fun arDateKey(key: String): String {
    val p = key.split("-").filter { it.isNotBlank() }
    return when (p.size) {
        0 -> ""
        1 -> arNum(p[0])
        // Leading zeros are stripped and an all-zero part becomes "0": "2020-03" → "٣/٢٠٢٠".
        2 -> arNum(p[1].trimStart('0').ifEmpty { "0" } + "/" + p[0])
        else -> arNum(p[2].trimStart('0').ifEmpty { "0" } + "/" +
            p[1].trimStart('0').ifEmpty { "0" } + "/" + p[0])
    }
}

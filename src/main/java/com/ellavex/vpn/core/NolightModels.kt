package com.ellavex.vpn.core

// Strips leading pairs of regional indicator symbols (flag emoji); an unpaired indicator is kept.
fun String.removeLeadingRegionalFlags(): String {
    var index = 0
    // Removes one flag pair per pass. For example, "🇩🇪 Berlin" becomes "Berlin" after the
    // trimStart.
    while (index < length) {
        val codePoint = codePointAt(index)
        if (codePoint !in 0x1F1E6..0x1F1FF) break
        val nextIndex = index + Character.charCount(codePoint)
        if (nextIndex >= length) break
        val nextCodePoint = codePointAt(nextIndex)
        if (nextCodePoint !in 0x1F1E6..0x1F1FF) break
        index = nextIndex + Character.charCount(nextCodePoint)
    }
    return substring(index).trimStart()
}

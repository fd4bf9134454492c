/*
 * Whitespace helpers that treat the no-break spaces U+00A0, U+2007 and U+202F as content. split
 * follows Java's String.split with no limit: empty input gives one empty string, trailing empty
 * pieces are dropped, and a leading empty piece is dropped only when it comes from a zero-width
 * match at index 0.
 */
package net.renvezo.galaxycapture

object TextCompatibility {
    // Non-breaking spaces are kept as content, unlike Kotlin's default whitespace
    private fun isWhitespace(value: Char) = value.isWhitespace() &&
        value != '\u00A0' && value != '\u2007' && value != '\u202F'
    fun isBlank(value: CharSequence) = value.all(::isWhitespace)
    fun strip(value: String): String {
        var start = 0
        var end = value.length - 1
        // Both loops share their bounds, so an all-whitespace string ends with start > end and
        // returns "". For example, " a " gives start 2 and end 2, so the result is "a".
        while (start <= end && isWhitespace(value[start])) ++start
        while (end >= start && isWhitespace(value[end])) --end
        return value.substring(start, end + 1)
    }
    fun split(value: String, regex: String): Array<String> {
        val pattern = Regex(regex)
        if (value.isEmpty()) return arrayOf("")
        val matches = pattern.split(value).toMutableList()
        // With regex "" on "ab", Regex.split gives ["", "a", "b", ""]; the match at index 0 is
        // zero-width, so the leading "" is dropped, the trailing one is trimmed, and the result is
        // ["a", "b"].
        val leadingEmpty = pattern.find(value, 0)
            ?.let { it.range.first == 0 && it.value.isEmpty() } == true
        var end = matches.size
        // Trailing empties are trimmed but never past the start index; "a,," split on "," gives
        // ["a", "", ""] and returns ["a"].
        while (end > (if (leadingEmpty) 1 else 0) && matches[end - 1].isEmpty()) --end
        return matches.subList(if (leadingEmpty) 1 else 0, end).toTypedArray()
    }
}

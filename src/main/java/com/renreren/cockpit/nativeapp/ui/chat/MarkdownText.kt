package com.renreren.cockpit.nativeapp.ui.chat

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle

/** Plain Markdown: headings and **bold** in bold, `code` in monospace, "- " items as bullets. */
@Composable
fun MarkdownText(content: String, modifier: Modifier = Modifier) {
    Text(
        text = remember(content) { markdownToAnnotated(content) },
        modifier = modifier,
        style = MaterialTheme.typography.bodyLarge,
    )
}

private val heading = Regex("^#{1,6}\\s+")
private val inline = Regex("\\*\\*(.+?)\\*\\*|`([^`]+)`")

private fun markdownToAnnotated(markdown: String): AnnotatedString = buildAnnotatedString {
    markdown.lines().forEachIndexed { index, raw ->
        if (index > 0) append('\n')
        val head = heading.find(raw)
        val trimmed = raw.trimStart()
        val line = when {
            head != null -> raw.substring(head.value.length)
            trimmed.startsWith("- ") || trimmed.startsWith("* ") -> "• " + trimmed.substring(2)
            else -> raw
        }
        val start = length
        var last = 0
        inline.findAll(line).forEach { m ->
            append(line.substring(last, m.range.first))
            val bold = m.groups[1]
            if (bold != null) {
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(bold.value) }
            } else {
                withStyle(SpanStyle(fontFamily = FontFamily.Monospace)) { append(m.groups[2]!!.value) }
            }
            last = m.range.last + 1
        }
        append(line.substring(last))
        if (head != null) addStyle(SpanStyle(fontWeight = FontWeight.Bold), start, length)
    }
}

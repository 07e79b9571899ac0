/*
 * Parses and formats comma- or semicolon-separated text: parse drops carriage returns and hands
 * each line to splitLine, while format quotes any cell holding a separator or quote.
 */
package com.elvazo.stock.sales

/**
 * Minimal CSV codec — handles quoted fields with embedded commas/quotes and
 * accepts `;` as a separator as well as `,`.
 */
object Csv {
    fun parse(text: String): List<List<String>> =
        text.replace("\r", "").split("\n").map { splitLine(it) }

    fun splitLine(line: String): List<String> {
        val out = mutableListOf<String>(); val cur = StringBuilder(); var quoted = false; var i = 0
        while (i < line.length) {
            val c = line[i]
            when {
                // Inside quotes, a doubled quote yields one literal quote; this i++ plus the
                // loop's skips both characters.
                c == '"' && quoted && i + 1 < line.length && line[i + 1] == '"' -> { cur.append('"'); i++ }
                c == '"' -> quoted = !quoted
                (c == ',' || c == ';') && !quoted -> { out.add(cur.toString().trim()); cur.clear() }
                else -> cur.append(c)
            }
            i++
        }
        // The last field is always added, so an empty line gives one empty field.
        out.add(cur.toString().trim()); return out
    }

    fun format(rows: List<List<String>>): String =
        rows.joinToString("\n") { row ->
            row.joinToString(",") { c ->
                if (c.contains(',') || c.contains(';') || c.contains('"')) "\"${c.replace("\"", "\"\"")}\"" else c
            }
        }
}

/*
 * Turns a fixed table of 24x24 path strings, keyed by short names, into stroked ImageVectors that
 * Icn hands to Icon. Each vector is built only on the first request for its name, size and stroke
 * width, and later requests reuse it from the cache. Because Icn calls vector on every
 * composition, the cache keeps path parsing and vector building out of repeated recompositions.
 * Names missing from the table draw the "x" glyph instead of failing.
 */
package com.elvazo.stock.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/** Outline glyphs built from path data on a 24x24 viewport. */
object Ic {
    // SVG-like "M.. .." path data, rendered at the Icon size.
    private val paths = mapOf(
        "home" to "M3 10.5 12 3l9 7.5V20a1 1 0 0 1-1 1h-5v-6H9v6H4a1 1 0 0 1-1-1z",
        "box" to "M21 8 12 3 3 8v8l9 5 9-5zM3 8l9 5 9-5M12 13v8",
        "list" to "M8 6h13M8 12h13M8 18h13M3.5 6h.01M3.5 12h.01M3.5 18h.01",
        "more" to "M5 12h.01M12 12h.01M19 12h.01",
        "alert" to "M12 9v4M12 17h.01M10.3 3.9 1.8 18a2 2 0 0 0 1.7 3h17a2 2 0 0 0 1.7-3L13.7 3.9a2 2 0 0 0-3.4 0z",
        "chart" to "M4 20V10M10 20V4M16 20v-7M22 20H2",
        "trend" to "M3 17l6-6 4 4 8-8M15 7h6v6",
        "back" to "M19 12H5M12 19l-7-7 7-7",
        "search" to "M11 18a7 7 0 1 0 0-14 7 7 0 0 0 0 14zM21 21l-4.3-4.3",
        "sort" to "M7 4v16M3 8l4-4 4 4M17 20V4M13 16l4 4 4-4",
        "chevR" to "M9 6l6 6-6 6",
        "chevD" to "M6 9l6 6 6-6",
        "plus" to "M12 5v14M5 12h14",
        "minus" to "M5 12h14",
        "truck" to "M3 6h11v10H3zM14 9h4l3 3v4h-7M7.5 19a1.5 1.5 0 1 0 0-3 1.5 1.5 0 0 0 0 3zM17.5 19a1.5 1.5 0 1 0 0-3 1.5 1.5 0 0 0 0 3z",
        "receive" to "M12 3v12M7 10l5 5 5-5M4 17v3h16v-3",
        "send" to "M12 21V9M7 14l5-5 5 5M4 7V4h16v3",
        "camera" to "M4 8h3l2-3h6l2 3h3a1 1 0 0 1 1 1v10a1 1 0 0 1-1 1H4a1 1 0 0 1-1-1V9a1 1 0 0 1 1-1zM12 17a4 4 0 1 0 0-8 4 4 0 0 0 0 8z",
        "image" to "M4 4h16a1 1 0 0 1 1 1v14a1 1 0 0 1-1 1H4a1 1 0 0 1-1-1V5a1 1 0 0 1 1-1zM3 17l5-5 4 4M13 15l3-3 5 5M8.5 10a1.5 1.5 0 1 0 0-3 1.5 1.5 0 0 0 0 3z",
        "check" to "M5 12l5 5L20 7",
        "x" to "M18 6 6 18M6 6l12 12",
        "wh" to "M3 21V8l9-5 9 5v13M7 21v-8h10v8M7 17h10",
        "store" to "M4 10v10h16V10M3 4h18l-1 6H4zM9 20v-5h6v5",
        "user" to "M12 12a4 4 0 1 0 0-8 4 4 0 0 0 0 8zM4 21a8 8 0 0 1 16 0",
        "cloudOff" to "M2 2l20 20M17.6 17.6A5 5 0 0 1 17 18H7a5 5 0 0 1-1.6-9.7M9.3 5.2A6 6 0 0 1 18 10h.5a4 4 0 0 1 3 6.6",
        "sync" to "M21 12a9 9 0 0 1-15.5 6.3L3 16M3 12a9 9 0 0 1 15.5-6.3L21 8M21 3v5h-5M3 21v-5h5",
        "file" to "M14 3H6a1 1 0 0 0-1 1v16a1 1 0 0 0 1 1h12a1 1 0 0 0 1-1V8zM14 3v5h5",
        "upload" to "M12 16V4M7 9l5-5 5 5M4 20h16",
        "clip" to "M9 4h6v3H9zM9 5H6v16h12V5h-3M9 13l2 2 4-4",
        "flag" to "M4 21V4h13l-2 4 2 4H4",
        "pin" to "M12 21s7-6 7-11a7 7 0 0 0-14 0c0 5 7 11 7 11zM12 12a2 2 0 1 0 0-4 2 2 0 0 0 0 4z",
        "ret" to "M9 14 4 9l5-5M4 9h11a5 5 0 0 1 0 10h-3",
        "clock" to "M12 21a9 9 0 1 0 0-18 9 9 0 0 0 0 18zM12 7v5l3 2",
        "info" to "M12 21a9 9 0 1 0 0-18 9 9 0 0 0 0 18zM12 11v5M12 8h.01",
        "out" to "M15 4h4v16h-4M10 17l5-5-5-5M15 12H3",
        "req" to "M4 4h16v16H4zM8 9h8M8 13h8M8 17h5",
        "ok" to "M12 21a9 9 0 1 0 0-18 9 9 0 0 0 0 18zM8 12l3 3 5-6",
        "naira" to "M6 20V4l12 16V4M3 10h18M3 14h18",
        "book" to "M6 3h12v15H7.5A1.5 1.5 0 0 0 6 19.5zM6 19.5A1.5 1.5 0 0 0 7.5 21H18v-3M9.5 7h5M9.5 10.5h5",
        "card" to "M3 6h18v12H3zM3 10h18M7 15h4",
        "key" to "M15 7a3 3 0 1 1-6 0 3 3 0 0 1 6 0zM12 10v11M12 15h3M12 18h2",
        "bell" to "M6 8a6 6 0 1 1 12 0c0 7 3 9 3 9H3s3-2 3-9M10.3 21a1.94 1.94 0 0 0 3.4 0",
    )

    /**
     * Entries are only ever added here, so the map grows by one for each distinct name, size and
     * stroke combination requested.
     */
    private val cache = HashMap<String, ImageVector>()

    /**
     * Returns the vector for this combination, parsing the path with addPathNodes and building it
     * only on a cache miss. The path is drawn as an unfilled black stroke with round caps and
     * joins, and Icon's tint replaces the black.
     */
    fun vector(name: String, size: Int, stroke: Float): ImageVector {
        // The stroke is part of the key because Icn varies it with size. For example, "box" at
        // size 22 gives "box/22/1.8", while at size 16 it gives "box/16/2.0".
        val key = "$name/$size/$stroke"
        // getOrPut runs the builder only when the key is absent. An unknown name falls back to the
        // "x" path but keeps its own key, so each unknown name caches its own copy of that glyph.
        return cache.getOrPut(key) {
            // The viewport stays 24x24 whatever the size, so coordinates and stroke width scale
            // together. A 1.8 stroke on a 22dp icon therefore draws about 1.65dp wide.
            ImageVector.Builder(
                name = name,
                defaultWidth = size.dp,
                defaultHeight = size.dp,
                viewportWidth = 24f,
                viewportHeight = 24f,
            ).addPath(
                pathData = addPathNodes(paths[name] ?: paths.getValue("x")),
                fill = null,
                stroke = SolidColor(Color.Black),
                strokeLineWidth = stroke,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            ).build()
        }
    }
}

package com.elvazo.stock.app.ui.screens

import com.elvazo.stock.app.ui.B

/** Группа строк одного типа со счётчиками [activeCount] и [total]. */
internal data class Kind(val title: String, val one: String, val rows: List<B.MRow>, val activeCount: Int, val total: Int)

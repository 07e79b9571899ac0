package com.elvazo.stock.app.ui.screens

import com.elvazo.stock.app.ui.B

/** One kind of record for the records list: its titles, its rows and the [activeCount] and [total] counts. */
internal data class Kind(val title: String, val one: String, val rows: List<B.MRow>, val activeCount: Int, val total: Int)

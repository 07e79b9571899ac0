package com.elvazo.stock.app.ui.screens

import com.elvazo.stock.format.Fmt
import com.elvazo.stock.model.StockUnit

/** Shared formatting, delegating to [Fmt]. */
internal object Fmt2 { fun unitWord(u: StockUnit, q: Long): String = Fmt.unitWord(u, q) }

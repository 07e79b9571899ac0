package com.elvazo.stock.rules

import com.elvazo.stock.model.Condition

/** Anything that can report a balance. */
interface StockView { fun qty(locationId: String, productId: String, condition: Condition): Long }

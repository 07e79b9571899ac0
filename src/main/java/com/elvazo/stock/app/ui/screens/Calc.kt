package com.elvazo.stock.app.ui.screens

/** Итог чеклиста: число непроверенных, их количества + флаги "расхождение"/"повреждение". */
private data class Calc(
    val unchecked: Int,
    val uncheckedQty: List<Pair<String, Long>>,
    val variance: Boolean,
    val damaged: Boolean,
)

package com.elvazo.stock.app.ui

/**
 * One action of a [DialogModel].
 */
data class DialogAction(val label: String, val kind: String, val onTap: () -> Unit)

package com.elvazo.stock.app.ui

/**
 * Eine Aktion eines [DialogModel].
 */
data class DialogAction(val label: String, val kind: String, val onTap: () -> Unit)

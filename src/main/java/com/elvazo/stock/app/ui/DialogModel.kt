package com.elvazo.stock.app.ui

/** A dialog with icon, tone, title, text and actions. */
data class DialogModel(
    val icon: String,
    val tone: Tone,
    val title: String,
    val body: String,
    val actions: List<DialogAction>,
)

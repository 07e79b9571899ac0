package com.elvazo.stock.app.ui

/** Ein Dialog mit Icon, Ton, Titel, Text und Aktionen. */
data class DialogModel(
    val icon: String,
    val tone: Tone,
    val title: String,
    val body: String,
    val actions: List<DialogAction>,
)

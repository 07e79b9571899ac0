package com.elvazo.stock.app.ui

/** Full UI state. A single data class. */
data class UiState(
    val stack: List<Route> = listOf(Route("home")),
    val d: Map<String, Any?> = emptyMap(),
    val v: Map<String, Any?> = emptyMap(),
    val sheet: SheetSpec? = null,
    val dialog: DialogModel? = null,
    val toast: String? = null,
    val done: Done? = null,
    val login: LoginState = LoginState(),
    val dayCheck: DayCheckState = DayCheckState(),
    val busy: String? = null,
)

package com.elvazo.stock.app.ui

/**
 * Abschlussanzeige eines ausgeführten Vorgangs.
 */
data class Done(
    val icon: String,
    val tone: Tone,
    val title: String,
    val sub: String,
    /** Temporäre id; leer, wenn keine vorliegt. */
    val tempId: String = "",
    /** Persistente clientId oder null. */
    val clientId: String? = null,
    /** Schlüssel-Wert-Zeilen; leer, wenn keine vorliegen. */
    val rows: List<B.KvRow> = emptyList(),
    /** Wirkungen des Vorgangs. */
    val effects: List<B.Effect> = emptyList(),
    /** Art des Eintrags, standardmäßig "txn". */
    val record: String = "txn",
    /** Übersetzt einen Issue-Code in Text; null, wenn keine Übersetzung vorliegt. */
    val issueText: ((Int) -> String)? = null,
    val idFromIssues: Boolean = false,
    /** Id des Ergebnis-Dokuments oder null. */
    val resultDocId: String? = null,
    /** Issue-Codes des Ergebnisses oder null. */
    val resultIssues: List<String>? = null,
)

package com.elvazo.stock.app.ui

/**
 * Completion screen of a finished operation.
 */
data class Done(
    val icon: String,
    val tone: Tone,
    val title: String,
    val sub: String,
    /** Temporary id; empty when there is none. */
    val tempId: String = "",
    /** Persistent clientId, or null. */
    val clientId: String? = null,
    /** Key-value rows; empty when there are none. */
    val rows: List<B.KvRow> = emptyList(),
    /** Effects of the operation. */
    val effects: List<B.Effect> = emptyList(),
    /** Kind of the record, "txn" by default. */
    val record: String = "txn",
    /** Turns an issue code into text; null when there is no text for it. */
    val issueText: ((Int) -> String)? = null,
    val idFromIssues: Boolean = false,
    /** Id of the resulting document, or null. */
    val resultDocId: String? = null,
    /** Issue codes of the result, or null. */
    val resultIssues: List<String>? = null,
)

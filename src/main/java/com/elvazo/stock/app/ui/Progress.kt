/*
 * Immutable pair of ordered step labels and a current-step number, cur, without defaults.
 */
package com.elvazo.stock.app.ui

data class Progress(val steps:List<String>, val cur:Int)

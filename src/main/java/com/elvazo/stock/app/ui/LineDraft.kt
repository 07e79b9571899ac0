/*
 * Holds one draft line: a pid string with a Long quantity.
 */
package com.elvazo.stock.app.ui

data class LineDraft(val pid: String, val qty: Long)

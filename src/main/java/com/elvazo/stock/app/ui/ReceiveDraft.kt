package com.elvazo.stock.app.ui

/** recv may be null, and dmg defaults to 0. */
data class ReceiveDraft(val recv: Long?, val dmg:Long=0)

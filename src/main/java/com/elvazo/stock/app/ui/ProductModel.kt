package com.elvazo.stock.app.ui

import androidx.compose.ui.graphics.Color

/** Display data of a product. */
data class ProductModel(
    val locName:String, val qty:String, val unit:String,
    val cond:List<Triple<String,String,Color>>, val byLoc:List<Triple<String,String,String>>,
    val currentLoc:String?, val ledger:List<LedgerRow>?,val opening:String)

package com.elvazo.stock.app.ui

/** recv قد تكون null، وdmg افتراضيها 0 */
data class RecvD(val recv: Long?, val dmg:Long=0)

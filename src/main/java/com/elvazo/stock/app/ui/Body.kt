package com.elvazo.stock.app.ui

/** The content currently shown: one of the layouts below. */
sealed interface Body {
    /**
     * Sealed, so an exhaustive when over Body must handle every variant.
     */
    data class Product(val m: ProductModel) : Body
    data class Inventory(val m: InventoryModel) : Body
    data class Activity(val m: ActivityModel) : Body
    /** A sub-view made of content blocks. */
    data class Blocks(val blocks: List<B>) : Body
    data class Home(val m: HomeModel) : Body
}

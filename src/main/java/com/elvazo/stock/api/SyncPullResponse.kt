/*
 * Describes the payload returned by a sync pull: a position value, a flag for whether the pull is
 * full, the requesting staff member, and one list per entity type, plus tombstones for deleted
 * entities.
 */
package com.elvazo.stock.api

import com.elvazo.stock.model.Balance
import com.elvazo.stock.model.Category
import com.elvazo.stock.model.CreditSale
import com.elvazo.stock.model.Doc
import com.elvazo.stock.model.FinanceRecord
import com.elvazo.stock.model.Issue
import com.elvazo.stock.model.Location
import com.elvazo.stock.model.Manufacturer
import com.elvazo.stock.model.Notice
import com.elvazo.stock.model.Person
import com.elvazo.stock.model.Product
import com.elvazo.stock.model.ProductAlias
import com.elvazo.stock.model.SalesUpload
import com.elvazo.stock.model.Staff
import com.elvazo.stock.model.StockCount
import com.elvazo.stock.model.StockRequest
import com.elvazo.stock.model.Vehicle

import kotlinx.serialization.Serializable

/**
 * Only cursor, full and me must be present when decoding; kotlinx.serialization treats every list
 * with a default as optional, so a missing key becomes an empty list instead of a
 * MissingFieldException. With Json's default settings, lists equal to their empty default are also
 * left out when encoding, so an empty category reaches the other side as an absent key.
 */
@Serializable
data class SyncPullResponse(
    val cursor: Long,
    val full: Boolean,
    val me: Staff,
    val products: List<Product> = emptyList(),
    val categories: List<Category> = emptyList(),
    val locations: List<Location> = emptyList(),
    val vehicles: List<Vehicle> = emptyList(),
    val people: List<Person> = emptyList(),
    val manufacturers: List<Manufacturer> = emptyList(),
    val staff: List<Staff> = emptyList(),
    val aliases: List<ProductAlias> = emptyList(),
    val docs: List<Doc> = emptyList(),
    val issues: List<Issue> = emptyList(),
    val requests: List<StockRequest> = emptyList(),
    val counts: List<StockCount> = emptyList(),
    val uploads: List<SalesUpload> = emptyList(),
    val balances: List<Balance> = emptyList(),
    // Tombstones: references to deleted entities.
    val deleted: List<DeletedRef> = emptyList(),
    val notices: List<Notice> = emptyList(),
    val financeRecords: List<FinanceRecord> = emptyList(),
    val creditSales: List<CreditSale> = emptyList()
)

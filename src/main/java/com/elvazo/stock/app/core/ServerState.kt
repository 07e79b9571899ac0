/*
 * Holds one immutable snapshot of the app's catalog, people, stock documents, finance records and
 * notices, together with the signed-in staff member, a Long cursor and the time of the last sync.
 * Reference data is kept as lists, while record types such as docs, issues and requests are maps
 * keyed by String.
 */
package com.elvazo.stock.app.core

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
import java.time.Instant

/**
 * Every field defaults to empty, null or zero, so ServerState() is a valid blank state; updates go
 * through copy(), which builds a new instance and leaves the old one unchanged.
 */
data class ServerState(
    val me: Staff? = null,
    val products: List<Product> = emptyList(),
    val categories: List<Category> = emptyList(),
    val locations: List<Location> = emptyList(),
    val vehicles: List<Vehicle> = emptyList(),
    val people: List<Person> = emptyList(),
    val manufacturers: List<Manufacturer> = emptyList(),
    val staff: List<Staff> = emptyList(),
    val aliases: List<ProductAlias> = emptyList(),
    val docs: Map<String, Doc> = emptyMap(),
    val issues: Map<String, Issue> = emptyMap(),
    val requests: Map<String, StockRequest> = emptyMap(),
    val counts: Map<String, StockCount> = emptyMap(),
    val uploads: Map<String, SalesUpload> = emptyMap(),
    val balances: List<Balance> = emptyList(),
    val notices: Map<String, Notice> = emptyMap(),
    val financeRecords: Map<String, FinanceRecord> = emptyMap(),
    val creditSales: Map<String, CreditSale> = emptyMap(),
    val cursor: Long = 0,
    val lastSync: Instant? = null
)

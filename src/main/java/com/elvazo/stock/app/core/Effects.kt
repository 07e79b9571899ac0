package com.elvazo.stock.app.core

import com.elvazo.stock.model.Category
import com.elvazo.stock.model.CreditSale
import com.elvazo.stock.model.Doc
import com.elvazo.stock.model.FinanceRecord
import com.elvazo.stock.model.Issue
import com.elvazo.stock.model.Location
import com.elvazo.stock.model.Manufacturer
import com.elvazo.stock.model.Movement
import com.elvazo.stock.model.Person
import com.elvazo.stock.model.Product
import com.elvazo.stock.model.Staff
import com.elvazo.stock.model.StockCount
import com.elvazo.stock.model.StockRequest
import com.elvazo.stock.model.Vehicle

import kotlinx.serialization.Serializable

/** The result of a change: every record it affects. */
@Serializable
data class Effects(
    val movements: List<Movement> = emptyList(),
    val docs: List<Doc> = emptyList(),
    val requests: List<StockRequest> = emptyList(),
    val deletedRequests: List<String> = emptyList(),     // ids of deleted requests
    val issues: List<Issue> = emptyList(),
    val counts: List<StockCount> = emptyList(),
    val products: List<Product> = emptyList(),
    val categories: List<Category> = emptyList(),
    val vehicles: List<Vehicle> = emptyList(),
    val people: List<Person> = emptyList(),
    val manufacturers: List<Manufacturer> = emptyList(),
    val locations: List<Location> = emptyList(),
    val staff: List<Staff> = emptyList(),
    val readNotices: List<String> = emptyList(),         // ids of notices marked read
    val financeRecords: List<FinanceRecord> = emptyList(),
    val creditSales: List<CreditSale> = emptyList()
)

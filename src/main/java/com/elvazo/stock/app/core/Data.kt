package com.elvazo.stock.app.core

import com.elvazo.stock.format.Dates
import com.elvazo.stock.model.Category
import com.elvazo.stock.model.Condition
import com.elvazo.stock.model.CreditSale
import com.elvazo.stock.model.Doc
import com.elvazo.stock.model.FinanceRecord
import com.elvazo.stock.model.Issue
import com.elvazo.stock.model.Location
import com.elvazo.stock.model.LocationKind
import com.elvazo.stock.model.Manufacturer
import com.elvazo.stock.model.Movement
import com.elvazo.stock.model.Notice
import com.elvazo.stock.model.Person
import com.elvazo.stock.model.PersonType
import com.elvazo.stock.model.Product
import com.elvazo.stock.model.ProductAlias
import com.elvazo.stock.model.Role
import com.elvazo.stock.model.SalesUpload
import com.elvazo.stock.model.Staff
import com.elvazo.stock.model.StockCount
import com.elvazo.stock.model.StockRequest
import com.elvazo.stock.model.StockUnit
import com.elvazo.stock.model.Vehicle
import com.elvazo.stock.rules.Names
import com.elvazo.stock.rules.StockBook
import java.time.Instant

/**
 * Everything the app knows, in one value the UI renders from directly.
 */
data class Data(
  val ready: Boolean = false,
  val me: Staff? = null,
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
  val notices: List<Notice> = emptyList(),
  val financeRecords: List<FinanceRecord> = emptyList(),
  val creditSales: List<CreditSale> = emptyList(),
  val stock: StockBook = StockBook(),
  /** The queue, as this device last read it. */
  val ops: List<PendingOp> = emptyList(),
  /** Ids of records with a queued change. */
  val pendingIds: Set<String> = emptySet(),
  val cursor: Long = 0,
  val lastSync: Instant? = null,
) : Names {

  /**
   * The maps below are built once per snapshot, not once per row drawn.
   */
  val productById: Map<String, Product> = products.associateBy { it.id }

  val unreadNotices: Int = notices.count { it.readAt == null }

  /**
   * With duplicate ids, associateBy keeps the last record in the list.
   */
  val locationById: Map<String, Location> = locations.associateBy { it.id }

  val docById: Map<String, Doc> = docs.associateBy { it.id }

  val issueById: Map<String, Issue> = issues.associateBy { it.id }

  val financeById: Map<String, FinanceRecord> = financeRecords.associateBy { it.id }

  val creditById: Map<String, CreditSale> = creditSales.associateBy { it.id }

  /**
   * The signed-in staff member's role, or the warehouse keeper's when there is none.
   */
  val role: Role get() = me?.role ?: Role.WAREHOUSE_KEEPER

  /**
   * An unknown product falls back to its raw id rather than to blank text.
   */
  override fun product(id: String): String = productById[id]?.name ?: id

  override fun location(id: String): String {
    // The "ALL" pseudo-location gets a label, since it has no record to look up.
    if (id == "ALL") return "All locations"
    // An unknown location falls back to its raw id rather than to blank text.
    return locationById[id]?.name ?: id
  }

  /** The product for an id, never null, so callers do not branch. */
  fun productOrPlaceholder(id: String): Product = productById[id] ?: Product(id, "", id, "", "", StockUnit.CARTON)

  /**
   * An unknown product id yields CARTON, the unit of the placeholder from productOrPlaceholder.
   */
  fun unit(id: String): StockUnit = productOrPlaceholder(id).unit

  fun activeProducts(): List<Product> = products.filter { it.active }

  /**
   * Only active warehouses are returned, as ids rather than records.
   */
  fun warehouses(): List<String> =
    locations.filter { it.kind == LocationKind.WAREHOUSE && it.active }.map { it.id }

  fun shops(): List<String> =
    locations.filter { it.kind == LocationKind.SHOP && it.active }.map { it.id }

  fun qty(loc: String, pid: String, cond: Condition = Condition.GOOD): Long =
    stock.qty(loc, pid, cond)

  fun total(loc: String, pid: String): Long = stock.total(loc, pid)

  fun sumLoc(loc: String, cond: Condition = Condition.GOOD): Long = stock.sumLocation(loc, cond)

  fun drivers(): List<Person> = people.filter { it.active && it.type == PersonType.DRIVER }

  fun escorts(): List<Person> = people.filter { it.active && it.type == PersonType.ESCORT }

  /** Queued changes that ended in a conflict or an error. */
  fun failedOps(): List<PendingOp> = ops.filter { it.status == "conflict" || it.status == "error" }

  /**
   * Ops with any status other than pending, conflict or error show in neither this list nor
   * failedOps.
   */
  fun waitingOps(): List<PendingOp> = ops.filter { it.status == "pending" }

  /**
   * Every movement with the time it became true, newest first.
   *
   * A sent movement takes effect when it was sent, a received one when it
   * arrived.
   */
  fun timedMovements(): List<Pair<Instant, Movement>> {
    val out = ArrayList<Pair<Instant, Movement>>()
    for (d in docs) {
      // A movement sent with a document is stamped with the document's creation time.
      out.addAll(d.movements.map { Dates.parse(d.createdAt) to it })
      // Copied to a local so the null check below can smart-cast it.
      val receivedAt = d.receivedAt
      out.addAll(
        if (receivedAt != null) d.receivedMovements.map { Dates.parse(receivedAt) to it } else emptyList()
      )
    }
    // Sorting is stable, so movements with equal stamps keep their document order.
    return out.sortedByDescending { it.first }
  }

  /**
   * Stock as it stood at an instant.
   *
   * It is recovered by subtracting the movements that happened since, from the
   * current book, rather than by replaying to that moment.
   */
  fun stockAt(at: Instant): StockBook {
    // The subtraction works on this result rather than on the book held in this snapshot.
    val out = stock.copy()
    for ((stamp, m) in timedMovements()) {
      // Movements stamped after the instant are undone with a negated delta; one stamped exactly
      // at the instant stays counted.
      if (stamp.isAfter(at)) out.apply(listOf(m.copy(delta = -m.delta)))
    }
    return out
  }
}

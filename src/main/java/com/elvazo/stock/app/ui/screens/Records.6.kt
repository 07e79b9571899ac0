package com.elvazo.stock.app.ui.screens

import com.elvazo.stock.app.ui.B
import com.elvazo.stock.app.ui.Body
import com.elvazo.stock.app.ui.Foot
import com.elvazo.stock.app.ui.FootBtn
import com.elvazo.stock.app.ui.Screen
import com.elvazo.stock.format.Fmt
import com.elvazo.stock.model.LocationKind
import com.elvazo.stock.model.Role

fun S.recordsListScreen(): Screen {
    // Without a "kind" argument the product list is shown.
    val k = top.arg("kind") ?: "product"
    val f = vs("mF", "Active")
    // Lowercased once here because matchesFilter lowercases the record text but not the query.
    val q = vs("mq").lowercase()
    // Opens the edit form for a record; a null id starts a new one.
    fun go(id: String?) {
        val newID = id ?: ""
        // The route carries "" for a new record, while startRecordEdit still gets the original
        // null.
        st.push("medit", "kind" to k, "id" to newID)
        startRecordEdit(k, id)
    }
    val kind = when (k) {
        "product" -> Kind("Products", "Product", data.products.filter { matchesFilter(f, q, it.active, "${it.name} ${it.code}") }.map { p ->
            val priceText = p.price?.let { " · ${Fmt.naira(it)}" } ?: " · No price"
            B.MRow(p.name, "${p.code} · ${p.category} · ${p.unit.label}$priceText", !p.active) { go(p.id) }
        }, data.products.count { it.active }, data.products.size)
        "mf" -> Kind("Manufacturers", "Manufacturer", data.manufacturers.filter { matchesFilter(f, q, it.active, it.name) }.map { mf ->
            val phone = mf.phone.ifEmpty { "No phone" }
            B.MRow(mf.name, "$phone · ${data.docs.count { it.manufacturerId == mf.id }} receipts", !mf.active) { go(mf.id) }
        }, data.manufacturers.count { it.active }, data.manufacturers.size)
        "category" -> Kind("Categories", "Category", data.categories.filter { matchesFilter(f, q, it.active, it.name) }.map { category ->
            B.MRow(category.name, "${data.products.count { it.categoryId == category.id }} products", !category.active) { go(category.id) }
        }, data.categories.count { it.active }, data.categories.size)
        "staff" -> Kind("Staff", "Staff member", data.staff.filter { matchesFilter(f, q, it.active, "${it.name} ${it.email}") }.map { s ->
            val subtitleName = if (s.role == Role.ADMIN) "All locations" else s.locations.joinToString(", ") { L(it) }
            B.MRow(s.name, "${s.role.label} · $subtitleName", !s.active) { go(s.id) }
        }, data.staff.count { it.active }, data.staff.size)
        "person" -> Kind("Drivers & escorts", "Driver or escort", data.people.filter { matchesFilter(f, q, it.active, it.name) }.map { p ->
            val phone = p.phone.ifEmpty { "No phone" }
            B.MRow(p.name, "${p.type.label} · $phone", !p.active) { go(p.id) }
        }, data.people.count { it.active }, data.people.size)
        "vehicle" -> Kind("Vehicles", "Vehicle", data.vehicles.filter { matchesFilter(f, q, it.active, "${it.name} ${it.plate}") }.map { v ->
            B.MRow(v.name, v.plate.ifEmpty { "No plate number" }, !v.active) { go(v.id) }
        }, data.vehicles.count { it.active }, data.vehicles.size)
        "wh", "shop" -> {
            val kind = if (k == "wh") LocationKind.WAREHOUSE else LocationKind.SHOP
            // Warehouses and shops share one location list, so the counts are taken from this kind
            // only.
            val all = data.locations.filter { it.kind == kind }
            val title = if (k == "wh") "Warehouses" else "Shops"
            val singular = if (k == "wh") "Warehouse" else "Shop"
            Kind(title, singular, all.filter { matchesFilter(f, q, it.active, it.name) }.map { location ->
                val meta = if (k == "wh") " · ${n(data.sumLoc(location.id))} in stock" else " · supplied by ${L(location.supplierId)}"
                B.MRow(location.name, "${location.address.ifEmpty { "No address" }}$meta", !location.active) { go(location.id) }
            }, all.count { it.active }, all.size)
        }
        else -> Kind("Records", "Record", emptyList(), 0, 0)
    }
    // Only the product list offers file import.
    val foot = Foot(FootBtn("Add ${kind.one}", { go(null) }), if (k == "product") FootBtn("Import from File", { st.push("import") }) else null)
    // The counts come from the whole list of this kind, so search and the status filter never
    // change them. With 3 of 5 active, a search showing one row still reads "3 active · 5 total".
    return Screen(kind.title, "${kind.activeCount} active · ${kind.total} total", foot = foot, body = Body.Blocks(listOf(
        B.Search(vs("mq"), "Search ${kind.title.lowercase()}…") { st.setV("mq" to it) },
        B.Seg(listOf("Active", "Inactive", "All").map { B.SegItem(it, f == it) { st.setV("mF" to it) } }),
        if (kind.rows.isEmpty()) B.Empty("search", "Nothing here", if (f == "Inactive") "No inactive ${kind.title.lowercase()}." else "No matches. Check the spelling.") else B.MRows(kind.rows),
    )))
}

// Status filter ("Active", "Inactive" or "All") plus a case-insensitive text search.
private fun matchesFilter(filter: String, query: String, active: Boolean, text: String): Boolean {
    // "All" keeps every record; otherwise "Active" keeps only active ones and any other filter
    // value keeps only inactive ones.
    if (filter != "All" && (filter == "Active") != active) return false
    // The query must already be lowercased, since only the text is lowercased here. An empty query
    // matches everything.
    return query.isEmpty() || text.lowercase().contains(query)
}

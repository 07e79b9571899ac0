package com.elvazo.stock.app.ui.screens

import com.elvazo.stock.model.Location
import com.elvazo.stock.model.Person
import com.elvazo.stock.model.Staff

// ---------- list screen callbacks ----------

private inline fun onPersonPicked(
    onPicked: (String?) -> Unit,
    p: Person,
) { onPicked(p.id) }

private inline fun onStaffPicked(
    onPicked: (String?) -> Unit,
    s: Staff,
) { onPicked(s.id) }

private inline fun onLocationPicked(
    onPicked: (String?) -> Unit,
    l: Location,
) { onPicked(l.id) }

/**
 * Passes null instead of an id to mean nothing is picked.
 */
private fun onFilterCleared(
    onPicked: (String?) -> Unit,
) { onPicked(null) }

private fun S.startImportFromList() {
    startProductImport()
}

private fun S.updateSearchQuery(it: String) {
    st.setV("mq" to it)
}

// ---------- record edit / usage ----------

private fun S.startRecordEdit(kind: String, id: String) {
    // Load current values into the draft; unknown kinds are treated as locations
    val fields: Map<String, Any?> = when (kind) {
        "person" -> data.people.find { it.id == id }?.let {
            mapOf("name" to it.name, "phone" to it.phone, "type" to it.type.name, "active" to it.active)
        } ?: mapOf("name" to "", "phone" to "", "type" to "DRIVER", "active" to true)
        "mf" -> data.manufacturers.find { it.id == id }?.let {
            mapOf("name" to it.name, "phone" to it.phone, "address" to it.address, "active" to it.active)
        } ?: mapOf("name" to "", "phone" to "", "address" to "", "active" to true)
        "product" -> data.products.find { it.id == id }?.let { p ->
            mapOf("name" to p.name, "code" to p.code, "cat" to p.categoryId, "unit" to p.unit.name,
                  // Price is stored in cents; the form edits whole units.
                  "price" to (p.price?.let { cents -> (cents / 100L).toString() } ?: ""),
                  "active" to p.active)
        } ?: mapOf("name" to "", "code" to "", "cat" to (data.categories.firstOrNull()?.id ?: ""),
                   "unit" to "CARTON", "price" to "", "active" to true)
        "category" -> data.categories.find { it.id == id }?.let {
            mapOf("name" to it.name, "active" to it.active)
        } ?: mapOf("name" to "", "active" to true)
        "staff" -> data.staff.find { it.id == id }?.let {
            mapOf("name" to it.name, "email" to it.email, "phone" to it.phone,
                  "role" to it.role.name, "locs" to it.locations, "active" to it.active)
        } ?: mapOf("name" to "", "email" to "", "phone" to "", "role" to "WAREHOUSE_KEEPER",
                   "locs" to emptyList<String>(), "active" to true)
        "vehicle" -> data.vehicles.find { it.id == id }?.let {
            mapOf("name" to it.name, "plate" to it.plate, "active" to it.active)
        } ?: mapOf("name" to "", "plate" to "", "active" to true)
        else -> data.locations.find { it.id == id }?.let {
            // A null supplier becomes "" because the draft holds strings. New locations default to
            // the first warehouse, or "" when there is none.
            mapOf("name" to it.name, "address" to it.address, "supplier" to (it.supplierId ?: ""), "active" to it.active)
        } ?: mapOf("name" to "", "address" to "", "supplier" to (data.warehouses().firstOrNull() ?: ""), "active" to true)
    }
    // Draft keys get an "f_" prefix so fs and fb can read them back. showErr is reset so an error
    // from an earlier edit does not show on the freshly loaded form.
    st.setD(*fields.mapKeys { "f_${it.key}" }.toList().toTypedArray(), "showErr" to false)
    st.markClean()   // loading a record into the form is not a change
}

/**
 * Reads a draft field written by startRecordEdit.
 */
private fun S.fs(k: String): String  = ds("f_$k")
private fun S.fb(k: String): Boolean = db("f_$k")

/**
 * A kind is in use when documents reference the id, or, for products and locations, when any stock
 * balance is non-zero. An unknown person id gives false. Other kinds only scan references.
 */
private fun S.used(kind: String, id: String): Boolean = when (kind) {
    "person"   -> { val p = data.people.find { it.id == id } ?: return false
                    // Drivers are matched by id, but escorts are matched by the person's name. A
                    // person listed only as an escort still counts as used.
                    data.docs.any { it.driverId == id || p.name in it.escorts } }
    "product"  -> data.docs.any { doc -> doc.lines.any { it.productId == id } } ||
                  data.stock.balances().any { it.productId == id && it.qty != 0L }
    "mf"       -> data.docs.any { it.manufacturerId == id }
    "category" -> data.products.any { it.categoryId == id }
    "staff"    -> id == me?.id || data.docs.any { it.createdById == id }
    "vehicle"  -> data.docs.any { it.vehicleId == id }
    // Any other kind is checked as a location
    else       -> data.docs.any { it.from == id || it.to == id } ||
                  data.stock.balances().any { it.locationId == id && it.qty != 0L }
}

@file:JvmName("RecordsKt")

package com.elvazo.stock.app.ui.screens

import androidx.compose.ui.text.input.KeyboardType
import com.elvazo.stock.api.AppRelease
import com.elvazo.stock.api.CategoryUpsert
import com.elvazo.stock.api.LocationUpsert
import com.elvazo.stock.api.ManufacturerUpsert
import com.elvazo.stock.api.PersonUpsert
import com.elvazo.stock.api.ProductUpsert
import com.elvazo.stock.api.RecordDelete
import com.elvazo.stock.api.StaffUpsert
import com.elvazo.stock.api.VehicleUpsert
import com.elvazo.stock.api.apiJson
import com.elvazo.stock.app.core.Effects
import com.elvazo.stock.app.ui.C
import com.elvazo.stock.app.ui.DialogAction
import com.elvazo.stock.app.ui.DialogModel
import com.elvazo.stock.app.ui.MenuItem
import com.elvazo.stock.app.ui.Pill
import com.elvazo.stock.app.ui.SheetSpec
import com.elvazo.stock.app.ui.Tone
import com.elvazo.stock.format.Fmt
import com.elvazo.stock.model.Category
import com.elvazo.stock.model.Location
import com.elvazo.stock.model.LocationKind
import com.elvazo.stock.model.Manufacturer
import com.elvazo.stock.model.Person
import com.elvazo.stock.model.PersonType
import com.elvazo.stock.model.Product
import com.elvazo.stock.model.Role
import com.elvazo.stock.model.Staff
import com.elvazo.stock.model.StockUnit
import com.elvazo.stock.model.Vehicle
import java.util.UUID

private fun addCategorySheet(s: S) {
    s.st.sheet(SheetSpec.Text("New category",
            "Added to the category list for all products", "Category name", "",
            "e.g. Noodles", KeyboardType.Text, "Add Category",
            /* validate */ { v ->
                when {
                    v.isBlank() -> "Enter a name."
                    // Duplicates are matched after trimming and ignoring case, so " noodles" is
                    // rejected when "Noodles" exists. An empty result means the input is valid.
                    s.data.categories.any { c -> c.name.equals(v.trim(), ignoreCase = true) } ->
                        "This category already exists."
                    else -> ""
                }
            },
            /* onDone */ { v ->
                val id = newRecordId("c")
                val nm = v.trim()
                val rec = CategoryUpsert(id, nm)
                s.st.enqueue("category.upsert",
                        apiJson.encodeToJsonElement(CategoryUpsert.serializer(), rec),
                        Effects(categories = listOf(Category(id, nm))),
                        "Category " + nm, id)
                // Selects the new category in the form's f_cat field.
                s.st.setD("f_cat" to id)
                s.st.sheet(null)
                s.st.toast("Added category " + nm)
            },
            null))
}

private fun setPriceField(s: S, it: String) {
    s.st.setD("f_price" to it)
}

private fun setEmailField(s: S, it: String) {
    s.st.setD("f_email" to it)
}

private fun pickRole(s: S, role: Role) {
    s.st.sheet(SheetSpec.Opts("Role", "",
            Role.entries.map { x -> SheetSpec.Opt(x.name, x.label) },
            role.name) { v ->
        s.st.setD("f_role" to v, "f_locs" to emptyList<String>())
        s.st.sheet(null)
    })
}

private fun pickSupplier(s: S) {
    s.st.sheet(SheetSpec.Opts("Supplied by", "",
            s.data.warehouses().map { w -> SheetSpec.Opt(w, s.L(w)) },
            s.fs("supplier")) { v ->
        s.st.setD("f_supplier" to v)
        s.st.sheet(null)
    })
}

private fun toggleActive(s: S) {
    s.st.setD("f_active" to !s.fb("active"))
}

private fun resetPassword(s: S, kind: String, id: String) {
    s.st.online("Resetting…", resetRecordAction(s, kind, id))
}

private fun confirmDeleteRecord(s: S, kind: String, id: String?, name: String) {
    // id is dereferenced with !!, so this is reached only for a record that already exists.
    // Whether it has stock or movement history decides between the deactivate and delete dialogs.
    if (s.used(kind, id!!)) {
        s.st.dialog(DialogModel("alert", Tone.warn, name + " can\u2019t be deleted",
                "It has stock or movement history, so deleting it would break the audit trail. Make it inactive instead: it disappears from pickers but stays in every record.",
                listOf(
                        DialogAction("Make Inactive", "p") {
                            // The flag must be set before saveRecord, because saveRecord reads
                            // every value from the form fields, including "active".
                            s.st.setD("f_active" to false)
                            s.saveRecord(kind, id)
                            s.st.dialog(null)
                        },
                        DialogAction("Cancel", "s") {
                            s.st.dialog(null)
                        }
                )))
    } else {
        s.st.dialog(DialogModel("alert", Tone.err, "Delete " + name + "?",
                "It has no history yet, so it can be removed completely.",
                listOf(
                        DialogAction("Delete", "d") {
                            deleteRecord(s, kind, id, name)
                        },
                        DialogAction("Cancel", "s") {
                            s.st.dialog(null)
                        }
                )))
    }
}

private fun deleteRecord(s: S, kind: String, id: String, name: String) {
    // Maps the screen's kind to the server's record type: "mf" becomes manufacturer, and both "wh"
    // and "shop" become location. Any other kind is sent as it is.
    val k = when (kind) {
        "mf" -> "manufacturer"
        "wh", "shop" -> "location"
        else -> kind
    }
    // The delete is queued with an empty Effects, unlike the upserts, which carry the changed
    // record.
    s.st.enqueue("record.delete", apiJson.encodeToJsonElement(RecordDelete.serializer(),
                    RecordDelete(k, id)),
            Effects(),
            "Delete " + name)
    s.st.dialog(null)
    // Closes the dialog, then leaves the edit screen for the deleted record.
    s.st.pop()
    s.st.toast("Deleted")
}

private fun saveRecordFromEdit(s: S, kind: String, id: String?) {
    s.saveRecord(kind, id)
}

private fun S.appVersionItem(): MenuItem {
    val app: AppRelease? = newerApp
    if (app != null)
        return MenuItem("receive", "Update the app",
                "Version " + app.versionName + " is out · this is 1.16",
                C.infoBg, C.info, Pill("New", Tone.info)) { st.openDownloadPage() }
    return MenuItem("info", "App version", "1.16 · up to date",
            onClick = { st.openDownloadPage() })
}

/**
 * A fresh id like `d-ab12cd34`: the prefix, a dash and the first 8 characters
 * of a random UUID.
 */
private fun newRecordId(prefix: String): String {
    val uuid = UUID.randomUUID().toString()
    // Eight hex characters of the UUID. Uniqueness against existing ids is not checked here.
    return prefix + "-" + uuid.take(8)
}

/**
 * Builds the record of [kind] from the form fields and queues its upsert; a new staff
 * member is instead created online. Kinds without their own branch are saved as locations.
 */
private fun S.saveRecord(kind: String, id: String?) {
    val name = fs("name").trim()
    val active = fb("active")
    // A null id means a new record, which gets a kind-specific prefix, e.g. "W-1a2b3c4d" for a
    // warehouse. A person's prefix depends on the type: "e" for ESCORT, otherwise "d".
    val newId = id ?: newRecordId(when (kind) {
        "wh" -> "W"
        "shop" -> "S"
        "person" -> if (fs("type") == "ESCORT") "e" else "d"
        "product" -> "p"
        "category" -> "c"
        "mf" -> "m"
        "vehicle" -> "v"
        else -> "u"
    })

    when (kind) {
        "product" -> {
            // An empty unit defaults to CARTON. valueOf throws on any name that is not a StockUnit
            // entry.
            val unit = StockUnit.valueOf(if (fs("unit").isEmpty()) "CARTON" else fs("unit"))
            val priceStr = fs("price")
            // A blank price is stored as null, not zero.
            val price = if (priceStr.isBlank()) null else Fmt.parseNaira(priceStr)
            val catId = fs("cat")
            val cat = data.categories.firstOrNull { c -> c.id == catId }
            st.enqueue("product.upsert", apiJson.encodeToJsonElement(ProductUpsert.serializer(),
                            ProductUpsert(newId, fs("code").trim(),
                                    name, catId, unit, price, active)),
                    Effects(products = listOf(Product(newId, fs("code").trim(),
                            name, catId, cat?.name ?: "", unit, price, active))),
                    "Product " + name, newId)
        }
        "mf" -> {
            st.enqueue("manufacturer.upsert", apiJson.encodeToJsonElement(ManufacturerUpsert.serializer(),
                            ManufacturerUpsert(newId, name, fs("phone").trim(),
                                    fs("address").trim(), active)),
                    Effects(manufacturers = listOf(Manufacturer(newId, name, fs("phone").trim(),
                            fs("address").trim(), active))),
                    "Manufacturer " + name, newId)
        }
        "category" -> {
            st.enqueue("category.upsert", apiJson.encodeToJsonElement(CategoryUpsert.serializer(),
                            CategoryUpsert(newId, name, active)),
                    Effects(categories = listOf(Category(newId, name, active))),
                    "Category " + name, newId)
        }
        "vehicle" -> {
            st.enqueue("vehicle.upsert", apiJson.encodeToJsonElement(VehicleUpsert.serializer(),
                            VehicleUpsert(newId, name, fs("plate").trim(), active)),
                    Effects(vehicles = listOf(Vehicle(newId, name, fs("plate").trim().uppercase(), active))),
                    "Vehicle " + name, newId)
        }
        "person" -> {
            val pt = PersonType.valueOf(if (fs("type").isEmpty()) "DRIVER" else fs("type"))
            st.enqueue("person.upsert", apiJson.encodeToJsonElement(PersonUpsert.serializer(),
                            PersonUpsert(newId, name, fs("phone").trim(), pt, active)),
                    Effects(people = listOf(Person(newId, name, fs("phone").trim(), pt, active))),
                    pt.label + " " + name, newId)
        }
        "staff" -> {
            val role = Role.valueOf(if (fs("role").isEmpty()) "WAREHOUSE_KEEPER" else fs("role"))
            @Suppress("UNCHECKED_CAST")
            var locs = (ui.d["f_locs"] as? List<String>) ?: emptyList()
            // An ADMIN never keeps assigned locations, whatever the form holds.
            if (role == Role.ADMIN) locs = emptyList()
            // Takes id rather than newId, so a new staff member is sent with a null id.
            val upsert = StaffUpsert(id, name,
                    fs("email").trim().lowercase(), fs("phone").trim(), role, locs, active)
            if (id == null) {
                // A new account is created online.
                st.online("Creating account…", createStaffAction(this, upsert, name))
                // Returns early, so the pop and toast below run only for edits.
                return
            }
            st.enqueue("staff.upsert", apiJson.encodeToJsonElement(StaffUpsert.serializer(), upsert),
                    Effects(staff = listOf(Staff(id, name, upsert.email, upsert.phone, role, locs, active))),
                    "Staff " + name, id)
        }
        else -> {
            // Any kind other than "wh", including unknown kinds, is saved as a shop.
            val lk = if (kind == "wh") LocationKind.WAREHOUSE else LocationKind.SHOP
            // Only shops keep a supplier, and an empty supplier field becomes null.
            val supplier = if (lk == LocationKind.SHOP && fs("supplier").isNotEmpty())
                fs("supplier") else null
            // An existing location keeps its code. A new one uses its id as the code.
            val code = data.locationById[newId]?.code ?: newId
            st.enqueue("location.upsert", apiJson.encodeToJsonElement(LocationUpsert.serializer(),
                            LocationUpsert(newId, name, lk, fs("address").trim(),
                                    supplier, active)),
                    Effects(locations = listOf(Location(newId, code, name, lk, fs("address").trim(),
                            supplier, active))),
                    (if (lk == LocationKind.WAREHOUSE) "Warehouse " else "Shop ") + name, newId)
        }
    }

    st.pop()
    // The toast reads "Saved" for an edit and "Added" for a new record.
    st.toast((if (id != null) "Saved " else "Added ") + name)
}

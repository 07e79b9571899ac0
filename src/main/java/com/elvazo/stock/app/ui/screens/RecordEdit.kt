/*
 * Builds the add and edit form for products, drivers and escorts, manufacturers, categories,
 * vehicles, staff, warehouses and shops, and turns it into queued upserts or deletes.
 * startRecordEdit copies a record, or defaults, into draft keys named "f_<field>" and marks the
 * state clean. recordEditScreen reads those keys again on every build to render inputs and work
 * out validity, and saveRecord reads them once more to build both the API payload and a model copy
 * for st.enqueue. Kind strings pick the branch everywhere, and a kind with no branch of its own is
 * handled as a location. Deleting first checks usage and offers deactivation instead when history
 * exists, while a new staff account skips the queue and is created online.
 */
package com.elvazo.stock.app.ui.screens

import androidx.compose.ui.text.input.KeyboardType
import com.elvazo.stock.api.AppRelease
import com.elvazo.stock.api.CategoryUpsert
import com.elvazo.stock.api.LocationUpsert
import com.elvazo.stock.api.ManufacturerUpsert
import com.elvazo.stock.api.OpKind
import com.elvazo.stock.api.PersonUpsert
import com.elvazo.stock.api.ProductUpsert
import com.elvazo.stock.api.RecordDelete
import com.elvazo.stock.api.StaffUpsert
import com.elvazo.stock.api.VehicleUpsert
import com.elvazo.stock.api.apiJson
import com.elvazo.stock.app.core.Effects
import com.elvazo.stock.app.ui.B
import com.elvazo.stock.app.ui.Body
import com.elvazo.stock.app.ui.C
import com.elvazo.stock.app.ui.DialogAction
import com.elvazo.stock.app.ui.DialogModel
import com.elvazo.stock.app.ui.Foot
import com.elvazo.stock.app.ui.FootBtn
import com.elvazo.stock.app.ui.MenuItem
import com.elvazo.stock.app.ui.Pill
import com.elvazo.stock.app.ui.Screen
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

internal fun S.startRecordEdit(kind: String, id: String?) {
    // Load current values into the draft; unknown kinds are treated as locations
    val fields: Map<String, Any?> = when (kind) {
        "person" -> data.people.find { it.id == id }?.let {
            // Each key here becomes draft key "f_<key>", and enums are stored by their entry name
            // so the Seg and Select rows can compare the draft with each entry's name.
            mapOf("name" to it.name, "phone" to it.phone, "type" to it.type.name, "active" to it.active)
        } ?: mapOf("name" to "", "phone" to "", "type" to "DRIVER", "active" to true)
        "mf" -> data.manufacturers.find { it.id == id }?.let {
            mapOf("name" to it.name, "phone" to it.phone, "address" to it.address, "active" to it.active)
        } ?: mapOf("name" to "", "phone" to "", "address" to "", "active" to true)
        "product" -> data.products.find { it.id == id }?.let { p ->
            mapOf("name" to p.name, "code" to p.code, "cat" to p.categoryId, "unit" to p.unit.name,
                  // Price is stored in kobo; the form edits naira, with any kobo after the point.
                  "price" to (p.price?.let { Fmt.nairaField(it) } ?: ""),
                  "active" to p.active)
        } ?: mapOf("name" to "", "code" to "", "cat" to (data.categories.firstOrNull()?.id ?: ""),
                   "unit" to "CARTON", "price" to "", "active" to true)
        "category" -> data.categories.find { it.id == id }?.let {
            mapOf("name" to it.name, "active" to it.active)
        } ?: mapOf("name" to "", "active" to true)
        "staff" -> data.staff.find { it.id == id }?.let {
            // "locs" holds a list of location ids, which recordEditScreen and saveRecord read back
            // from ui.d as List<String>.
            mapOf("name" to it.name, "email" to it.email, "phone" to it.phone,
                  "role" to it.role.name, "locs" to it.locations, "active" to it.active)
        } ?: mapOf("name" to "", "email" to "", "phone" to "", "role" to "WAREHOUSE_KEEPER",
                   "locs" to emptyList<String>(), "active" to true)
        "vehicle" -> data.vehicles.find { it.id == id }?.let {
            mapOf("name" to it.name, "plate" to it.plate, "active" to it.active)
        } ?: mapOf("name" to "", "plate" to "", "active" to true)
        else -> data.locations.find { it.id == id }?.let {
            // A shop with no supplier stores an empty string. A new location defaults its supplier
            // to the first entry of data.warehouses(), or to an empty string when there are none.
            mapOf("name" to it.name, "address" to it.address, "supplier" to (it.supplierId ?: ""), "active" to it.active)
        } ?: mapOf("name" to "", "address" to "", "supplier" to (data.warehouses().firstOrNull() ?: ""), "active" to true)
    }
    // Every key gets the "f_" prefix and all pairs go to one setD call, so a person becomes
    // f_name, f_phone, f_type and f_active. showErr is reset so that errors gated on it stay
    // hidden on a freshly opened form.
    st.setD(*fields.mapKeys { "f_${it.key}" }.toList().toTypedArray(), "showErr" to false)
    st.markClean()   // loading a record into the form is not a change
}

/**
 * These are shorthands for draft fields under the "f_" prefix: fs reads a string through ds and fb
 * reads a boolean through db.
 */
private fun S.fs(k: String): String  = ds("f_$k")
private fun S.fb(k: String): Boolean = db("f_$k")

/**
 * Decides in confirmDeleteRecord whether a full delete is offered: true when any document refers
 * to the record or, for products and locations, any stock balance for it is non-zero. A person
 * counts when named as driver by id or listed in escorts by name, and an unknown person id gives
 * false. A staff member counts when it is the signed-in user or created any document.
 */
private fun S.used(kind: String, id: String): Boolean = when (kind) {
    "person"   -> { val p = data.people.find { it.id == id } ?: return false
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

/**
 * Rebuilt from the draft on every call: it takes kind and id from the top screen's args,
 * validates, stacks the input blocks and builds a footer whose button is disabled and error text
 * set while the form is invalid.
 */
fun S.recordEditScreen(): Screen {
    val kind = top.arg("kind") ?: "product"
    // An empty id arg also means add mode, so both a missing and an empty id lead to isNew.
    val id = top.arg("id")?.takeIf { it.isNotEmpty() } // null == add mode
    val isNew = id == null
    val name = fs("name").trim()
    val email = fs("email").trim()
    // Another record of the same kind already uses this name; warehouses and shops are checked among locations.
    val dupName = when (kind) {
        "product" -> data.products.any { it.id != id && it.name.equals(name, true) }
        "person" -> data.people.any { it.id != id && it.name.equals(name, true) }
        "mf" -> data.manufacturers.any { it.id != id && it.name.equals(name, true) }
        "category" -> data.categories.any { it.id != id && it.name.equals(name, true) }
        "vehicle" -> data.vehicles.any { it.id != id && it.name.equals(name, true) }
        "staff" -> data.staff.any { it.id != id && it.email.equals(email, true) } // staff key on email
        else -> data.locations.any { it.id != id && it.name.equals(name, true) }
    }
    // An empty or unknown role name falls back to WAREHOUSE_KEEPER, the same default
    // startRecordEdit gives a new staff member.
    val role = Role.entries.firstOrNull { it.name == fs("role") } ?: Role.WAREHOUSE_KEEPER
    // Assigned location ids; empty when none is set.
    val selectedLocs = ui.d["f_locs"] as? List<String> ?: emptyList()
    // Admins need no location; every other staff role must have at least one before saving.
    val noLoc = kind == "staff" && role != Role.ADMIN && selectedLocs.isEmpty()
    val badEmail = kind == "staff" && !Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)
    // Price is optional: a blank field passes, but any non-blank text must parse, so "abc" sets
    // badPrice.
    val badPrice = kind == "product" && !fs("price").isBlank() &&
        Fmt.parseNaira(fs("price")) == null
    // For non-staff kinds badEmail and noLoc are always false, so only name, duplicate and price
    // decide. For staff, dupName means a duplicate email.
    val valid = name.isNotEmpty() && !dupName && !noLoc && !badEmail && !badPrice
    // "wh" is the only kind labelled Warehouse; "shop" and any unmatched kind show "Shop".
    val label = when (kind) {
        "product" -> "Product"; "person" -> "Driver or escort"; "wh" -> "Warehouse"
        "mf" -> "Manufacturer"; "vehicle" -> "Vehicle"
        "category" -> "Category"; "staff" -> "Staff member"; else -> "Shop"
    }
    val blocks = mutableListOf<B>()

    // Text input bound to the form field "f_<key>".
    fun inp(
        label: String, key: String, keyboard: KeyboardType = KeyboardType.Text,
        error: Boolean = false,
    ): B.Input = B.Input(
        label, fs(key), "Enter ${label.lowercase()}",
        { st.setD("f_$key" to it) }, keyboard, error,
    )

    // The name error appears only after showErr is set. For staff it ignores dupName, since staff
    // duplicates are keyed on email and flagged on the email field instead.
    blocks += inp(if (kind == "staff" || kind == "person") "Full name" else "$label name".replace("Driver or escort name", "Full name"), "name", error = showErr && (name.isEmpty() || (kind != "staff" && dupName)))
    when (kind) {
        "product" -> {
            blocks += inp("Product code", "code")
            // Shows the chosen category's name, or empty when f_cat matches none. The sheet lists
            // only active categories, and a pick stores the id and closes the sheet. The second
            // callback opens addCategorySheet.
            blocks += B.Select("Category", data.categories.firstOrNull { it.id == fs("cat") }?.name.orEmpty(), "Select", false, {
                st.sheet(SheetSpec.Opts("Category", "", data.categories.filter { it.active }.map { SheetSpec.Opt(it.id, it.name) }, fs("cat")) { st.setD("f_cat" to it); st.sheet(null) })
            }, { addCategorySheet(this) })
            // A unit shows as selected when f_unit equals its entry name, and tapping stores that
            // name.
            blocks += B.Seg(StockUnit.entries.map { u -> B.SegItem(u.label, fs("unit") == u.name) { st.setD("f_unit" to u.name) } }, "Counting unit")
            // Unlike most fields, the price error is not gated on showErr, so unparsable text is
            // flagged as soon as it is typed.
            blocks += B.Input("Price per unit (₦)", fs("price"), "e.g. 1900", { st.setD("f_price" to it) }, KeyboardType.Number, badPrice, "Optional")
        }
        "person" -> {
            blocks += inp("Phone number", "phone", KeyboardType.Phone)
            blocks += B.Seg(PersonType.entries.map { t -> B.SegItem(t.label, fs("type") == t.name) { st.setD("f_type" to t.name) } }, "Type")
        }
        "mf" -> {
            blocks += inp("Phone number", "phone", KeyboardType.Phone)
            blocks += inp("Address", "address")
        }
        "wh" -> blocks += inp("Address", "address")
        "shop" -> {
            blocks += inp("Address", "address")
            blocks += B.Select("Supplied by", L(fs("supplier")), "Select", false, { pickSupplier(this) })
        }
        "vehicle" -> blocks += inp("Plate number", "plate")
        "staff" -> {
            // The email error shows after showErr is set, either for a bad format or for an email
            // already used by another staff member.
            blocks += B.Input("Email", fs("email"), "name@company.example", { st.setD("f_email" to it) }, KeyboardType.Email, showErr && (badEmail || dupName))
            blocks += inp("Phone number", "phone", KeyboardType.Phone)
            // Picking a role through pickRole also clears f_locs.
            blocks += B.Select("Role", role.label, "Select", false, { pickRole(this, role) })
            if (role == Role.ADMIN) {
                blocks += B.Note("Admins see every location. No assignment needed.")
            } else {
                // Shop keepers and cashiers choose from shops; every other non-admin role chooses
                // from warehouses.
                val keeperOfShop = role == Role.SHOP_KEEPER || role == Role.CASHIER
                val options = if (keeperOfShop) data.shops() else data.warehouses()
                val assignTitle = if (keeperOfShop) "Assigned shop" else "Assigned warehouses"
                val hint = when (role) {
                    Role.CASHIER -> "The cashier records this shop's daily money and credit sales."
                    Role.SHOP_KEEPER -> "The keeper only sees this shop."
                    else -> "The keeper only sees these warehouses. With more than one, they can switch between them."
                }
                // Tapping a selected chip removes it. Otherwise a shop role replaces the choice
                // and a warehouse role adds to it, so a keeper on [s1] tapping s2 gets [s2], while
                // a warehouse keeper on [w1] tapping w2 gets [w1, w2].
                blocks += B.MChips(assignTitle, hint, options.map { l ->
                    B.MChip(L(l), l in selectedLocs) {
                        // A shop keeper or cashier has a single shop; warehouse keepers may have several.
                        st.setD("f_locs" to if (l in selectedLocs) selectedLocs - l else if (keeperOfShop) listOf(l) else selectedLocs + l)
                    }
                })
            }
        }
    }
    // Inactive records are kept but hidden from pickers; the toggle only flips the draft until
    // saved.
    blocks += B.Toggle("Active", if (fb("active")) "Can be selected for new movements" else "Hidden from pickers. History is kept.", fb("active"), { toggleActive(this) })
    // Offered only for existing staff, so id is non-null here because isNew is false.
    if (!isNew && kind == "staff") blocks += B.Btn("Reset Password", "secondary", "key", { resetPassword(this, kind, id!!) })
    if (!isNew) blocks += B.Btn("Delete $label", "danger") { confirmDeleteRecord(this, kind, id, name) }
    // The save button runs only through ifOk(valid) and is disabled when invalid. The error text
    // shows the first failing check in the order name, email, duplicate, location, price.
    return Screen(
        (if (isNew) "Add " else "Edit ") + label,
        if (isNew) "" else name,
        foot = Foot(
            FootBtn(if (isNew) "Add $label" else "Save Changes", ifOk(valid) { saveRecordFromEdit(this, kind, id) }, !valid),
            err = if (valid) "" else when {
                name.isEmpty() -> "Enter a name."
                badEmail -> "Enter a valid email."
                dupName -> if (kind == "staff") "Another staff member uses this email." else "An entry with this name already exists."
                noLoc -> "Assign at least one location."
                badPrice -> "Enter the price as a number."
                else -> ""
            },
        ),
        body = Body.Blocks(blocks),
    )
}

/**
 * Quick-adds a category from the product form. validate returns an error message, or null to
 * accept the input. onDone queues a CATEGORY_UPSERT together with a Category model, selects the
 * new id in f_cat, closes the sheet and shows a toast.
 */
private fun addCategorySheet(s: S) {
    s.st.sheet(SheetSpec.Text("New category",
            "Added to the category list for all products", "Category name", "",
            "e.g. Noodles", KeyboardType.Text, "Add Category",
            /* validate */ { v ->
                when {
                    v.isBlank() -> "Enter a name."
                    // Duplicates are matched after trimming and ignoring case, so " noodles" is
                    // rejected when "Noodles" exists. A null result means the input is valid.
                    s.data.categories.any { c -> c.name.equals(v.trim(), ignoreCase = true) } ->
                        "This category already exists."
                    else -> null
                }
            },
            /* onDone */ { v ->
                val id = newRecordId("c")
                // Trimmed so the stored name matches the trimmed form used in the duplicate check
                // above.
                val nm = v.trim()
                val rec = CategoryUpsert(id, nm)
                s.st.enqueue(OpKind.CATEGORY_UPSERT,
                        apiJson.encodeToJsonElement(CategoryUpsert.serializer(), rec),
                        Effects(categories = listOf(Category(id, nm))),
                        "Category " + nm, id)
                // Selecting the new id right away lets the product form show the category before
                // any sync.
                s.st.setD("f_cat" to id)
                s.st.sheet(null)
                s.st.toast("Added category " + nm)
            }))
}

private fun setPriceField(s: S, it: String) {
    s.st.setD("f_price" to it)
}

private fun setEmailField(s: S, it: String) {
    s.st.setD("f_email" to it)
}

/**
 * f_locs is cleared on every role pick because shop roles allow one shop and the others pick from
 * warehouses, so a previous selection may not fit the new role.
 */
private fun pickRole(s: S, role: Role) {
    s.st.sheet(SheetSpec.Opts("Role", "",
            Role.entries.map { x -> SheetSpec.Opt(x.name, x.label) },
            role.name) { v ->
        s.st.setD("f_role" to v, "f_locs" to emptyList<String>())
        s.st.sheet(null)
    })
}

/**
 * Offers each entry of data.warehouses() as an option value; the pick is stored as is in
 * f_supplier.
 */
private fun pickSupplier(s: S) {
    s.st.sheet(SheetSpec.Opts("Supplied by", "",
            s.data.warehouses().map { w -> SheetSpec.Opt(w, s.L(w)) },
            s.fs("supplier")) { v ->
        s.st.setD("f_supplier" to v)
        s.st.sheet(null)
    })
}

/**
 * Only flips the draft; nothing is saved until saveRecord runs.
 */
private fun toggleActive(s: S) {
    s.st.setD("f_active" to !s.fb("active"))
}

/**
 * Runs through st.online with a busy label, passing the record id and the name currently in the
 * form.
 */
private fun resetPassword(s: S, kind: String, id: String) {
    s.st.online("Resetting…") { s.resetPasswordAndShow(id, s.fs("name")) }
}

/**
 * Requires a non-null id, which the caller guarantees by showing Delete only in edit mode. A used
 * record gets a warning offering to make it inactive, while an unused one gets a plain delete
 * confirmation.
 */
private fun confirmDeleteRecord(s: S, kind: String, id: String?, name: String) {
    if (s.used(kind, id!!)) {
        s.st.dialog(DialogModel("alert", Tone.warn, name + " can\u2019t be deleted",
                "It has stock or movement history, so deleting it would break the audit trail. Make it inactive instead: it disappears from pickers but stays in every record.",
                listOf(
                        DialogAction("Make Inactive", "p") {
                            // The draft must change first, because saveRecord reads f_active from
                            // the draft rather than from a parameter.
                            s.st.setD("f_active" to false)
                            // saveRecord queues the upsert, pops the edit screen and shows a
                            // toast, all before the dialog is closed below.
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

/**
 * Maps form kinds to record kinds for RecordDelete: "mf" becomes manufacturer, and "wh" and "shop"
 * become location, while the rest pass through. It then closes the dialog, leaves the form and
 * shows a toast.
 */
private fun deleteRecord(s: S, kind: String, id: String, name: String) {
    val k = when (kind) {
        "mf" -> "manufacturer"
        "wh", "shop" -> "location"
        else -> kind
    }
    s.st.enqueue(OpKind.RECORD_DELETE, apiJson.encodeToJsonElement(RecordDelete.serializer(),
                    RecordDelete(k, id)),
            Effects(),
            "Delete " + name)
    s.st.dialog(null)
    s.st.pop()
    s.st.toast("Deleted")
}

private fun saveRecordFromEdit(s: S, kind: String, id: String?) {
    s.saveRecord(kind, id)
}

/**
 * When newerApp is set, the item shows the newer version name with a "New" pill. Both variants
 * open the download page on tap.
 */
internal fun S.appVersionItem(): MenuItem {
    val app: AppRelease? = newerApp
    if (app != null)
        return MenuItem("receive", "Update the app",
                "Version " + app.versionName + " is out · this is 1.16",
                C.infoBg, C.info, Pill("New", Tone.info)) { st.openDownloadPage() }
    return MenuItem("info", "App version", "1.16 · up to date",
            onTap = { st.openDownloadPage() })
}

/**
 * A fresh id like `d-ab12cd34`: the prefix, a dash and the first 8 characters
 * of a random UUID.
 */
private fun newRecordId(prefix: String): String {
    val uuid = UUID.randomUUID().toString()
    return prefix + "-" + uuid.take(8)
}

/**
 * Builds the record of [kind] from the form fields and queues its upsert; a new staff
 * member is instead created online. Kinds without their own branch are saved as locations.
 */
private fun S.saveRecord(kind: String, id: String?) {
    val name = fs("name").trim()
    val active = fb("active")
    // An existing id is kept, and only a new record gets a fresh one, whose prefix depends on the
    // kind. For example, a new escort gets "e-" plus 8 UUID characters, and a new staff member
    // ignores newId because the staff branch uses id.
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
            // An empty unit falls back to CARTON. valueOf throws on a name that is not a StockUnit
            // entry, but the form only ever stores entry names.
            val unit = StockUnit.valueOf(if (fs("unit").isEmpty()) "CARTON" else fs("unit"))
            val priceStr = fs("price")
            // A blank field saves as null, meaning no price, rather than zero.
            val price = if (priceStr.isBlank()) null else Fmt.parseNaira(priceStr)
            val catId = fs("cat")
            // The category name is copied into the Product model, or left empty when f_cat matches
            // no category.
            val cat = data.categories.firstOrNull { c -> c.id == catId }
            // Each branch queues the op kind, the JSON payload, a model copy of the same record in
            // Effects, a description and the record id.
            st.enqueue(OpKind.PRODUCT_UPSERT, apiJson.encodeToJsonElement(ProductUpsert.serializer(),
                            ProductUpsert(newId, fs("code").trim(),
                                    name, catId, unit, price, active)),
                    Effects(products = listOf(Product(newId, fs("code").trim(),
                            name, catId, cat?.name ?: "", unit, price, active))),
                    "Product " + name, newId)
        }
        "mf" -> {
            st.enqueue(OpKind.MANUFACTURER_UPSERT, apiJson.encodeToJsonElement(ManufacturerUpsert.serializer(),
                            ManufacturerUpsert(newId, name, fs("phone").trim(),
                                    fs("address").trim(), active)),
                    Effects(manufacturers = listOf(Manufacturer(newId, name, fs("phone").trim(),
                            fs("address").trim(), active))),
                    "Manufacturer " + name, newId)
        }
        "category" -> {
            st.enqueue(OpKind.CATEGORY_UPSERT, apiJson.encodeToJsonElement(CategoryUpsert.serializer(),
                            CategoryUpsert(newId, name, active)),
                    Effects(categories = listOf(Category(newId, name, active))),
                    "Category " + name, newId)
        }
        "vehicle" -> {
            st.enqueue(OpKind.VEHICLE_UPSERT, apiJson.encodeToJsonElement(VehicleUpsert.serializer(),
                            VehicleUpsert(newId, name, fs("plate").trim(), active)),
                    Effects(vehicles = listOf(Vehicle(newId, name, fs("plate").trim().uppercase(), active))),
                    "Vehicle " + name, newId)
        }
        "person" -> {
            // An empty type falls back to DRIVER, matching the default in startRecordEdit.
            val pt = PersonType.valueOf(if (fs("type").isEmpty()) "DRIVER" else fs("type"))
            st.enqueue(OpKind.PERSON_UPSERT, apiJson.encodeToJsonElement(PersonUpsert.serializer(),
                            PersonUpsert(newId, name, fs("phone").trim(), pt, active)),
                    Effects(people = listOf(Person(newId, name, fs("phone").trim(), pt, active))),
                    pt.label + " " + name, newId)
        }
        "staff" -> {
            val role = Role.valueOf(if (fs("role").isEmpty()) "WAREHOUSE_KEEPER" else fs("role"))
            @Suppress("UNCHECKED_CAST")
            var locs = (ui.d["f_locs"] as? List<String>) ?: emptyList()
            // Admins are always stored with no locations, whatever the draft still holds.
            if (role == Role.ADMIN) locs = emptyList()
            // id stays null for a new staff member, and the email is lowercased.
            val upsert = StaffUpsert(id, name,
                    fs("email").trim().lowercase(), fs("phone").trim(), role, locs, active)
            // A new account returns early, so the pop and toast at the end are skipped;
            // createStaffAction pops the screen itself.
            if (id == null) {
                // A new account is created online.
                st.online("Creating account…") { createStaffAction(upsert, name) }
                return
            }
            st.enqueue(OpKind.STAFF_UPSERT, apiJson.encodeToJsonElement(StaffUpsert.serializer(), upsert),
                    Effects(staff = listOf(Staff(id, name, upsert.email, upsert.phone, role, locs, active))),
                    "Staff " + name, id)
        }
        else -> {
            // Every kind other than "wh" is saved as a SHOP.
            val lk = if (kind == "wh") LocationKind.WAREHOUSE else LocationKind.SHOP
            // Only shops keep a supplier, and an empty selection becomes null.
            val supplier = if (lk == LocationKind.SHOP && fs("supplier").isNotEmpty())
                fs("supplier") else null
            // An existing location keeps its code; a new one uses its id as the code.
            val code = data.locationById[newId]?.code ?: newId
            st.enqueue(OpKind.LOCATION_UPSERT, apiJson.encodeToJsonElement(LocationUpsert.serializer(),
                            LocationUpsert(newId, name, lk, fs("address").trim(),
                                    supplier, active)),
                    Effects(locations = listOf(Location(newId, code, name, lk, fs("address").trim(),
                            supplier, active))),
                    (if (lk == LocationKind.WAREHOUSE) "Warehouse " else "Shop ") + name, newId)
        }
    }

    // Leaves the form, then shows "Saved" for an edit and "Added" for a new record.
    st.pop()
    st.toast((if (id != null) "Saved " else "Added ") + name)
}

/**
 * Creates the staff member's account on the server and shows the temporary
 * password it returns in a dialog.
 */
internal suspend fun S.createStaffAction(u: StaffUpsert, name: String) {
    // The returned result carries the temporary password shown at the end.
    val created = st.c.api.createStaff(u)
    // Brings the new account into the staff list.
    st.c.sync.syncNow()
    // Leaves the form first, since pop also closes any dialog.
    st.pop()
    // The dialog is opened after pop, so the pop does not close it.
    showTemporaryPassword("Account created", name, created.temporaryPassword)
}

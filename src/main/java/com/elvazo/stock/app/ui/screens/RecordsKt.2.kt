package com.elvazo.stock.app.ui.screens

import androidx.compose.ui.text.input.KeyboardType
import com.elvazo.stock.app.ui.B
import com.elvazo.stock.app.ui.Body
import com.elvazo.stock.app.ui.Foot
import com.elvazo.stock.app.ui.FootBtn
import com.elvazo.stock.app.ui.Screen
import com.elvazo.stock.app.ui.SheetSpec
import com.elvazo.stock.format.Fmt
import com.elvazo.stock.model.PersonType
import com.elvazo.stock.model.Role
import com.elvazo.stock.model.StockUnit

/**
 * Builds the add or edit form for one record kind. A missing kind falls back to "product".
 */
fun S.recordEditScreen(): Screen {
    val kind = top.arg("kind") ?: "product"
    // An empty id counts as no id, so it also opens the form in add mode.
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
    // A missing or unknown role name falls back to WAREHOUSE_KEEPER, so a new staff form starts
    // with warehouse assignment.
    val role = Role.entries.firstOrNull { it.name == fs("role") } ?: Role.WAREHOUSE_KEEPER
    // Assigned location ids; empty when none is set.
    val selectedLocs = ui.d["f_locs"] as? List<String> ?: emptyList()
    // Only non-admin staff need a location. Admins see every location.
    val noLoc = kind == "staff" && role != Role.ADMIN && selectedLocs.isEmpty()
    val badEmail = kind == "staff" && !Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)
    // The price is optional. Only a non-blank value that Fmt.parseNaira cannot read blocks saving.
    val badPrice = kind == "product" && !fs("price").isBlank() &&
        Fmt.parseNaira(fs("price")) == null
    // A name is required for every kind, including staff, whose duplicate check uses email
    // instead.
    val valid = name.isNotEmpty() && !dupName && !noLoc && !badEmail && !badPrice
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

    // Errors appear only once showErr is set. For staff, a duplicate marks the email field, not
    // the name.
    blocks += inp(if (kind == "staff" || kind == "person") "Full name" else "$label name".replace("Driver or escort name", "Full name"), "name", error = showErr && (name.isEmpty() || (kind != "staff" && dupName)))
    when (kind) {
        "product" -> {
            blocks += inp("Product code", "code")
            // Looks up all categories, so an inactive one already chosen still shows its name.
            blocks += B.Select("Category", data.categories.firstOrNull { it.id == fs("cat") }?.name.orEmpty(), "Select", false, {
                // Only active categories are offered. Picking one stores it and closes the sheet.
                st.sheet(SheetSpec.Opts("Category", "", data.categories.filter { it.active }.map { SheetSpec.Opt(it.id, it.name) }, fs("cat")) { st.setD("f_cat" to it); st.sheet(null) })
            }, { })
            blocks += B.Seg(StockUnit.entries.map { u -> B.SegItem(u.label, fs("unit") == u.name) { st.setD("f_unit" to u.name) } }, "Counting unit")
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
            blocks += B.Select("Supplied by", L(fs("supplier")), "Select", false, { })
        }
        "vehicle" -> blocks += inp("Plate number", "plate")
        "staff" -> {
            blocks += B.Input("Email", fs("email"), "name@company.example", { st.setD("f_email" to it) }, KeyboardType.Email, showErr && (badEmail || dupName))
            blocks += inp("Phone number", "phone", KeyboardType.Phone)
            blocks += B.Select("Role", role.label, "Select", false, { })
            if (role == Role.ADMIN) {
                blocks += B.Note("Admins see every location. No assignment needed.")
            } else {
                // Cashiers and shop keepers are both assigned to a shop, not to warehouses.
                val keeperOfShop = role == Role.SHOP_KEEPER || role == Role.CASHIER
                val options = if (keeperOfShop) data.shops() else data.warehouses()
                val assignTitle = if (keeperOfShop) "Assigned shop" else "Assigned warehouses"
                val hint = when (role) {
                    Role.CASHIER -> "The cashier records this shop's daily money and credit sales."
                    Role.SHOP_KEEPER -> "The keeper only sees this shop."
                    else -> "The keeper only sees these warehouses. With more than one, they can switch between them."
                }
                blocks += B.MChips(assignTitle, hint, options.map { l ->
                    B.MChip(L(l), l in selectedLocs) {
                        // A shop keeper or cashier has a single shop; warehouse keepers may have several.
                        st.setD("f_locs" to if (l in selectedLocs) selectedLocs - l else if (keeperOfShop) listOf(l) else selectedLocs + l)
                    }
                })
            }
        }
    }
    blocks += B.Toggle("Active", if (fb("active")) "Can be selected for new movements" else "Hidden from pickers. History is kept.", fb("active"), { st.setD("f_active" to !fb("active")) })
    // Reset and delete exist only for saved records.
    if (!isNew && kind == "staff") blocks += B.Btn("Reset Password", "secondary", "key", { })
    if (!isNew) blocks += B.Btn("Delete $label", "danger") { }
    return Screen(
        (if (isNew) "Add " else "Edit ") + label,
        if (isNew) "" else name,
        foot = Foot(
            FootBtn(if (isNew) "Add $label" else "Save Changes", ifOk(this, valid) { }, !valid),
            err = if (valid) "" else when {
                // Only the first failing check in this order is shown, so a missing name hides
                // every other error.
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

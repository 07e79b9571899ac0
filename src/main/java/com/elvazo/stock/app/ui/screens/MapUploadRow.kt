package com.elvazo.stock.app.ui.screens

import com.elvazo.stock.model.SalesUpload

/**
 * Matches an upload row the importer could not match to a product, stores the
 * updated upload and tells the user the name is remembered.
 */
internal suspend fun mapUploadRow(s: S, u: SalesUpload, row: Int, pid: String) {
    // If this call throws, nothing is stored and no toast is shown.
    val ok = s.st.c.api.mapUploadRow(u.id, row, pid)
    s.st.setV("upload:${u.id}" to ok)
    s.st.toast("Row $row matched to ${s.P(pid).name}. The name is remembered for next time.")
}

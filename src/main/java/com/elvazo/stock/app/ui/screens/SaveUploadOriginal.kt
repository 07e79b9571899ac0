package com.elvazo.stock.app.ui.screens

import com.elvazo.stock.model.SalesUpload

/** Saves the upload's original bytes under a matching name and type. */
internal suspend fun saveUploadOriginal(s: S, u: SalesUpload) {
    val bytes = s.st.c.api.uploadOriginal(u.id)
    // An upload without a saved file is stored as CSV; otherwise the
    // upload's own filename is kept as is.
    if (u.fileId == null) {
        // Without a dot the whole name is kept, so "report" becomes "report.csv" and "sales.xlsx"
        // becomes "sales.csv".
        val name = u.fileName.substringBeforeLast('.') + ".csv"
        s.st.saveFile(name, "text/csv", bytes)
    } else {
        s.st.saveFile(u.fileName, "application/octet-stream", bytes)
    }
}

package com.elvazo.stock.sales

import com.elvazo.stock.model.SkippedRow
import com.elvazo.stock.model.UploadLine
import java.time.LocalDate

/** What [SalesFileParser.parse] read from a sales file; [failure] is set when nothing could be read. */
data class SalesParseResult(
    val lines: List<UploadLine> = emptyList(),
    val skipped: List<SkippedRow> = emptyList(),
    val readableRows: Int = 0,
    val periodStart: LocalDate? = null,
    val periodEnd: LocalDate? = null,
    val grossCents: Long? = null,
    val failure: SalesFileFailure? = null,
)

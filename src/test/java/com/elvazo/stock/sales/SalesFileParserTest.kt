/*
 * Checks SalesFileParser on CSV read by Csv.parse: rows are matched to products by code, or by
 * alias when the code is empty, unmatched rows are skipped with their row number, the period is
 * read from the title line, and a file without a quantity column fails before any lines are made.
 */
package com.elvazo.stock.sales

import com.elvazo.stock.model.Product
import com.elvazo.stock.model.ProductAlias
import com.elvazo.stock.model.SkippedRow
import com.elvazo.stock.model.StockUnit
import com.elvazo.stock.model.UploadLine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate

class SalesFileParserTest {
    private val products = listOf(
        Product("p1", "EL-001", "7 To 7*24", "c1", "Drinks", StockUnit.CARTON),
        Product("p2", "EL-002", "Choco", "c1", "Drinks", StockUnit.PACKET),
    )
    private val aliases = listOf(ProductAlias("Chocolate bar", "p2"))

    @Test fun goodFileWithAnUnknownProduct() {
        val text = "Sales by item (1 Jun 2026 - 7 Jun 2026)\r\n" +
            "Product Code,Product Name,Quantity Sold,Gross Sales\r\n" +
            "EL-001,7 To 7 * 24,12,\"30,000.00\"\r\n" +
            ",Chocolate Bar,3,1500\r\n" +
            "EL-009,Mystery,1,10\r\n" +
            "Total,,,\r\n"
        val r = SalesFileParser.parse(Csv.parse(text), products, aliases)
        assertNull(r.failure)
        // Gross sales become cents: "30,000.00" is 3 000 000 and 1500 is 150 000; each line keeps
        // its row number, counting the title as row 1.
        assertEquals(listOf(UploadLine("p1", 12, 3_000_000, listOf(3)), UploadLine("p2", 3, 150_000, listOf(4))), r.lines)
        assertEquals(listOf(SkippedRow(5, "Mystery", "Not in the product list")), r.skipped)
        assertEquals(3, r.readableRows)
        assertEquals(LocalDate.of(2026, 6, 1), r.periodStart)
        assertEquals(LocalDate.of(2026, 6, 7), r.periodEnd)
        // Matched lines only: 3 000 000 + 150 000, without Mystery's 10.
        assertEquals(3_150_000L, r.grossCents)
    }

    @Test fun fileWithoutAQuantityColumn() {
        val r = SalesFileParser.parse(Csv.parse("Product,Price\nChoco,250"), products, aliases)
        assertEquals(SalesFileFailure.NO_QUANTITY, r.failure)
        assertTrue(r.lines.isEmpty())
    }
}

/*
 * Tests the billing screens' decision rules with literal inputs. It covers which presentation a
 * load result maps to and how the header editor classifies its lookup. It also checks which
 * invoice PDF addresses normalize to a full https URL, where null means refused.
 */
package com.syrania.youxiaojiang.shop.ui.screens.billing

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules the billing screens decide by: which state shows, and which invoice files open. */
class BillingRulesTest {
    @Test
    fun loadStatesInBranchOrder() {
        // Loading wins over everything else, even with an error message and three rows.
        assertEquals(BillingLoadPresentation.Loading, billingLoadPresentation(true, "timeout", 3))
        assertEquals(BillingLoadPresentation.Error, billingLoadPresentation(false, "timeout", 0))
        assertEquals(BillingLoadPresentation.Empty, billingLoadPresentation(false, null, 0))
        // An error with rows on hand keeps them shown as StaleContent, while the same error with
        // zero rows is Error.
        assertEquals(BillingLoadPresentation.StaleContent, billingLoadPresentation(false, "timeout", 3))
        assertEquals(BillingLoadPresentation.Content, billingLoadPresentation(false, null, 3))
    }

    @Test
    fun headerEditorTellsDeletedFromFailed() {
        // A 404 status yields NotFound even though found is true, while a 500 failure is Error.
        assertEquals(HeaderEditorState.NotFound, classifyHeaderEditorState(found = true, requestFailed = true, httpStatus = 404))
        assertEquals(HeaderEditorState.Error, classifyHeaderEditorState(found = false, requestFailed = true, httpStatus = 500))
        assertEquals(HeaderEditorState.NotFound, classifyHeaderEditorState(found = false, requestFailed = false))
        assertEquals(HeaderEditorState.Ready, classifyHeaderEditorState(found = true, requestFailed = false))
    }

    @Test
    fun invoiceFilesOnlyFromAllowedHosts() {
        // Surrounding spaces are trimmed, and a relative path under /uploads/invoices/ gets the
        // https api host prepended.
        assertEquals("https://api.vendor-a.example/uploads/invoices/2025/a-1.pdf",
            normalizedInvoicePdfUrl(" /uploads/invoices/2025/a-1.pdf "))
        assertEquals("https://files.vendor-b.example/inv/1.pdf", normalizedInvoicePdfUrl("https://files.vendor-b.example/inv/1.pdf"))
        // Each refusal breaks one condition: plain http, an unlisted host, an explicit port, a
        // query, user info, a non-pdf file, a dot segment, or a relative path outside
        // /uploads/invoices/.
        for (refused in listOf(
            "http://files.vendor-a.example/1.pdf", "https://evil.example/1.pdf", "https://files.vendor-a.example:443/1.pdf",
            "https://files.vendor-a.example/1.pdf?x=1", "https://u@files.vendor-a.example/1.pdf",
            "https://files.vendor-a.example/1.html", "/uploads/invoices/../secret.pdf", "/uploads/other/1.pdf",
        )) assertNull(refused, normalizedInvoicePdfUrl(refused))
    }
}

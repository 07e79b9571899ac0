/*
 * Holds the fixed operation kind strings as compile-time constants. Each value is a lowercase
 * subject and an action joined by a dot.
 */
package com.elvazo.stock.api

/**
 * Operation kind names.
 */
object OpKind {
    /**
     * Because these are const val, their strings are inlined into the code that reads them, so
     * changing a value means recompiling every user.
     */
    const val REQUEST_CREATE = "request.create"
    const val REQUEST_EDIT = "request.edit"
    const val REQUEST_DELETE = "request.delete"
    const val RETURN_CREATE = "return.create"
    /**
     * These two constant names leave out the create suffix that their string values carry.
     */
    const val CUSTOMER_RETURN = "customer_return.create"
    const val CUSTOMER_SALE = "customer_sale.create"
    const val COUNT_SUBMIT = "count.submit"
    const val TRANSFER_DISPATCH = "transfer.dispatch"
    const val DELIVERY_RECEIVE = "delivery.receive"
    const val RECEIPT_CREATE = "receipt.create"
    const val RECEIPT_EDIT = "receipt.edit"
    const val ISSUE_REPORT = "issue.report"
    const val ISSUE_PENDING = "issue.pending"
    const val ISSUE_RESOLVE = "issue.resolve"
    const val ISSUE_REOPEN = "issue.reopen"
    const val CREDIT_PAYMENT = "credit.payment"
    const val PRODUCT_UPSERT = "product.upsert"
    const val CATEGORY_UPSERT = "category.upsert"
    const val MANUFACTURER_UPSERT = "manufacturer.upsert"
    const val LOCATION_UPSERT = "location.upsert"
    const val STAFF_UPSERT = "staff.upsert"
    const val PERSON_UPSERT = "person.upsert"
    const val VEHICLE_UPSERT = "vehicle.upsert"
    /**
     * Unlike the upsert kinds, this string names no particular record type.
     */
    const val RECORD_DELETE = "record.delete"
    const val FINANCE_SUBMIT = "finance.submit"
    const val FINANCE_RESOLVE = "finance.resolve"
    const val SALE_AMOUNT = "sale.amount"
    const val NOTICE_READ = "notice.read"
}

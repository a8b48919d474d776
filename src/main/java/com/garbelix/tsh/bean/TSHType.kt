/*
 * The four kinds of TSH page; SsoTokenCallback carries one, or null.
 */
package com.garbelix.tsh.bean

enum class TSHType {
    TICKETS, LIST, TICKET_DETAIL, REPAYMENT
}

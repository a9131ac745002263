/*
 * Pairs a ticket list with an Int unread count, where each ticket has only a Boolean unread flag.
 */
package com.galdavio.pos.data.remote

data class SupportTickets(
    val unread: Int,
    val tickets: List<SupportTicketDto>,
)

/*
 * Bundles location and counter cash places with the cash account list, all required.
 */
package com.galdavio.pos.data.remote

data class CashAccountsDto(val locations: List<CashPlaceDto>, val counters: List<CashPlaceDto>, val accounts: List<CashAccountDto>)

package com.synerel.two_d_admin

/**
 * A sales session, as saved on the device by SalesTimeStore.
 */
data class SalesTime(
    val id: String,
    val name: String
)

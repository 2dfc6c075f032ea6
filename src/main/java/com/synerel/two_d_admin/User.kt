/*
 * Holds a user's identifiers, rate settings and sales totals; only isActive can change after
 * construction.
 */
package com.synerel.two_d_admin

/**
 * Callers must pass id, username, commissionRate, compensation and isActive; the other fields have
 * defaults.
 */
data class User(
    val id: Int,
    val displayId: Int = 0,
    val username: String, 
    val commissionRate: Int, 
    val compensation: Int,
    val tutRatio: Int = 0,
    val numberBrake: Int = 0,
    var isActive: Boolean,
    val password: String = "",
    val totalSales: Double = 0.0,
    val commissionAmount: Double = 0.0,
    val netAmount: Double = 0.0
)

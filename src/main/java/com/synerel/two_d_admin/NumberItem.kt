package com.synerel.two_d_admin

/**
 * One row of ClosedNumbersActivity: a three-digit number with its amounts for the selected session.
 */
data class NumberItem(
    val number: String,
    val breakAmount: Int,
    val currentAmount: Int,
    val overflowAmount: Int,
    val isClosed: Boolean
)

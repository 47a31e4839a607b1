/*
 * Holds one employee's id, code, name and department id as plain values.
 */
package com.lansarix.weighscale.network

data class SettlementEmployee(
    val empid: Int,
    val empcode: String,
    val empname: String,
    val deptid: Int
)

/*
 * Holds a reduced employee record: id, code, name and department id.
 */
package com.lansarix.weighscale.network

data class LedgerEmployee(
    val empid: Int,
    val empcode: String,
    val empname: String,
    val deptid: Int,
)

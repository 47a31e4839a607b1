/*
 * Holds one department as a numeric id paired with its name.
 */
package com.lansarix.weighscale.network

data class DepartmentItem(
    val deptid: Int,
    val deptname: String,
)

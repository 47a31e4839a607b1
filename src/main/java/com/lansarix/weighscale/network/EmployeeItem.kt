/*
 * Holds one employee record, linked to a department through deptid.
 */
package com.lansarix.weighscale.network

/**
 * Nullable fields may be null, and the integer codes get no checks here.
 */
data class EmployeeItem(
    val empid: Int,
    val empcode: String,
    val empname: String,
    val gender: Int,
    val phone: String?,
    val deptid: Int,
    val position: String?,
    val status: Int,
    val birthday: String?,
    val hire_date: String?,
    val base_salary: Double?,
    val weigh_mode: Int,
    val remark: String?,
)

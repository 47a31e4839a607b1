/*
 * Declares the Retrofit service whose suspend functions each map one server PHP endpoint to a
 * result typed as BaseResponse. Calls declared as returning Response hand back the HTTP status and
 * body for the caller to check, while calls returning BaseResponse directly raise an exception on
 * a non-2xx status. Account calls carry the token in an Authorization header, and the measurement
 * management calls identify the organization only by an orgid field or query. Form calls are
 * URL-encoded, and only the feedback image upload is multipart.
 */
package com.lansarix.weighscale.network

import com.lansarix.weighscale.models.CategoryItem
import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * API 接口定义
 */
interface ApiService {

    /**
     * 发送验证码
     * 接口: api/send_code.php
     */
    @FormUrlEncoded
    @POST("api/send_code.php")
    suspend fun sendCode(
        @Field("phone") phone: String,
        @Field("type") type: String = "login"
    ): Response<BaseResponse<EmptyData>>

    /**
     * 验证码登录
     * 接口: api/login_verify.php
     */
    @FormUrlEncoded
    @POST("api/login_verify.php")
    suspend fun loginByVerifyCode(
        @Field("phone") phone: String,
        @Field("code") code: String
    ): Response<BaseResponse<LoginData>>

    /**
     * 密码登录
     * 接口: api/login.php
     */
    @FormUrlEncoded
    @POST("api/login.php")
    suspend fun loginByPassword(
        @Field("phone") phone: String,
        @Field("password") password: String
    ): Response<BaseResponse<LoginData>>

    /**
     * 退出登录
     * 接口: api/logout.php
     * 在 Header 中携带 Authorization
     */
    @POST("api/logout.php")
    suspend fun logout(
        @Header("Authorization") token: String
    ): Response<BaseResponse<EmptyData>>

    /**
     * 检测版本信息
     * 接口: api/check_version.php
     * 参数: platform (默认1), version_code
     */
    @FormUrlEncoded
    @POST("api/check_version.php")
    suspend fun checkVersion(
        @Field("platform") platform: Int = 1,
        @Field("version_code") versionCode: Int
    ): BaseResponse<VersionCheckResponse>

    /**
     * 接口: api/get_vip_service.php
     * 参数: orgid
     */
    @GET("api/get_vip_service.php")
    suspend fun getVipService(
        @Query("orgid") orgid: Int
    ): BaseResponse<List<VipServiceItem>>

    /**
     * 获取问题分类
     * 接口: api/get_feedback_type.php
     */
    @GET("api/get_feedback_type.php")
    suspend fun getFeedbackType(): BaseResponse<List<FeedbackTypeItem>>

    /**
     * 修改登录密码
     * 接口: api/change_password.php
     * 参数: old_password, new_password
     * 在 Header 中携带 Authorization
     */
    @FormUrlEncoded
    @POST("api/change_password.php")
    suspend fun changePassword(
        @Header("Authorization") token: String,
        @Field("old_password") oldPassword: String,
        @Field("new_password") newPassword: String
    ): BaseResponse<EmptyData>

    /**
     * 检查是否已设置登录密码
     * 接口: api/has_password.php
     * 在 Header 中携带 Authorization
     */
    @POST("api/has_password.php")
    suspend fun hasPassword(
        @Header("Authorization") token: String
    ): BaseResponse<HasPasswordData>

    /**
     * 提交问题反馈
     * 接口: api/submit_feedback.php
     * 参数: type, typeid, content
     * 在 Header 中携带 Authorization
     */
    @FormUrlEncoded
    @POST("api/submit_feedback.php")
    suspend fun submitFeedback(
        @Header("Authorization") token: String,
        @Field("type") type: Int,
        @Field("typeid") typeid: Int,
        @Field("content") content: String
    ): BaseResponse<SubmitFeedbackData>

    /**
     * 上传问题反馈图片
     * 接口: api/upload_feedback_image.php
     * 参数: feedbackid, image (multipart/form-data)
     * 在 Header 中携带 Authorization
     */
    @Multipart
    @POST("api/upload_feedback_image.php")
    suspend fun uploadFeedbackImage(
        @Header("Authorization") token: String,
        @Part("feedbackid") feedbackid: Int,
        @Part image: MultipartBody.Part
    ): BaseResponse<EmptyData>

    /**
     * 一键登录
     * 接口: api/login_one_key.php
     */
    @FormUrlEncoded
    @POST("api/login_one_key.php")
    suspend fun loginOneKey(
        @Field("loginToken") loginToken: String
    ): Response<BaseResponse<LoginData>>

    /**
     * Sends neither a token nor an orgid, and returns the body directly, so a failed request
     * throws instead of returning a value.
     */
    @GET("api/get_modes.php")
    suspend fun getModes(): BaseResponse<List<ModeItem>>

    // ========== 计量管理接口（需要 orgid）==========

    @GET("api/get_employees.php")
    suspend fun getEmployees(
        @Query("orgid") orgid: Int,
        @Query("deptid") deptid: Int = 0
    ): Response<BaseResponse<List<EmployeeItem>>>

    /**
     * Retrofit leaves out a form field whose value is null, so passing null for status,
     * base_salary or weigh_mode drops that key from the body rather than sending it empty. The
     * reply's data is typed Any, so callers can only rely on code and message.
     */
    @FormUrlEncoded
    @POST("api/add_employee.php")
    suspend fun addEmployee(
        @Field("orgid") orgid: Int,
        @Field("empcode") empcode: String,
        @Field("empname") empname: String,
        @Field("gender") gender: Int,
        @Field("birthday") birthday: String,
        @Field("phone") phone: String,
        @Field("deptid") deptid: Int,
        @Field("position") position: String,
        @Field("hire_date") hireDate: String,
        @Field("status") status: Int?,
        @Field("base_salary") baseSalary: Double?,
        @Field("weigh_mode") weighMode: Int?,
        @Field("remark") remark: String
    ): Response<BaseResponse<Any>>

    /**
     * Takes the same fields as addEmployee plus empid. Nullable fields are still left out when
     * null, so they cannot be used to clear a stored value.
     */
    @FormUrlEncoded
    @POST("api/update_employee.php")
    suspend fun updateEmployee(
        @Field("orgid") orgid: Int,
        @Field("empid") empid: Int,
        @Field("empcode") empcode: String,
        @Field("empname") empname: String,
        @Field("gender") gender: Int,
        @Field("birthday") birthday: String,
        @Field("phone") phone: String,
        @Field("deptid") deptid: Int,
        @Field("position") position: String,
        @Field("hire_date") hireDate: String,
        @Field("status") status: Int?,
        @Field("base_salary") baseSalary: Double?,
        @Field("weigh_mode") weighMode: Int?,
        @Field("remark") remark: String
    ): Response<BaseResponse<Any>>

    /**
     * Puts empid before orgid, while getEmployees puts orgid first. Both are Int, so swapped
     * positional arguments compile without error and target the wrong record.
     */
    @FormUrlEncoded
    @POST("api/delete_employee.php")
    suspend fun deleteEmployee(
        @Field("empid") empid: Int,
        @Field("orgid") orgid: Int
    ): Response<BaseResponse<Any>>

    /**
     * Omitting cateid still sends cateid=0, because Kotlin fills in the default before Retrofit
     * builds the URL. The same applies to deptid in getEmployees.
     */
    @GET("api/get_products.php")
    suspend fun getProducts(
        @Query("orgid") orgid: Int,
        @Query("cateid") cateid: Int = 0
    ): Response<BaseResponse<List<ProductItem>>>

    /**
     * Returns the body without a Response wrapper and without an orgid, so an HTTP error surfaces
     * as an exception.
     */
    @GET("api/get_units.php")
    suspend fun getUnits(): BaseResponse<List<UnitItem>>

    /**
     * Double fields are form-encoded through their toString. For example, 12.5 is sent as "12.5",
     * but 10000000.0 is sent as "1.0E7". The same applies to price in updateProduct and to
     * base_salary in the employee calls.
     */
    @FormUrlEncoded
    @POST("api/add_product.php")
    suspend fun addProduct(
        @Field("productcode") productcode: String,
        @Field("productname") productname: String,
        @Field("orgid") orgid: Int,
        @Field("cateid") cateid: Int,
        @Field("price") price: Double,
        @Field("unitid") unitid: Int,
        @Field("modeid") modeid: Int,
        @Field("mark") mark: String
    ): Response<BaseResponse<Any>>

    /**
     * Matches addProduct with productid added in front, so adding a product parameter means
     * updating both signatures in the same position.
     */
    @FormUrlEncoded
    @POST("api/update_product.php")
    suspend fun updateProduct(
        @Field("productid") productid: Int,
        @Field("productcode") productcode: String,
        @Field("productname") productname: String,
        @Field("orgid") orgid: Int,
        @Field("cateid") cateid: Int,
        @Field("price") price: Double,
        @Field("unitid") unitid: Int,
        @Field("modeid") modeid: Int,
        @Field("mark") mark: String
    ): Response<BaseResponse<Any>>

    /**
     * Puts productid first and orgid second. Both are Int, so the compiler cannot catch swapped
     * arguments.
     */
    @FormUrlEncoded
    @POST("api/delete_product.php")
    suspend fun deleteProduct(
        @Field("productid") productid: Int,
        @Field("orgid") orgid: Int
    ): Response<BaseResponse<Any>>

    /**
     * Returns CategoryItem from the models package rather than from this package. The Response
     * wrapper leaves the HTTP status check to the caller.
     */
    @GET("api/get_categories.php")
    suspend fun getCategories(
        @Query("orgid") orgid: Int
    ): Response<BaseResponse<List<CategoryItem>>>

    /**
     * The name comes before orgid here, unlike most other calls in this group, which put orgid or
     * an id first.
     */
    @FormUrlEncoded
    @POST("api/add_category.php")
    suspend fun addCategory(
        @Field("catename") catename: String,
        @Field("orgid") orgid: Int
    ): Response<BaseResponse<Any>>

    /**
     * Sends cateid, catename and orgid in that order. Cateid and orgid are both Int, so only
     * parameter position keeps them apart.
     */
    @FormUrlEncoded
    @POST("api/update_category.php")
    suspend fun updateCategory(
        @Field("cateid") cateid: Int,
        @Field("catename") catename: String,
        @Field("orgid") orgid: Int
    ): Response<BaseResponse<Any>>

    /**
     * Puts cateid before orgid. Both are Int, so named arguments are the only guard against
     * swapping them.
     */
    @FormUrlEncoded
    @POST("api/delete_category.php")
    suspend fun deleteCategory(
        @Field("cateid") cateid: Int,
        @Field("orgid") orgid: Int
    ): Response<BaseResponse<Any>>

    /**
     * The report_type query decides what shape the server places in DailyReportResponse.data. That
     * field stays untyped, so the caller has to read report_type from the reply before converting
     * it. Omitting the argument sends "overview".
     */
    @GET("api/get_daily_report.php")
    suspend fun getDailyReport(
        @Query("orgid") orgid: Int,
        @Query("report_date") reportDate: String,
        @Query("report_type") reportType: String = "overview"
    ): Response<BaseResponse<DailyReportResponse>>

    /**
     * Returns a single EmployeeItem, with empid before orgid. The order is the reverse of
     * getEmployees, and both are Int.
     */
    @GET("api/get_employee.php")
    suspend fun getEmployee(
        @Query("empid") empid: Int,
        @Query("orgid") orgid: Int
    ): Response<BaseResponse<EmployeeItem>>

    /**
     * Dates pass through as plain strings with no formatting here, so the caller must supply the
     * format the server expects. Omitting stat_type sends "employee".
     */
    @GET("api/get_payment_search.php")
    suspend fun getPaymentSearch(
        @Query("orgid") orgid: Int,
        @Query("start_date") startDate: String,
        @Query("end_date") endDate: String,
        @Query("stat_type") statType: String = "employee"
    ): Response<BaseResponse<PaymentSearchResponse>>

    /**
     * Omitting empcode still adds an empcode parameter with an empty value, because Retrofit drops
     * only null query values, not empty strings.
     */
    @GET("api/get_measurement_ledger.php")
    suspend fun getMeasurementLedger(
        @Query("orgid") orgid: Int,
        @Query("start_date") startDate: String,
        @Query("end_date") endDate: String,
        @Query("empcode") empcode: String = ""
    ): Response<BaseResponse<LedgerResponse>>

    /**
     * Here empcode is required and comes before the dates, whereas getMeasurementLedger puts it
     * last. All of these are Strings, so a positional mix-up compiles without error.
     */
    @GET("api/get_wage_settlement.php")
    suspend fun getWageSettlement(
        @Query("orgid") orgid: Int,
        @Query("empcode") empcode: String,
        @Query("start_date") startDate: String,
        @Query("end_date") endDate: String
    ): Response<BaseResponse<SettlementResponse>>

    /**
     * Takes only orgid and returns a Response wrapper, so the caller checks the HTTP status before
     * reading the list.
     */
    @GET("api/get_departments.php")
    suspend fun getDepartments(
        @Query("orgid") orgid: Int
    ): Response<BaseResponse<List<DepartmentItem>>>
}

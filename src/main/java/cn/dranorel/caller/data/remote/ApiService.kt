/*
 * Declares the Retrofit contract the app uses to call its backend. Each suspend method maps to one
 * HTTP request and yields an ApiResponse envelope that wraps a payload type chosen per endpoint.
 * Two routing schemes coexist: index.php paths, which select a handler through their m, c and f
 * query values, and path-style api/v1 routes. Both are relative, so they resolve against the base
 * URL the Retrofit instance is built with. Data travels as bodies serialized by the configured
 * converter (typed request models or loose maps), as URL query values, or as multipart parts for
 * uploads. The interface holds no state and imposes no call order.
 */
package cn.dranorel.caller.data.remote

import cn.dranorel.caller.data.model.ActivateResult
import cn.dranorel.caller.data.model.ApiResponse
import cn.dranorel.caller.data.model.BatchMarkCheckReq
import cn.dranorel.caller.data.model.BatchMarkInfo
import cn.dranorel.caller.data.model.CallHistoryData
import cn.dranorel.caller.data.model.CallReportRequest
import cn.dranorel.caller.data.model.CallReportResponse
import cn.dranorel.caller.data.model.CallerIdentifyData
import cn.dranorel.caller.data.model.CallerReportReq
import cn.dranorel.caller.data.model.CancelSubmitData
import cn.dranorel.caller.data.model.CancelSubmitReq
import cn.dranorel.caller.data.model.ChangePwdRequest
import cn.dranorel.caller.data.model.ChatHistoryData
import cn.dranorel.caller.data.model.ChatUnreadData
import cn.dranorel.caller.data.model.CheckAccountData
import cn.dranorel.caller.data.model.ClientFollowReq
import cn.dranorel.caller.data.model.ClientListData
import cn.dranorel.caller.data.model.CompanyApplyReq
import cn.dranorel.caller.data.model.CustomerDetailData
import cn.dranorel.caller.data.model.CustomerListData
import cn.dranorel.caller.data.model.DialRules
import cn.dranorel.caller.data.model.DialStatusData
import cn.dranorel.caller.data.model.FeedbackDetailData
import cn.dranorel.caller.data.model.FeedbackListData
import cn.dranorel.caller.data.model.FeedbackSubmitData
import cn.dranorel.caller.data.model.FeedbackUploadData
import cn.dranorel.caller.data.model.HeartbeatData
import cn.dranorel.caller.data.model.HeartbeatRequest
import cn.dranorel.caller.data.model.LoginData
import cn.dranorel.caller.data.model.LoginRequest
import cn.dranorel.caller.data.model.MarkQueryData
import cn.dranorel.caller.data.model.MemberInfoData
import cn.dranorel.caller.data.model.MemberLoginData
import cn.dranorel.caller.data.model.MemberLoginRequest
import cn.dranorel.caller.data.model.MyCompaniesData
import cn.dranorel.caller.data.model.NumberListData
import cn.dranorel.caller.data.model.OrderDetailData
import cn.dranorel.caller.data.model.OrderListData
import cn.dranorel.caller.data.model.OrderPayData
import cn.dranorel.caller.data.model.OrderPayReq
import cn.dranorel.caller.data.model.OrderPayStatus
import cn.dranorel.caller.data.model.QueryPayData
import cn.dranorel.caller.data.model.QueryPayReq
import cn.dranorel.caller.data.model.QueryPayStatus
import cn.dranorel.caller.data.model.SaveAsCustomerData
import cn.dranorel.caller.data.model.SaveAsCustomerReq
import cn.dranorel.caller.data.model.StandbyPollData
import cn.dranorel.caller.data.model.SyncLocalRequest
import cn.dranorel.caller.data.model.SyncLocalResult
import cn.dranorel.caller.data.model.TaskDialSettings
import cn.dranorel.caller.data.model.TaskItem
import cn.dranorel.caller.data.model.TaskStatusData
import cn.dranorel.caller.data.model.TodayStatData
import cn.dranorel.caller.data.model.UploadData
import cn.dranorel.caller.data.model.VersionData
import cn.dranorel.caller.data.model.YellowCategoriesData
import cn.dranorel.caller.data.model.YellowMarkReq
import cn.dranorel.caller.data.model.YellowQueryData

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Every method is suspend and returns the body type directly, so Retrofit throws HttpException for
 * non-2xx replies and IOException for transport failures instead of returning an ApiResponse.
 * Callers must catch these apart from whatever status the envelope itself carries.
 */
interface ApiService {

    @POST("index.php?m=appauth&c=index&f=login")
    suspend fun login(@Body request: LoginRequest): ApiResponse<LoginData>

    @POST("index.php?m=appauth&c=index&f=heartbeat")
    suspend fun heartbeat(@Body request: HeartbeatRequest): ApiResponse<HeartbeatData>

    /**
     * The platform value is always sent as a query parameter, appended after the f=check_version
     * pair already in the path.
     */
    @GET("index.php?m=appauth&c=index&f=check_version")
    suspend fun checkVersion(@Query("platform") platform: Int): ApiResponse<VersionData>

    @POST("index.php?m=appauth&c=index&f=logout")
    suspend fun logout(): ApiResponse<Any>

    @POST("index.php?m=appauth&c=index&f=check_account")
    suspend fun checkAccount(@Body body: Map<String, String>): ApiResponse<CheckAccountData>

    /**
     * The payload is left as an untyped map, so callers must read and cast each field by key.
     */
    @GET("index.php?m=appuser&c=index&f=info")
    suspend fun getUserInfo(): ApiResponse<Map<String, Any>>

    @POST("index.php?m=appuser&c=index&f=change_pwd")
    suspend fun changePassword(@Body request: ChangePwdRequest): ApiResponse<Any>

    @GET("index.php?m=appstat&c=index&f=today")
    suspend fun getTodayStat(): ApiResponse<TodayStatData>

    /**
     * The status parameter defaults to null, and Retrofit drops null query values. Calling with no
     * argument therefore omits status entirely instead of sending it empty.
     */
    @GET("index.php?m=apptask&c=index&f=task_list")
    suspend fun getTaskList(@Query("status") status: Int? = null): ApiResponse<List<TaskItem>>

    /**
     * Kotlin fills in defaults at the call site, so all four values are always sent. For example,
     * getTaskNumbers(7) requests
     * index.php?m=apptask&c=index&f=numbers&task_id=7&page=1&page_size=50&mode=dial.
     */
    @GET("index.php?m=apptask&c=index&f=numbers")
    suspend fun getTaskNumbers(
        @Query("task_id") taskId: Int,
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 50,
        @Query("mode") mode: String = "dial"
    ): ApiResponse<NumberListData>

    @POST("index.php?m=apptask&c=index&f=sync_local")
    suspend fun syncLocalTasks(@Body body: SyncLocalRequest): ApiResponse<SyncLocalResult>

    @POST("index.php?m=appcall&c=index&f=report")
    suspend fun reportCall(@Body request: CallReportRequest): ApiResponse<CallReportResponse>

    @POST("index.php?m=appcall&c=index&f=remote_dial_callback")
    suspend fun remoteDialCallback(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Any>

    /**
     * The body is one map from string keys to lists of reports, and the reply is decoded as
     * string-to-integer pairs. The annotation applies here because List is covariant and would
     * otherwise gain a wildcard.
     */
    @POST("index.php?m=appcall&c=index&f=batch_report")
    suspend fun batchReport(@Body body: Map<String, @JvmSuppressWildcards List<CallReportRequest>>): ApiResponse<Map<String, Int>>

    /**
     * Values are integers only. Any string value has to go through a different body type.
     */
    @POST("index.php?m=apptask&c=index&f=skip")
    suspend fun skipNumber(@Body body: Map<String, Int>): ApiResponse<Any>

    @POST("index.php?m=appcustomer&c=index&f=save_from_call")
    suspend fun saveAsCustomer(@Body body: SaveAsCustomerReq): ApiResponse<SaveAsCustomerData>

    /**
     * The date parameter defaults to null and is left out of the URL when absent. Page and page
     * size are always sent, as 1 and 20 unless given.
     */
    @GET("index.php?m=appcall&c=index&f=history")
    suspend fun getCallHistory(
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20,
        @Query("date") date: String? = null
    ): ApiResponse<CallHistoryData>

    /**
     * The keyword and status parameters default to empty strings rather than null, so they are
     * still sent as keyword= and status= with empty values. A null would have dropped them.
     */
    @GET("index.php?m=appcustomer&c=index&f=my_list")
    suspend fun getCustomerLeadList(
        @Query("keyword") keyword: String = "",
        @Query("status") status: String = "",
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20
    ): ApiResponse<CustomerListData>

    /**
     * Both query values are always present. A lookup by id alone still sends phone= empty, and a
     * lookup by phone alone sends customer_id=0.
     */
    @GET("index.php?m=appcustomer&c=index&f=detail")
    suspend fun getCustomerDetail(
        @Query("customer_id") customerId: Int = 0,
        @Query("phone") phone: String = ""
    ): ApiResponse<CustomerDetailData>

    @POST("index.php?m=appcustomer&c=index&f=add_follow")
    suspend fun addCustomerFollow(@Body body: Map<String, String>): ApiResponse<Any>

    @POST("index.php?m=appcustomer&c=index&f=update_name")
    suspend fun updateCustomerName(@Body body: Map<String, String>): ApiResponse<Any>

    // ========== 客户 ==========
    @GET("index.php?m=appclient&c=index&f=my_list")
    suspend fun getClientList(
        @Query("keyword") keyword: String = "",
        @Query("intention") intention: String = "",
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20
    ): ApiResponse<ClientListData>

    /**
     * The client detail reply is decoded into the same CustomerDetailData model as the customer
     * detail endpoint, so any change to that model affects both calls.
     */
    @GET("index.php?m=appclient&c=index&f=detail")
    suspend fun getClientDetail(@Query("id") id: Int): ApiResponse<CustomerDetailData>

    @POST("index.php?m=appclient&c=index&f=add_follow")
    suspend fun addClientFollow(@Body request: ClientFollowReq): ApiResponse<Any>

    @GET("index.php?m=apptask&c=index&f=task_settings")
    suspend fun getTaskDialSettings(@Query("task_id") taskId: Int): ApiResponse<TaskDialSettings>

    /**
     * Settings are saved as a loose map, so key names and value types are not checked at compile
     * time, unlike the typed TaskDialSettings that is read back.
     */
    @POST("index.php?m=apptask&c=index&f=save_task_settings")
    suspend fun saveTaskDialSettings(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Any>

    @GET("index.php?m=appconfig&c=index&f=rules")
    suspend fun getDialRules(): ApiResponse<DialRules>

    @GET("index.php?m=appconfig&c=index&f=features")
    suspend fun getFeatures(): ApiResponse<Map<String, Any>>

    // ========== 待机 ==========
    @GET("index.php?m=appstandby&c=index&f=poll")
    suspend fun standbyPoll(): ApiResponse<StandbyPollData>

    /**
     * The dial id is passed as the query value named id, not dial_id.
     */
    @GET("index.php?m=appstandby&c=index&f=dial_status")
    suspend fun getDialStatus(@Query("id") dialId: Int): ApiResponse<DialStatusData>

    @GET("index.php?m=apptask&c=index&f=check_status")
    suspend fun checkTaskStatus(@Query("task_id") taskId: Int): ApiResponse<TaskStatusData>

    @POST("index.php?m=apptask&c=index&f=update_remark")
    suspend fun updateTaskRemark(@Body body: Map<String, String>): ApiResponse<Any>

    /**
     * The body is a loose map of mixed-type values, handled like the other Any-valued bodies.
     */
    @POST("index.php?m=apptask&c=index&f=set_current")
    suspend fun setCurrentDial(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Any>

    // ========== 反馈 ==========
    @POST("index.php?m=appfeedback&c=index&f=submit")
    suspend fun submitFeedback(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<FeedbackSubmitData>

    /**
     * Only the page number is sent. No page size parameter exists for this list.
     */
    @GET("index.php?m=appfeedback&c=index&f=list_feedback")
    suspend fun getFeedbackList(@Query("page") page: Int = 1): ApiResponse<FeedbackListData>

    @GET("index.php?m=appfeedback&c=index&f=detail")
    suspend fun getFeedbackDetail(@Query("id") id: Int): ApiResponse<FeedbackDetailData>

    /**
     * Both the request and the reply are untyped maps, so the reply fields are read by key.
     */
    @POST("index.php?m=appfeedback&c=index&f=do_reply")
    suspend fun addFeedbackReply(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Map<String, @JvmSuppressWildcards Any>>

    @Multipart
    @POST("index.php?m=appupload&c=index&f=recording")
    suspend fun uploadRecording(
        @Part("call_log_id") callLogId: Int,
        @Part file: MultipartBody.Part
    ): ApiResponse<Map<String, Any>>

    /**
     * The metadata fields arrive as prebuilt RequestBody parts and are sent as-is, without the
     * converter. The caller chooses each part's content type.
     */
    @Multipart
    @POST("index.php?m=appauth&c=index&f=upload_log")
    suspend fun uploadLog(
        @Part("log_type") logType: RequestBody,
        @Part("device_model") deviceModel: RequestBody,
        @Part("os_version") osVersion: RequestBody,
        @Part("app_version") appVersion: RequestBody,
        @Part logFile: MultipartBody.Part
    ): ApiResponse<Any>

    /**
     * Only the file part is sent here. Its form field name comes from the MultipartBody.Part the
     * caller builds.
     */
    @Multipart
    @POST("index.php?m=appfeedback&c=index&f=upload_log")
    suspend fun uploadFeedbackLog(
        @Part logFile: MultipartBody.Part
    ): ApiResponse<FeedbackUploadData>

    // 号圈 caller-system
    @GET("api/v1/caller/identify")
    suspend fun callerIdentify(@Query("phone") phone: String): ApiResponse<CallerIdentifyData>
    /**
     * The correction payload is a plain string map, with no typed request model.
     */
    @POST("api/v1/caller/correct")
    suspend fun callerCorrect(@Body body: Map<String, String>): ApiResponse<Any>
    @POST("api/v1/caller/report")
    suspend fun callerReport(@Body body: CallerReportReq): ApiResponse<Any>

    // 电话标记 mark-system 批量
    @POST("api/v1/caller/batch_check")
    suspend fun batchMarkCheck(@Body body: BatchMarkCheckReq): ApiResponse<Map<String, BatchMarkInfo>>
    /**
     * The request and reply each use their own typed model.
     */
    @POST("api/v1/mark/cancel_submit")
    suspend fun cancelSubmit(@Body body: CancelSubmitReq): ApiResponse<CancelSubmitData>

    // 申请呼叫
    @POST("api/v1/user/apply_call")
    suspend fun applyCall(@Body body: Map<String, String>): ApiResponse<ActivateResult>

    // 标记系统 凭证体系
    @POST("api/v1/auth/register")
    suspend fun memberRegister(@Body body: MemberLoginRequest): ApiResponse<MemberLoginData>
    /**
     * Password login shares the MemberLoginRequest body and MemberLoginData reply with
     * memberRegister, so one model change affects both calls.
     */
    @POST("api/v1/auth/pwd_login")
    suspend fun pwdLogin(@Body body: MemberLoginRequest): ApiResponse<MemberLoginData>
    @GET("api/v1/user/info")
    suspend fun getMemberInfo(): ApiResponse<MemberInfoData>
    /**
     * The reply is decoded into the same ActivateResult model that applyCall returns.
     */
    @POST("api/v1/user/bind_company")
    suspend fun bindCompany(@Body body: Map<String, String>): ApiResponse<ActivateResult>
    @POST("api/v1/order/pay")
    suspend fun orderPay(@Body body: OrderPayReq): ApiResponse<OrderPayData>
    /**
     * The order id travels as a query value, not as a body.
     */
    @GET("api/v1/order/pay_status")
    suspend fun orderPayStatus(@Query("order_id") orderId: Int): ApiResponse<OrderPayStatus>
    @GET("api/v1/order/detail")
    suspend fun getOrderDetail(@Query("order_id") orderId: Int): ApiResponse<OrderDetailData>
    /**
     * This list names its size parameter pagesize, unlike the page_size used by the index.php
     * lists. Both parameters are always sent, defaulting to page 1 and a size of 20.
     */
    @GET("api/v1/order/lists")
    suspend fun getOrderList(@Query("page") page: Int = 1, @Query("pagesize") pagesize: Int = 20): ApiResponse<OrderListData>
    /**
     * Payment is started with a typed body, while queryPayStatus below looks up its state by phone
     * alone.
     */
    @POST("api/v1/mark/query_pay")
    suspend fun queryPay(@Body body: QueryPayReq): ApiResponse<QueryPayData>
    @GET("api/v1/mark/query_pay_status")
    suspend fun queryPayStatus(@Query("phone") phone: String): ApiResponse<QueryPayStatus>
    /**
     * The phone number is sent as a query value, and the reply decodes into MarkQueryData.
     */
    @GET("api/v1/mark/query")
    suspend fun markQuery(@Query("phone") phone: String): ApiResponse<MarkQueryData>

    // ========== 黄页 ==========
    @GET("api/v1/yellow/query")
    suspend fun yellowQuery(@Query("phone") phone: String): ApiResponse<YellowQueryData>
    /**
     * Takes no parameters, so the request has no query values or body.
     */
    @GET("api/v1/yellow/my_companies")
    suspend fun yellowMyCompanies(): ApiResponse<MyCompaniesData>
    @GET("api/v1/yellow/categories")
    suspend fun yellowCategories(): ApiResponse<YellowCategoriesData>
    /**
     * The reply payload is untyped, so callers can only rely on the envelope.
     */
    @POST("api/v1/yellow/mark")
    suspend fun yellowMark(@Body body: YellowMarkReq): ApiResponse<Any>
    @POST("api/v1/yellow/company_apply")
    suspend fun yellowCompanyApply(@Body body: CompanyApplyReq): ApiResponse<Any>

    // ========== 聊天 ==========
    @Multipart
    @POST("api/v1/chat/upload")
    suspend fun chatUpload(@Part file: MultipartBody.Part): ApiResponse<UploadData>
    /**
     * Takes no paging or filter parameters; the server decides what history to return.
     */
    @GET("api/v1/chat/history")
    suspend fun chatHistory(): ApiResponse<ChatHistoryData>
    /**
     * Like chatHistory, it takes no parameters and sends no body.
     */
    @GET("api/v1/chat/unread")
    suspend fun chatUnread(): ApiResponse<ChatUnreadData>
}

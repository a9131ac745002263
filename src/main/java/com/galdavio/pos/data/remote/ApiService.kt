package com.galdavio.pos.data.remote

import com.google.gson.JsonObject
import com.galdavio.pos.data.store.DeviceBranch
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * Declares the app's HTTP calls, and Retrofit builds the implementation at runtime. Every path is
 * relative with no leading slash, so it is appended to the base URL's path instead of replacing
 * it. Every call is a suspend function that returns a Response. A non-2xx status therefore comes
 * back normally, with isSuccessful false and a null body(). Connection failures are thrown from
 * the call instead, so callers must handle both outcomes.
 */
interface ApiService {

    /**
     * A rejected login arrives as a non-2xx Response, not as an exception, so the caller has to
     * check isSuccessful before reading the tokens.
     */
    @POST("api/v1/auth/token/")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    /**
     * This GET and the POST below share the signup path: the GET fetches the options to show, and
     * the POST creates the account.
     */
    @GET("api/v1/auth/signup/")
    suspend fun signupOptions(): Response<SignupOptions>

    /**
     * The flat string map is serialised as one JSON object. The result is the same LoginResponse
     * type that login returns, so a successful signup can be handled like a login.
     */
    @POST("api/v1/auth/signup/")
    suspend fun signUp(@Body body: Map<String, String>): Response<LoginResponse>

    /**
     * The refresh call has its own path and result type, separate from login, and takes only a
     * RefreshRequest.
     */
    @POST("api/v1/auth/token/refresh/")
    suspend fun refreshToken(@Body request: RefreshRequest): Response<RefreshResponse>

    /**
     * No page query is sent, so the result is whichever page the server returns by default inside
     * the paginated wrapper.
     */
    @GET("api/v1/tenants/businesses/")
    suspend fun getBusinesses(): Response<PaginatedResponse<BusinessDto>>

    /**
     * Typed partial update. The two patchBusiness methods below hit the same PATCH path and differ
     * only in how the body is built.
     */
    @PATCH("api/v1/tenants/businesses/{id}/")
    suspend fun updateBusiness(
        @Path("id") id: String,
        @Body request: UpdateBusinessRequest,
    ): Response<BusinessDto>

    @PATCH("api/v1/tenants/businesses/{id}/")
    suspend fun patchBusiness(
        @Path("id") id: String,
        @Body fields: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<BusinessDto>

    /**
     * Overload of patchBusiness. Kotlin picks between the map and BusinessRequest versions by
     * argument type at compile time.
     */
    @PATCH("api/v1/tenants/businesses/{id}/")
    suspend fun patchBusiness(@Path("id") id: String, @Body request: BusinessRequest): Response<BusinessDto>

    @GET("api/v1/tenants/businesses/setup-checklist/")
    suspend fun getSetupChecklist(): Response<SetupChecklistDto>

    /**
     * kind is required. The result is a map keyed by string, with one PartyDueDto per key.
     */
    @GET("api/v1/parties/parties/dues/")
    suspend fun getPartyDues(
        @Query("kind") kind: String,
    ): Response<Map<String, PartyDueDto>>

    @GET("api/v1/tenants/alerts/")
    suspend fun getAlerts(): Response<AlertListDto>

    /**
     * Both read-all and the single read below return the whole AlertListDto, so the caller can
     * replace its list with the response instead of editing its local copy.
     */
    @POST("api/v1/tenants/alerts/read-all/")
    suspend fun readAllAlerts(): Response<AlertListDto>

    @POST("api/v1/tenants/alerts/{id}/read/")
    suspend fun readAlert(@Path("id") id: String): Response<AlertListDto>

    /**
     * Response<Unit> means the caller only looks at the status, and any body content is discarded.
     */
    @POST("api/v1/tenants/devices/")
    suspend fun registerDevice(@Body body: Map<String, String>): Response<Unit>

    @GET("api/v1/tenants/branches/")
    suspend fun getBranches(): Response<PaginatedResponse<BranchDto>>

    @GET("api/v1/tenants/branches/today/")
    suspend fun getToday(): Response<TodayDto>

    /**
     * Unlike getBranches, this returns a bare list rather than a paginated wrapper.
     */
    @GET("api/v1/tenants/firms/")
    suspend fun getFirms(): Response<List<FirmDto>>

    @POST("api/v1/tenants/firms/")
    suspend fun createFirm(@Body body: CreateFirmRequest): Response<FirmDto>

    @GET("api/v1/tenants/numbering/")
    suspend fun getNumbering(): Response<NumberingDto>

    /**
     * The GET above reads all numbering at once, while this PUT saves a single series and returns
     * only that series.
     */
    @PUT("api/v1/tenants/numbering/")
    suspend fun saveNumberSeries(@Body body: NumberSeriesRequest): Response<NumberSeriesDto>

    /**
     * This DELETE carries its selector in three required query parameters, not in a path id or a
     * body, and all three are always sent.
     */
    @DELETE("api/v1/tenants/numbering/")
    suspend fun removeBranchSeries(
        @Query("kind") kind: String,
        @Query("doc_type") docType: String,
        @Query("branch") branch: String,
    ): Response<Unit>

    /**
     * page defaults to 1, so a caller that does not loop gets only the first page of users.
     */
    @GET("api/v1/tenants/users/")
    suspend fun getUsers(@Query("page") page: Int = 1): Response<PaginatedResponse<UserDto>>

    /**
     * Response<Any> leaves the reply untyped, so callers use only the status and whatever generic
     * structure the converter produces.
     */
    @POST("api/v1/tenants/users/{id}/set-pin/")
    suspend fun setUserPin(
        @Path("id") userId: String,
        @Body request: SetPinRequest,
    ): Response<Any>

    /**
     * A successful PIN check returns the matching user as a UserDto.
     */
    @POST("api/v1/tenants/users/verify-pin/")
    suspend fun verifyPin(@Body request: VerifyPinRequest): Response<UserDto>

    @GET("api/v1/parties/parties/export_cache/")
    suspend fun exportPartyCache(): Response<PartyCacheResponse>

    @GET("api/v1/parties/parties/{id}/whatsapp_reminder/")
    suspend fun getReminder(@Path("id") id: String): Response<ReminderDto>

    @GET("api/v1/parties/parties/{id}/billwise/")
    suspend fun getBillwise(@Path("id") id: String): Response<BillwiseDto>

    /**
     * start and end are always sent. q and kind are nullable, and Retrofit drops a query parameter
     * whose value is null, so passing null omits that filter instead of sending an empty value.
     */
    @GET("api/v1/sales/credit-notes/")
    suspend fun creditNotes(
        @Query("start_date") start: String,
        @Query("end_date") end: String,
        @Query("q") q: String?,
        @Query("kind") kind: String?,
    ): Response<NoteListDto>

    @GET("api/v1/sales/credit-notes/{id}/")
    suspend fun creditNote(@Path("id") id: String): Response<NoteDetailDto>

    /**
     * This mirrors creditNotes on the purchases side with the same filters, and both decode into
     * NoteListDto.
     */
    @GET("api/v1/purchases/debit-notes/")
    suspend fun debitNotes(
        @Query("start_date") start: String,
        @Query("end_date") end: String,
        @Query("q") q: String?,
        @Query("kind") kind: String?,
    ): Response<NoteListDto>

    @GET("api/v1/purchases/debit-notes/{id}/")
    suspend fun debitNote(@Path("id") id: String): Response<NoteDetailDto>

    /**
     * The map values are non-null Any, so unlike patchBusiness a null entry cannot be put in. The
     * reply is decoded as an untyped map.
     */
    @PATCH("api/v1/parties/parties/{id}/")
    suspend fun patchParty(
        @Path("id") id: String,
        @Body fields: Map<String, @JvmSuppressWildcards Any>,
    ): Response<Map<String, Any?>>

    /**
     * kinds is a single string, so any joining of several kinds is done by the caller before the
     * call.
     */
    @GET("api/v1/accounting/pick/")
    suspend fun pickAccounts(@Query("kinds") kinds: String): Response<PickDto>

    /**
     * POST on the same pick path creates one account and returns it as a single PickAccountDto.
     */
    @POST("api/v1/accounting/pick/")
    suspend fun createAccount(@Body body: Map<String, String>): Response<PickAccountDto>

    @POST("api/v1/accounting/vouchers/")
    suspend fun postManualVoucher(@Body request: ManualVoucherRequest): Response<VoucherDto>

    /**
     * status and vendor are omitted when null. lines is a non-null Int that defaults to 1, so
     * lines=1 is always sent unless the caller passes another value.
     */
    @GET("api/v1/purchases/receipts/")
    suspend fun goodsReceipts(
        @Query("status") status: String? = null,
        @Query("vendor") vendor: String? = null,
        @Query("lines") lines: Int = 1,
    ): Response<GoodsReceiptList>

    @POST("api/v1/purchases/receipts/")
    suspend fun createGoodsReceipt(@Body request: CreateGoodsReceiptRequest): Response<GoodsReceiptDto>

    /**
     * The cancel body is a plain string map, and the reply is the updated receipt.
     */
    @POST("api/v1/purchases/receipts/{id}/cancel/")
    suspend fun cancelGoodsReceipt(
        @Path("id") id: String,
        @Body body: Map<String, String>,
    ): Response<GoodsReceiptDto>

    /**
     * This filter key is vendor_id, while goodsReceipts uses vendor. Both are omitted when null.
     */
    @GET("api/v1/purchases/invoices/")
    suspend fun getPurchaseInvoices(
        @Query("status") status: String? = null,
        @Query("vendor_id") vendorId: String? = null,
    ): Response<PaginatedResponse<PurchaseInvoiceResponse>>

    @GET("api/v1/sales/invoices/gstr1_excel/")
    @Streaming
    suspend fun downloadGstr1Excel(
        @Query("start_date") startDate: String? = null,
        @Query("end_date") endDate: String? = null,
    ): Response<ResponseBody>

    /**
     * download defaults to "true" and is therefore always sent. fp and the dates are added only
     * when non-null.
     */
    @GET("api/v1/sales/invoices/gstr1_offline_json/")
    @Streaming
    suspend fun downloadGstr1OfflineJson(
        @Query("download") download: String = "true",
        @Query("fp") fp: String? = null,
        @Query("start_date") startDate: String? = null,
        @Query("end_date") endDate: String? = null,
    ): Response<ResponseBody>

    /**
     * Tables 12, 13 and 4 below share this optional date pair. With both left null, no date filter
     * reaches the server.
     */
    @GET("api/v1/sales/invoices/gstr1_table12/")
    suspend fun getGstr1Table12(
        @Query("start_date") startDate: String? = null,
        @Query("end_date") endDate: String? = null,
    ): Response<Gstr1Table12Response>

    @GET("api/v1/sales/invoices/gstr1_table13/")
    suspend fun getGstr1Table13(
        @Query("start_date") startDate: String? = null,
        @Query("end_date") endDate: String? = null,
    ): Response<Gstr1Table13Response>

    @GET("api/v1/sales/invoices/gstr1_table4/")
    suspend fun getGstr1Table4(
        @Query("start_date") startDate: String? = null,
        @Query("end_date") endDate: String? = null,
    ): Response<Gstr1Table4Response>

    /**
     * The 2B line id goes in the path, and the reply is kept as an untyped map.
     */
    @POST("api/v1/accounting/gst/2b/lines/{id}/link/")
    suspend fun linkGstr2bLine(
        @Path("id") lineId: String,
        @Body body: Gstr2bLinkRequest,
    ): Response<Map<String, @JvmSuppressWildcards Any>>

    /**
     * Like the GSTR-1 tables, the dates are optional and are dropped when null.
     */
    @GET("api/v1/sales/invoices/gstr3b_summary/")
    suspend fun getGstr3bSummary(
        @Query("start_date") startDate: String? = null,
        @Query("end_date") endDate: String? = null,
    ): Response<Gstr3bResponse>

    /**
     * Unlike the sales GST calls, both dates are required here, so they are always sent.
     */
    @GET("api/v1/purchases/invoices/hsn_summary/")
    suspend fun getPurchaseHsnSummary(
        @Query("start_date") startDate: String,
        @Query("end_date") endDate: String,
    ): Response<PurchaseHsnReport>

    /**
     * Every filter is nullable. page and page_size are Int? so that null leaves them out and the
     * server's defaults apply.
     */
    @GET("api/v1/sales/invoices/")
    suspend fun getInvoices(
        @Query("search") search: String? = null,
        @Query("doc_type") docType: String? = null,
        @Query("party_id") partyId: String? = null,
        @Query("page") page: Int? = null,
        @Query("page_size") pageSize: Int? = null,
    ): Response<PaginatedResponse<InvoiceResponse>>

    /**
     * This template is the same one used by getSalesInvoice and downloadReportCsv, so the value
     * placed in the segment decides which resource is returned.
     */
    @GET("api/v1/sales/invoices/{id}/")
    suspend fun getInvoice(@Path("id") id: String): Response<InvoiceResponse>

    /**
     * report_name fills the same segment after sales/invoices that getInvoice uses for an id.
     * Retrofit URL-encodes it, so a "/" inside it does not reach deeper paths. export defaults to
     * csv, and the response is streamed.
     */
    @GET("api/v1/sales/invoices/{report_name}/")
    @Streaming
    suspend fun downloadReportCsv(
        @Path("report_name") reportName: String,
        @Query("export") export: String = "csv",
        @Query("start_date") startDate: String? = null,
        @Query("end_date") endDate: String? = null,
    ): Response<ResponseBody>

    @GET
    @Streaming
    suspend fun downloadAccountsFile(@Url url: String): Response<ResponseBody>

    /**
     * The map body lets callers choose the shape of the bulk change. The outcome is reported in
     * BulkChangeResult.
     */
    @POST("api/v1/catalog/products/bulk/")
    suspend fun bulkChangeItems(@Body body: Map<String, @JvmSuppressWildcards Any>): Response<BulkChangeResult>

    /**
     * The file part is a MultipartBody.Part, so its field name and filename come from how the
     * caller builds it. commit is a separate named part whose RequestBody content the caller
     * supplies.
     */
    @Multipart
    @POST("api/v1/catalog/products/import/")
    suspend fun importProducts(
        @Part file: MultipartBody.Part,
        @Part("commit") commit: RequestBody,
    ): Response<ImportReport>

    /**
     * Kotlin evaluates the branch_id default, DeviceBranch.id, at each call, so it follows the
     * current device branch. If that value is null, or a caller passes null, the parameter is
     * dropped and the request has no branch filter.
     */
    @GET("api/v1/catalog/batches/")
    suspend fun getBatches(
        @Query("product_id") productId: String? = null,
        @Query("expiring_within") expiringWithin: Int? = null,
        @Query("branch_id") branchId: String? = DeviceBranch.id,
    ): Response<List<BatchDto>>

    @GET("api/v1/catalog/products/gst-review/")
    suspend fun getGstReview(): Response<GstReviewDto>

    /**
     * The GET above fetches the review, and this POST sends a GstReviewRequest and returns a
     * separate result type.
     */
    @POST("api/v1/catalog/products/gst-review/")
    suspend fun applyGstReview(@Body body: GstReviewRequest): Response<GstReviewResultDto>

    @GET("api/v1/catalog/products/valuation/")
    suspend fun getStockValuation(@Query("as_of") asOf: String): Response<StockValuationDto>

    /**
     * from and to are always sent, while branch_id and type are added only when non-null.
     */
    @GET("api/v1/catalog/products/{id}/register/")
    suspend fun getStockRegister(
        @Path("id") id: String,
        @Query("from") from: String,
        @Query("to") to: String,
        @Query("branch_id") branchId: String? = null,
        @Query("type") type: String? = null,
    ): Response<StockRegisterDto>

    @POST("api/v1/catalog/products/{id}/adjust_stock/")
    suspend fun adjustProductStock(
        @Path("id") productId: String,
        @Body request: StockAdjustmentRequest,
    ): Response<StockAdjustmentResponse>

    /**
     * GET, POST and PATCH below share the variants path. POST and PATCH take the same map body and
     * return VariantsDto, so only the HTTP method separates setting variants from updating them.
     */
    @GET("api/v1/catalog/products/{id}/variants/")
    suspend fun getVariants(@Path("id") id: String): Response<VariantsDto>

    @POST("api/v1/catalog/products/{id}/variants/")
    suspend fun setVariants(@Path("id") id: String, @Body body: Map<String, @JvmSuppressWildcards Any>): Response<VariantsDto>

    @PATCH("api/v1/catalog/products/{id}/variants/")
    suspend fun updateVariants(@Path("id") id: String, @Body body: Map<String, @JvmSuppressWildcards Any>): Response<VariantsDto>

    @GET("api/v1/catalog/products/{id}/recipe/")
    suspend fun getRecipe(@Path("id") id: String): Response<RecipeDto>

    /**
     * The recipe is written with PUT on the same path the GET reads, and the stored recipe is
     * returned.
     */
    @PUT("api/v1/catalog/products/{id}/recipe/")
    suspend fun setRecipe(@Path("id") id: String, @Body body: Map<String, @JvmSuppressWildcards Any>): Response<RecipeDto>

    @GET("api/v1/catalog/modifier-groups/")
    suspend fun getModifierGroups(): Response<List<ModifierGroupDto>>

    /**
     * The product is sent under the query key product. limit defaults to 1, so by default a single
     * history entry is requested.
     */
    @GET("api/v1/purchases/invoices/price_history/")
    suspend fun getPriceHistory(
        @Query("product") productId: String,
        @Query("limit") limit: Int = 1,
    ): Response<PriceHistoryResponse>

    @GET("api/v1/purchases/invoices/last-vendor/")
    suspend fun getLastVendor(@Query("product_id") productId: String): Response<LastVendorResponse>

    @POST("api/v1/catalog/modifier-groups/")
    suspend fun createModifierGroup(@Body body: Map<String, @JvmSuppressWildcards Any>): Response<ModifierGroupDto>

    /**
     * The update uses the same untyped map body as create, but PATCHes a single group by id.
     */
    @PATCH("api/v1/catalog/modifier-groups/{id}/")
    suspend fun updateModifierGroup(
        @Path("id") id: String,
        @Body body: Map<String, @JvmSuppressWildcards Any>,
    ): Response<ModifierGroupDto>

    @GET("api/v1/catalog/categories/")
    suspend fun getCategories(): Response<List<CategoryDto>>

    @Multipart
    @POST("api/v1/purchases/sheet-rows/")
    suspend fun purchaseSheetRows(
        @Part file: MultipartBody.Part,
        @Part("mapping") mapping: RequestBody? = null,
    ): Response<SheetRowsDto>

    /**
     * The quote takes the same CreatePurchaseInvoiceRequest as createPurchaseInvoice and
     * previewPurchase, so one built request can be reused across all three.
     */
    @POST("api/v1/purchases/invoices/quote/")
    suspend fun quotePurchase(@Body request: CreatePurchaseInvoiceRequest): Response<PurchaseQuoteDto>

    /**
     * CategoryDto serves as both the request body and the decoded reply.
     */
    @POST("api/v1/catalog/categories/")
    suspend fun createCategory(@Body body: CategoryDto): Response<CategoryDto>

    @POST("api/v1/sales/invoices/{id}/exchange/")
    suspend fun exchangeSale(@Path("id") id: String, @Body body: Map<String, @JvmSuppressWildcards Any>): Response<ExchangeResultDto>

    /**
     * branch_id defaults to null here and is omitted, unlike getBatches, which fills in the device
     * branch.
     */
    @GET("api/v1/catalog/products/export_cache/")
    suspend fun exportProductCache(
        @Query("branch_id") branchId: String? = null,
    ): Response<ProductCacheResponse>

    @GET("api/v1/tenants/counters/room/")
    suspend fun counterRoom(): Response<CounterRoomDto>

    /**
     * The map values are nullable, so a caller can include keys with null values.
     */
    @POST("api/v1/tenants/counters/claim/")
    suspend fun claimCounter(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<CounterClaimDto>

    @GET("api/v1/tenants/counters/")
    suspend fun getCounters(): Response<PaginatedResponse<CounterDto>>

    /**
     * Without a counter_id the query is dropped, and the server picks which shift is current.
     */
    @GET("api/v1/tenants/shifts/current/")
    suspend fun getCurrentShift(
        @Query("counter_id") counterId: String? = null,
    ): Response<ShiftDto>

    @POST("api/v1/tenants/shifts/open/")
    suspend fun openShift(@Body request: ShiftOpenRequest): Response<ShiftDto>

    @POST("api/v1/tenants/shifts/{id}/close/")
    suspend fun closeShift(
        @Path("id") shiftId: String,
        @Body request: ShiftCloseRequest,
    ): Response<ShiftCloseResponse>

    /**
     * This method and chargeShortAddStaff below POST to the same charge_short path. This one sends
     * no body, while the other sends a ChargeShortRequest, so the caller's choice of method
     * decides whether a body is posted.
     */
    @POST("api/v1/tenants/shifts/{id}/charge_short/")
    suspend fun chargeShortToCashier(@Path("id") shiftId: String): Response<ChargeShortResponse>

    @POST("api/v1/tenants/shifts/{id}/charge_short/")
    suspend fun chargeShortAddStaff(
        @Path("id") shiftId: String,
        @Body request: ChargeShortRequest,
    ): Response<ChargeShortResponse>

    @GET("api/v1/tenants/counters/review/")
    suspend fun getCounterReview(): Response<CounterReviewResponseDto>

    /**
     * The reply is untyped, so callers rely mainly on the status.
     */
    @POST("api/v1/tenants/shifts/{id}/record_expense/")
    suspend fun recordShiftExpense(
        @Path("id") shiftId: String,
        @Body request: ShiftExpenseRequest,
    ): Response<Any>

    /**
     * This method and createExpenseEntry both POST to expenses/entries. This one sends a typed
     * request and leaves the reply untyped, while the other sends a map and decodes a JsonObject.
     */
    @POST("api/v1/expenses/entries/")
    suspend fun recordPettyExpense(@Body request: PettyExpenseRequest): Response<Any>

    /**
     * page_size defaults to 200, so one call normally returns the whole category list on one page.
     */
    @GET("api/v1/expenses/categories/")
    suspend fun getExpenseCategories(
        @Query("page_size") pageSize: Int = 200,
    ): Response<PaginatedResponse<ExpenseCategoryDto>>

    @POST("api/v1/expenses/categories/")
    suspend fun createExpenseCategory(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<ExpenseCategoryDto>

    /**
     * page_size defaults to 100 here, and no page parameter exists, so only the first page can be
     * fetched.
     */
    @GET("api/v1/expenses/entries/")
    suspend fun getExpenseEntries(
        @Query("page_size") pageSize: Int = 100,
    ): Response<PaginatedResponse<ExpenseEntryDto>>

    /**
     * A JsonObject keeps the reply as a JSON tree, letting callers read fields without a DTO.
     */
    @POST("api/v1/expenses/entries/")
    suspend fun createExpenseEntry(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<JsonObject>

    @GET("api/v1/tenants/shifts/{id}/z_report/")
    suspend fun getShiftZReport(@Path("id") shiftId: String): Response<ZReportEnvelope>

    /**
     * previewInvoice below sends the same CheckoutRequest to the same path with preview=1 added.
     */
    @POST("api/v1/sales/invoices/")
    suspend fun createInvoice(@Body request: CheckoutRequest): Response<InvoiceResponse>

    /**
     * receiveFromParty POSTs to this same collect_payment path with a PartyMoneyRequest and a
     * different reply type.
     */
    @POST("api/v1/parties/parties/{id}/collect_payment/")
    suspend fun collectPayment(
        @Path("id") partyId: String,
        @Body request: CollectPaymentRequest,
    ): Response<CollectPaymentResponse>

    @POST("api/v1/parties/parties/{id}/apply_credits/")
    suspend fun applyCredits(@Path("id") id: String): Response<ApplyCreditsResponse>

    @POST("api/v1/parties/parties/{id}/adjust_advance/")
    suspend fun adjustAdvance(
        @Path("id") id: String,
        @Body body: AdjustAdvanceRequest,
    ): Response<AdjustAdvanceResponse>

    /**
     * GET and POST share the cancel path. The GET returns a CancelCheckDto for the invoice, while
     * the POST below performs the cancel with a string-map body.
     */
    @GET("api/v1/sales/invoices/{id}/cancel/")
    suspend fun cancelCheck(@Path("id") id: String): Response<CancelCheckDto>

    @POST("api/v1/sales/invoices/{id}/cancel/")
    suspend fun cancelSale(
        @Path("id") id: String,
        @Body body: Map<String, String>,
    ): Response<Map<String, @JvmSuppressWildcards Any?>>

    // Same endpoint as cancelSale, sent with an "undo" flag
    @POST("api/v1/sales/invoices/{id}/cancel/")
    suspend fun undoSale(
        @Path("id") id: String,
        @Body body: Map<String, Boolean> = mapOf("undo" to true),
    ): Response<Map<String, @JvmSuppressWildcards Any?>>

    @POST("api/v1/sales/invoices/quote/")
    suspend fun quoteSale(@Body body: Map<String, @JvmSuppressWildcards Any>): Response<SalesQuoteDto>

    @GET("api/v1/accounting/years/")
    suspend fun getFinancialYears(): Response<List<FinancialYearDto>>

    /**
     * The year label fills a path segment and is URL-encoded by Retrofit. The reply is
     * YearClosePlanDto.
     */
    @POST("api/v1/accounting/years/{label}/close/")
    suspend fun yearClose(
        @Path("label") label: String,
        @Body body: YearCloseRequest,
    ): Response<YearClosePlanDto>

    @POST("api/v1/accounting/years/{label}/reopen/")
    suspend fun yearReopen(
        @Path("label") label: String,
        @Body body: YearReopenRequest,
    ): Response<Map<String, @JvmSuppressWildcards Any?>>

    @GET("api/v1/accounting/reports/day-book/")
    suspend fun getDayBook(
        @Query("from") from: String,
        @Query("to") to: String,
    ): Response<DayBookDto>

    @GET("api/v1/accounting/reports/edit-log/")
    suspend fun getEditLog(
        @Query("from") from: String,
        @Query("to") to: String,
    ): Response<EditLogDto>

    /**
     * month is sent exactly as the caller formats it.
     */
    @GET("api/v1/hr/payroll/")
    suspend fun getPayroll(@Query("month") month: String): Response<PayrollRunDto>

    @POST("api/v1/hr/payroll/finalize/")
    suspend fun finalizePayroll(@Body body: Map<String, String>): Response<PayrollRunDto>

    /**
     * The payslip adjustment is a PATCH with an untyped map, while paying it is a separate POST on
     * the pay sub-path.
     */
    @PATCH("api/v1/hr/payslips/{id}/")
    suspend fun adjustPayslip(
        @Path("id") id: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<PayslipDto>

    @POST("api/v1/hr/payslips/{id}/pay/")
    suspend fun payPayslip(
        @Path("id") id: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<PayslipDto>

    @GET("api/v1/accounting/groups/")
    suspend fun getAccountGroups(): Response<List<AccountGroupDto>>

    @POST("api/v1/accounting/groups/")
    suspend fun createAccountGroup(@Body body: Map<String, String>): Response<AccountGroupDto>

    @GET("api/v1/accounting/reports/summary/")
    suspend fun getAccountsSummary(): Response<AccountsSummaryDto>

    /**
     * as_of is required, so the trial balance is always requested for a stated date.
     */
    @GET("api/v1/accounting/reports/trial-balance/")
    suspend fun getTrialBalance(
        @Query("as_of") asOf: String,
    ): Response<TrialBalanceDto>

    /**
     * closing_stock is an optional string and is left out when null.
     */
    @GET("api/v1/accounting/reports/balance-sheet/")
    suspend fun getBalanceSheet(
        @Query("as_of") asOf: String,
        @Query("closing_stock") closingStock: String? = null,
    ): Response<BalanceSheetDto>

    @GET("api/v1/accounting/reports/profit-loss/")
    suspend fun getProfitLoss(
        @Query("from") from: String,
        @Query("to") to: String,
        @Query("closing_stock") closingStock: String? = null,
    ): Response<ProfitLossDto>

    /**
     * cost_centre is optional. Without it, no cost-centre filter is sent.
     */
    @GET("api/v1/accounting/reports/monthly-pl/")
    suspend fun getMonthlyPl(
        @Query("from") from: String,
        @Query("to") to: String,
        @Query("cost_centre") costCentre: String? = null,
    ): Response<ColumnsPlDto>

    @GET("api/v1/accounting/reports/monthly-bs/")
    suspend fun getMonthlyBs(
        @Query("from") from: String,
        @Query("to") to: String,
    ): Response<ColumnsBsDto>

    @GET("api/v1/accounting/cost-centres/")
    suspend fun getCostCentres(): Response<List<CostCentreDto>>

    @POST("api/v1/accounting/cost-centres/")
    suspend fun addCostCentre(@Body body: Map<String, String>): Response<CostCentreDto>

    @PATCH("api/v1/accounting/cost-centres/{id}/")
    suspend fun updateCostCentre(
        @Path("id") id: String,
        @Body body: Map<String, @JvmSuppressWildcards Any>,
    ): Response<CostCentreDto>

    /**
     * The reply uses the same ColumnsPlDto as getMonthlyPl.
     */
    @GET("api/v1/accounting/reports/centre-pl/")
    suspend fun getCentrePl(
        @Query("from") from: String,
        @Query("to") to: String,
    ): Response<ColumnsPlDto>

    /**
     * Both filters are optional. With neither given, the entries endpoint is called with no
     * filter.
     */
    @GET("api/v1/accounting/entries/")
    suspend fun getEntries(
        @Query("source_id") sourceId: String? = null,
        @Query("voucher_id") voucherId: String? = null,
    ): Response<EntriesDto>

    /**
     * ?preview=1 is written into the relative URL itself, so it is always sent along with the
     * body. The reply is the entries as EntriesDto, not an invoice.
     */
    @POST("api/v1/sales/invoices/?preview=1")
    suspend fun previewInvoice(@Body request: CheckoutRequest): Response<EntriesDto>

    /**
     * Same pattern as previewInvoice, reusing the purchase create request.
     */
    @POST("api/v1/purchases/invoices/?preview=1")
    suspend fun previewPurchase(@Body request: CreatePurchaseInvoiceRequest): Response<EntriesDto>

    /**
     * The previews for receive and pay reuse PartyMoneyRequest, the body of receiveFromParty and
     * payParty, on the same paths with preview=1.
     */
    @POST("api/v1/parties/parties/{id}/collect_payment/?preview=1")
    suspend fun previewReceive(@Path("id") id: String, @Body body: PartyMoneyRequest): Response<EntriesDto>

    @POST("api/v1/parties/parties/{id}/pay_vendor/?preview=1")
    suspend fun previewPay(@Path("id") id: String, @Body body: PartyMoneyRequest): Response<EntriesDto>

    /**
     * All five filters are nullable strings and are left out when null. non_zero and parties take
     * whatever text the caller passes.
     */
    @GET("api/v1/accounting/ledgers/")
    suspend fun getLedgers(
        @Query("q") q: String? = null,
        @Query("nature") nature: String? = null,
        @Query("group_id") groupId: String? = null,
        @Query("non_zero") nonZero: String? = null,
        @Query("parties") parties: String? = null,
    ): Response<List<LedgerDto>>

    @POST("api/v1/accounting/ledgers/")
    suspend fun createLedger(@Body request: CreateLedgerRequest): Response<LedgerDto>

    /**
     * as_of is optional. When null, no date is sent.
     */
    @GET("api/v1/accounting/groups/summary/")
    suspend fun getGroupsSummary(@Query("as_of") asOf: String? = null): Response<List<GroupSummaryDto>>

    @POST("api/v1/accounting/ledgers/{id}/opening/")
    suspend fun setLedgerOpening(
        @Path("id") ledgerId: String,
        @Body request: OpeningBalanceRequest,
    ): Response<LedgerDto>

    /**
     * from and to are required. cost_centre, q, voucher_type and by are each added only when
     * non-null.
     */
    @GET("api/v1/accounting/ledgers/{id}/statement/")
    suspend fun getLedgerStatement(
        @Path("id") ledgerId: String,
        @Query("from") from: String,
        @Query("to") to: String,
        @Query("cost_centre") costCentre: String? = null,
        @Query("q") q: String? = null,
        @Query("voucher_type") voucherType: String? = null,
        @Query("by") by: String? = null,
    ): Response<LedgerStatementDto>

    @GET("api/v1/accounting/openings/")
    suspend fun getOpenings(): Response<OpeningsDto>

    /**
     * Saving returns the same OpeningsDto shape that the GET reads.
     */
    @POST("api/v1/accounting/openings/")
    suspend fun saveOpenings(@Body body: OpeningsRequest): Response<OpeningsDto>

    @GET("api/v1/accounting/period-locks/")
    suspend fun getPeriodLocks(): Response<List<PeriodLockDto>>

    @POST("api/v1/accounting/period-locks/")
    suspend fun lockPeriod(@Body request: PeriodLockRequest): Response<PeriodLockDto>

    @GET("api/v1/accounting/payment-modes/")
    suspend fun getPaymentModes(): Response<List<PaymentModeLedgerDto>>

    /**
     * PUT sends the full PaymentModesRequest and returns the resulting list.
     */
    @PUT("api/v1/accounting/payment-modes/")
    suspend fun updatePaymentModes(@Body body: PaymentModesRequest): Response<List<PaymentModeLedgerDto>>

    @GET("api/v1/accounting/cash-accounts/")
    suspend fun getCashAccounts(): Response<CashAccountsDto>

    @POST("api/v1/accounting/cash-accounts/")
    suspend fun setCashAccount(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<CashAccountsDto>

    /**
     * The reply is PostingRulesDto, the same type getPostingRules returns.
     */
    @POST("api/v1/accounting/default-accounts/")
    suspend fun setDefaultAccount(@Body body: Map<String, String>): Response<PostingRulesDto>

    @GET("api/v1/accounting/posting-rules/")
    suspend fun getPostingRules(): Response<PostingRulesDto>

    @POST("api/v1/accounting/posting-rules/")
    suspend fun savePostingRule(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<PostingRuleDto>

    /**
     * Response<Unit> discards any body, so success is read from the status alone.
     */
    @DELETE("api/v1/accounting/posting-rules/{id}/")
    suspend fun deletePostingRule(@Path("id") id: String): Response<Unit>

    @GET("api/v1/accounting/bank/")
    suspend fun getBankOverview(): Response<List<BankOverviewDto>>

    @GET("api/v1/accounting/bank/{id}/brs/")
    suspend fun getBankBrs(@Path("id") ledgerId: String): Response<BankBrsDto>

    /**
     * GET and POST share the statement path. The POST uploads a statement, the GET reads the
     * current reconciliation, and both return BankReconciliationDto.
     */
    @POST("api/v1/accounting/bank/{id}/statement/")
    suspend fun importBankStatement(
        @Path("id") ledgerId: String,
        @Body body: BankStatementUpload,
    ): Response<BankReconciliationDto>

    @GET("api/v1/accounting/bank/{id}/statement/")
    suspend fun getBankReconciliation(@Path("id") ledgerId: String): Response<BankReconciliationDto>

    @GET("api/v1/accounting/bank/lines/{id}/candidates/")
    suspend fun getBankCandidates(@Path("id") lineId: String): Response<List<BankBookLineDto>>

    /**
     * match, party and settlement below are fixed-path actions, each with its own typed body and a
     * BankStatementLineDto reply.
     */
    @POST("api/v1/accounting/bank/lines/{id}/match/")
    suspend fun matchBankLine(
        @Path("id") lineId: String,
        @Body body: BankMatchRequest,
    ): Response<BankStatementLineDto>

    @POST("api/v1/accounting/bank/lines/{id}/party/")
    suspend fun bookBankParty(
        @Path("id") lineId: String,
        @Body body: BankPartyRequest,
    ): Response<BankStatementLineDto>

    @POST("api/v1/accounting/bank/lines/{id}/settlement/")
    suspend fun bookBankSettlement(
        @Path("id") lineId: String,
        @Body body: BankSettlementRequest,
    ): Response<BankStatementLineDto>

    /**
     * action fills a path segment and is URL-encoded, so it names one segment under the line. The
     * body defaults to an empty map, which is sent as an empty JSON object.
     */
    @POST("api/v1/accounting/bank/lines/{id}/{action}/")
    suspend fun bankLineAction(
        @Path("id") lineId: String,
        @Path("action") action: String,
        @Body body: Map<String, String> = emptyMap(),
    ): Response<BankStatementLineDto>

    /**
     * The post action has its own method with a typed BankPostRequest, separate from
     * bankLineAction.
     */
    @POST("api/v1/accounting/bank/lines/{id}/post/")
    suspend fun postBankLine(
        @Path("id") lineId: String,
        @Body body: BankPostRequest,
    ): Response<BankStatementLineDto>

    @GET("api/v1/accounting/bank/lines/{id}/suggestions/")
    suspend fun getBankSuggestions(@Path("id") lineId: String): Response<List<BankSuggestionDto>>

    @GET("api/v1/accounting/books-check/")
    suspend fun getBooksCheck(): Response<BooksCheckDto>

    @GET("api/v1/accounting/vouchers/{id}/")
    suspend fun getVoucher(@Path("id") voucherId: String): Response<VoucherDetailDto>

    @POST("api/v1/accounting/vouchers/{id}/edit/")
    suspend fun editVoucher(
        @Path("id") voucherId: String,
        @Body request: EditVoucherRequest,
    ): Response<VoucherDto>

    /**
     * Reversal returns the new VoucherDto for the reversing entry request.
     */
    @POST("api/v1/accounting/vouchers/{id}/reverse/")
    suspend fun reverseVoucher(
        @Path("id") voucherId: String,
        @Body request: ReverseRequest,
    ): Response<VoucherDto>

    @GET("api/v1/purchases/invoices/{id}/")
    suspend fun getPurchaseInvoice(@Path("id") id: String): Response<PurchaseInvoiceResponse>

    /**
     * PUT with the full CreatePurchaseInvoiceRequest replaces the invoice rather than patching
     * fields.
     */
    @PUT("api/v1/purchases/invoices/{id}/")
    suspend fun updatePurchaseInvoice(
        @Path("id") id: String,
        @Body request: CreatePurchaseInvoiceRequest,
    ): Response<PurchaseInvoiceResponse>

    /**
     * This has the same path and result type as getInvoice.
     */
    @GET("api/v1/sales/invoices/{id}/")
    suspend fun getSalesInvoice(@Path("id") id: String): Response<InvoiceResponse>

    @GET("api/v1/parties/parties/{id}/open_bills/")
    suspend fun getOpenBills(@Path("id") id: String): Response<OpenBillsDto>

    /**
     * This shares the collect_payment path with collectPayment and uses the same body type as
     * previewReceive, without the preview flag.
     */
    @POST("api/v1/parties/parties/{id}/collect_payment/")
    suspend fun receiveFromParty(
        @Path("id") id: String,
        @Body body: PartyMoneyRequest,
    ): Response<PartyMoneyResponse>

    /**
     * This uses the same path and body as previewPay, without preview=1.
     */
    @POST("api/v1/parties/parties/{id}/pay_vendor/")
    suspend fun payParty(
        @Path("id") id: String,
        @Body body: PartyMoneyRequest,
    ): Response<PartyMoneyResponse>

    /**
     * year is an Int and is always sent.
     */
    @GET("api/v1/accounting/fixed-assets/")
    suspend fun getFixedAssets(@Query("year") year: Int): Response<AssetRegisterDto>

    @POST("api/v1/accounting/fixed-assets/")
    suspend fun addFixedAsset(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<Map<String, @JvmSuppressWildcards Any?>>

    /**
     * previewDepreciation and postDepreciation POST to the same path with the same map body type.
     * The two calls differ only in what the caller puts in the body and in how the reply is
     * decoded.
     */
    @POST("api/v1/accounting/fixed-assets/depreciate/")
    suspend fun previewDepreciation(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<DepreciationPreviewDto>

    @POST("api/v1/accounting/fixed-assets/depreciate/")
    suspend fun postDepreciation(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<Map<String, @JvmSuppressWildcards Any?>>

    /**
     * The undo request takes a string-map body, and the reply is an untyped map.
     */
    @POST("api/v1/accounting/fixed-assets/runs/{id}/undo/")
    suspend fun undoDepreciation(
        @Path("id") id: String,
        @Body body: Map<String, String>,
    ): Response<Map<String, @JvmSuppressWildcards Any?>>

    @POST("api/v1/accounting/fixed-assets/{id}/dispose/")
    suspend fun disposeAsset(@Path("id") id: String, @Body body: Map<String, @JvmSuppressWildcards Any?>): Response<Map<String, @JvmSuppressWildcards Any?>>

    @GET("api/v1/accounting/recurring/")
    suspend fun getRecurring(): Response<List<RecurringDto>>

    @POST("api/v1/accounting/recurring/")
    suspend fun addRecurring(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<RecurringDto>

    @PATCH("api/v1/accounting/recurring/{id}/")
    suspend fun updateRecurring(@Path("id") id: String, @Body body: Map<String, @JvmSuppressWildcards Any?>): Response<RecurringDto>

    @DELETE("api/v1/accounting/recurring/{id}/")
    suspend fun deleteRecurring(@Path("id") id: String): Response<Unit>

    /**
     * The body defaults to an empty map, so calling with only an id posts an empty JSON object.
     */
    @POST("api/v1/accounting/recurring/{id}/post/")
    suspend fun postRecurringNow(
        @Path("id") id: String,
        @Body body: Map<String, String> = emptyMap(),
    ): Response<RecurringPostDto>

    /**
     * kind and as_of are both required query values.
     */
    @GET("api/v1/accounting/reports/aging/")
    suspend fun getAging(
        @Query("kind") kind: String,
        @Query("as_of") asOf: String,
    ): Response<AgingDto>

    @POST("api/v1/hr/advances/")
    suspend fun giveAdvance(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<AdvanceResultDto>

    @GET("api/v1/accounting/settlements/")
    suspend fun getSettlements(): Response<SettlementsDto>

    @POST("api/v1/accounting/settlements/")
    suspend fun recordSettlement(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<SettlementResultDto>

    @GET("api/v1/hr/statutory/")
    suspend fun getStatutory(@Query("month") month: String): Response<StatutoryRegister>

    /**
     * This uses the same path as getStatutory. export defaults to csv, and the response is
     * streamed, so the caller must read and close the body.
     */
    @GET("api/v1/hr/statutory/")
    @Streaming
    suspend fun statutoryCsv(
        @Query("month") month: String,
        @Query("export") export: String = "csv",
    ): Response<ResponseBody>

    @POST("api/v1/hr/statutory/pay/")
    suspend fun payStatutory(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<Map<String, @JvmSuppressWildcards Any?>>

    @GET("api/v1/accounting/gst/2b/")
    suspend fun getGstr2b(@Query("period") period: String): Response<Gstr2bDto>

    /**
     * The 2B import has two forms on one path: this JSON upload, and importGstr2bFile below, which
     * sends a file and a named period part as multipart.
     */
    @POST("api/v1/accounting/gst/2b/")
    suspend fun importGstr2b(@Body body: Gstr2bUpload): Response<Gstr2bDto>

    @Multipart
    @POST("api/v1/accounting/gst/2b/")
    suspend fun importGstr2bFile(
        @Part file: MultipartBody.Part,
        @Part("period") period: RequestBody,
    ): Response<Gstr2bDto>

    /**
     * These use the keys start and end, not the start_date/end_date used by the sales GST calls.
     */
    @GET("api/v1/accounting/gst/settle/")
    suspend fun getGstSettlePlan(
        @Query("start") start: String,
        @Query("end") end: String,
    ): Response<GstSettlePlan>

    /**
     * Posting the settlement returns the GstSettlePlan shape that the GET returns.
     */
    @POST("api/v1/accounting/gst/settle/")
    suspend fun postGstSettle(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<GstSettlePlan>

    @POST("api/v1/sales/einvoice/response/")
    suspend fun uploadEInvoiceResponse(@Body body: EInvoiceUpload): Response<EInvoiceResultDto>

    /**
     * The image part has no name in the annotation, so the field name comes from the
     * MultipartBody.Part the caller builds. The reply is the updated product.
     */
    @Multipart
    @POST("api/v1/catalog/products/{id}/image/")
    suspend fun uploadProductImage(
        @Path("id") id: String,
        @Part image: MultipartBody.Part,
    ): Response<ProductCacheItemDto>

    @DELETE("api/v1/catalog/products/{id}/image/")
    suspend fun deleteProductImage(@Path("id") id: String): Response<Unit>

    @GET("api/v1/sales/einvoice/")
    suspend fun getEInvoices(
        @Query("from") from: String,
        @Query("to") to: String,
    ): Response<List<EInvoiceRowDto>>

    @GET("api/v1/accounting/gst/2b/lines/{id}/candidates/")
    suspend fun getGstr2bCandidates(@Path("id") lineId: String): Response<List<Gstr2bBillDto>>

    /**
     * The reply is the same LedgerDto list type as getLedgers.
     */
    @GET("api/v1/accounting/money-accounts/")
    suspend fun getMoneyAccounts(): Response<List<LedgerDto>>

    /**
     * direction is nullable but has no default, so every caller must pass it, and null drops it
     * from the query.
     */
    @GET("api/v1/accounting/cheques/")
    suspend fun getCheques(
        @Query("status") status: String,
        @Query("direction") direction: String?,
    ): Response<ChequeRegisterDto>

    @POST("api/v1/accounting/cheques/")
    suspend fun recordCheque(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<ChequeDto>

    /**
     * As with bankLineAction, action is one URL-encoded path segment, and the empty default body
     * is sent as {}.
     */
    @POST("api/v1/accounting/cheques/{id}/{action}/")
    suspend fun chequeAction(
        @Path("id") id: String,
        @Path("action") action: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?> = emptyMap(),
    ): Response<ChequeDto>

    /**
     * Both the request and the reply are flat string maps.
     */
    @POST("api/v1/tenants/print-link/")
    suspend fun printLink(@Body body: Map<String, String>): Response<Map<String, String>>

    @POST("api/v1/catalog/products/")
    suspend fun createProduct(@Body request: CreateProductRequest): Response<ProductCacheItemDto>

    /**
     * The update is a PATCH, yet it takes the full CreateProductRequest that create uses.
     */
    @PATCH("api/v1/catalog/products/{id}/")
    suspend fun updateProduct(@Path("id") id: String, @Body request: CreateProductRequest): Response<ProductCacheItemDto>

    @DELETE("api/v1/catalog/products/{id}/")
    suspend fun deleteProduct(@Path("id") id: String): Response<Unit>

    /**
     * An omitted body is sent as {}. saleId fills the id slot of the from-galdavio import path.
     */
    @POST("api/v1/purchases/invoices/from-galdavio/{id}/import/")
    suspend fun importGaldavioBill(
        @Path("id") saleId: String,
        @Body body: Map<String, String> = emptyMap(),
    ): Response<PurchaseInvoiceResponse>

    @GET("api/v1/purchases/invoices/from-galdavio/")
    suspend fun galdavioBills(): Response<List<GaldavioBillDto>>

    @POST("api/v1/hr/attendance/")
    suspend fun markAttendance(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<AttendanceMark>

    @GET("api/v1/hr/attendance/check-in/")
    suspend fun getCheckInState(): Response<CheckInState>

    /**
     * The body defaults to an empty map, so a plain check-in posts {}.
     */
    @POST("api/v1/hr/attendance/check-in/")
    suspend fun checkIn(@Body body: Map<String, @JvmSuppressWildcards Any?> = emptyMap()): Response<AttendanceMark>

    @GET("api/v1/hr/attendance/qr/")
    suspend fun getCheckInQr(): Response<CheckInQr>

    @GET("api/v1/hr/attendance/")
    suspend fun getAttendance(@Query("date") date: String): Response<List<AttendanceMark>>

    /**
     * employee_id is nullable without a default. Passing null leaves it out, and only month is
     * sent.
     */
    @GET("api/v1/hr/attendance/month/")
    suspend fun getAttendanceMonth(
        @Query("employee_id") employeeId: String?,
        @Query("month") month: String,
    ): Response<AttendanceMonth>

    @GET("api/v1/hr/employees/")
    suspend fun getEmployees(): Response<List<EmployeeDto>>

    @POST("api/v1/hr/employees/")
    suspend fun createEmployee(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<EmployeeDto>

    @PATCH("api/v1/hr/employees/{id}/")
    suspend fun updateEmployee(
        @Path("id") id: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<EmployeeDto>

    @GET("api/v1/hr/settings/")
    suspend fun getHrSettings(): Response<HrSettingsDto>

    @PATCH("api/v1/hr/settings/")
    suspend fun updateHrSettings(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<HrSettingsDto>

    /**
     * kind and id both fill path segments. signReceipt below adds sign/ to the same pair.
     */
    @GET("api/v1/hr/receipts/{kind}/{id}/")
    suspend fun getReceipt(
        @Path("kind") kind: String,
        @Path("id") id: String,
    ): Response<ReceiptDto>

    @POST("api/v1/hr/receipts/{kind}/{id}/sign/")
    suspend fun signReceipt(
        @Path("kind") kind: String,
        @Path("id") id: String,
        @Body body: Map<String, String>,
    ): Response<ReceiptDto>

    @DELETE("api/v1/purchases/invoices/{id}/")
    suspend fun deletePurchaseInvoice(@Path("id") id: String): Response<Unit>

    @POST("api/v1/purchases/invoices/")
    suspend fun createPurchaseInvoice(@Body request: CreatePurchaseInvoiceRequest): Response<PurchaseInvoiceResponse>

    /**
     * Finalising takes no body, and the invoice id in the path is all that is sent.
     */
    @POST("api/v1/purchases/invoices/{id}/finalize/")
    suspend fun finalizePurchaseInvoice(@Path("id") id: String): Response<PurchaseInvoiceResponse>

    /**
     * The invoice id goes in the path, and the return lines go in SalesReturnRequest.
     */
    @POST("api/v1/sales/invoices/{id}/return_sale/")
    suspend fun returnSale(
        @Path("id") invoiceId: String,
        @Body request: SalesReturnRequest,
    ): Response<SalesReturnResponse>

    @POST("api/v1/purchases/invoices/{id}/return_goods/")
    suspend fun returnPurchaseGoods(
        @Path("id") invoiceId: String,
        @Body request: PurchaseReturnRequest,
    ): Response<PurchaseReturnResponse>

    /**
     * createPartyRaw below POSTs to the same path with an untyped map and decodes a different DTO.
     */
    @POST("api/v1/parties/parties/")
    suspend fun createParty(@Body request: CreatePartyRequest): Response<PartyDto>

    @POST("api/v1/parties/parties/")
    suspend fun createPartyRaw(@Body fields: Map<String, @JvmSuppressWildcards Any?>): Response<PartyDetailDto>

    /**
     * from and to are optional, and each is dropped when null.
     */
    @GET("api/v1/parties/parties/{id}/statement/")
    suspend fun getPartyStatement(
        @Path("id") id: String,
        @Query("from") from: String? = null,
        @Query("to") to: String? = null,
    ): Response<PartyStatementDto>

    /**
     * status is optional. Without it, trips are requested unfiltered.
     */
    @GET("api/v1/distribution/trips/")
    suspend fun getTrips(@Query("status") status: String? = null): Response<List<TripDto>>

    @GET("api/v1/distribution/trips/{id}/")
    suspend fun getTrip(@Path("id") id: String): Response<TripSheetDto>

    /**
     * branch_id, from and to are all required here.
     */
    @GET("api/v1/distribution/trips/candidates/")
    suspend fun getTripCandidates(
        @Query("branch_id") branchId: String,
        @Query("from") from: String,
        @Query("to") to: String,
    ): Response<List<TripCandidateDto>>

    @POST("api/v1/distribution/trips/")
    suspend fun createTrip(@Body body: CreateTripRequest): Response<TripSheetDto>

    @PATCH("api/v1/distribution/trips/{id}/")
    suspend fun updateTrip(
        @Path("id") id: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<TripSheetDto>

    /**
     * Bills are added through a map body, and the updated TripSheetDto is returned.
     */
    @POST("api/v1/distribution/trips/{id}/add-bills/")
    suspend fun addTripBills(
        @Path("id") id: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<TripSheetDto>

    /**
     * The body defaults to empty, so dispatch usually posts {}. cancelTrip follows the same
     * pattern.
     */
    @POST("api/v1/distribution/trips/{id}/dispatch/")
    suspend fun dispatchTrip(
        @Path("id") id: String,
        @Body body: Map<String, String> = emptyMap(),
    ): Response<TripSheetDto>

    @POST("api/v1/distribution/trips/{id}/pick/")
    suspend fun pickTripItem(
        @Path("id") id: String,
        @Body body: TripPickRequest,
    ): Response<TripSheetDto>

    /**
     * Both the trip id and the bill id are path segments, and the stop details go in
     * TripStopRequest.
     */
    @POST("api/v1/distribution/trips/{id}/bills/{bill}/record/")
    suspend fun recordTripStop(
        @Path("id") id: String,
        @Path("bill") billId: String,
        @Body body: TripStopRequest,
    ): Response<TripSheetDto>

    @POST("api/v1/distribution/trips/{id}/settle/")
    suspend fun settleTrip(
        @Path("id") id: String,
        @Body body: TripSettleRequest,
    ): Response<TripSheetDto>

    @POST("api/v1/distribution/trips/{id}/cancel/")
    suspend fun cancelTrip(
        @Path("id") id: String,
        @Body body: Map<String, String> = emptyMap(),
    ): Response<TripSheetDto>

    /**
     * active is a nullable string and is omitted when null.
     */
    @GET("api/v1/distribution/drivers/")
    suspend fun getDrivers(@Query("active") active: String? = null): Response<List<DriverDto>>

    @POST("api/v1/distribution/drivers/")
    suspend fun createDriver(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<DriverDto>

    /**
     * The driver update is a PATCH with an untyped nullable-value map, like updateEmployee.
     */
    @PATCH("api/v1/distribution/drivers/{id}/")
    suspend fun updateDriver(
        @Path("id") id: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<DriverDto>
}

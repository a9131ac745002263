/*
 * Declares the Retrofit endpoints this point-of-sale client calls, plus helpers that turn a failed
 * response into a readable message. Each endpoint is a suspend function returning Response<T>, so
 * an HTTP error status comes back as a value rather than an exception. A non-2xx response can then
 * go to problem or problemDetail, which read its error body once to get a message and, for
 * problemDetail, a machine code. neverReachedServer covers the other case, where the call throws
 * because it never reached the server. Paths are relative and resolve against the base URL of the
 * Retrofit instance that builds this interface, and most request bodies are untyped maps written
 * out as JSON objects.
 */
package com.galdavio.pos.data.remote

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.galdavio.pos.data.store.CustomFieldDef
import com.galdavio.pos.ui.reports.SalesBySalesmanDto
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
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * Retrofit builds a proxy from these annotations, where each annotation fixes the verb and the
 * path. Kotlin fills in default arguments at the call site before the proxy sees the call, so
 * omitting page_size on branches still sends page_size=100.
 */
interface GrowthApi {
    /**
     * Decodes a bare JSON array into a list, unlike challans, which reads the same resource
     * through the paginated wrapper.
     */
    @GET("api/v1/orders/challans/approvals-due/")
    suspend fun approvalsDue(): Response<List<ChallanDto>>

    @POST("api/v1/tenants/users/")
    suspend fun addLogin(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<UserDto>

    /**
     * The reply is kept as a raw Gson JsonElement, so the caller picks out whatever fields it
     * needs without a fixed DTO.
     */
    @POST("api/v1/catalog/products/{id}/adjust_stock/")
    suspend fun adjustStock(
        @Path("id") id: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<JsonElement>

    /**
     * saveAppearance writes to this same route with PATCH and gets back the same AppearanceDto
     * shape.
     */
    @GET("api/v1/tenants/users/me/appearance/")
    suspend fun appearance(): Response<AppearanceDto>

    @GET("api/v1/audits/rules/")
    suspend fun auditRules(): Response<List<AuditRule>>

    @GET("api/v1/audits/settings/")
    suspend fun auditSettings(): Response<AuditSettingsDto>

    @POST("api/v1/audits/suggest/")
    suspend fun auditSuggest(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<AuditSuggestions>

    @POST("api/v1/orders/challans/bill/")
    suspend fun billChallans(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<BillManyDto>

    @POST("api/v1/orders/sales-orders/bill/")
    suspend fun billSalesOrders(
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<BillManyDto>

    /**
     * Shares its route with uploadLogo, so DELETE removes what the multipart POST stores.
     * Response<Unit> makes Retrofit discard any body.
     */
    @DELETE("api/v1/tenants/business-logo/")
    suspend fun removeLogo(): Response<Unit>

    @GET("api/v1/tenants/backup-status/")
    suspend fun backupStatus(): Response<BackupStatus>

    @GET("api/v1/accounting/bank/")
    suspend fun bankAccounts(): Response<List<BankOverviewDto>>

    @GET("api/v1/tenants/branches/overview/")
    suspend fun branchOverview(): Response<BranchOverview>

    // ─── Branches ───
    @GET("api/v1/tenants/branches/")
    suspend fun branches(
        @Query("page_size") size: Int = 100,
    ): Response<PaginatedResponse<BranchFull>>

    /**
     * Sends no request body at all, unlike cancelSalesOrder and cancelTransfer, which send a map.
     */
    @POST("api/v1/payments/requests/{id}/cancel/")
    suspend fun cancelPaymentRequest(@Path("id") id: String): Response<PaymentRequestDto>

    /**
     * The body defaults to an empty map, so a caller can cancel without extra fields, and the
     * request still carries an empty JSON object.
     */
    @POST("api/v1/orders/sales-orders/{id}/cancel/")
    suspend fun cancelSalesOrder(
        @Path("id") id: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?> = emptyMap(),
    ): Response<SalesOrderDto>

    @POST("api/v1/catalog/stock-transfers/{id}/cancel/")
    suspend fun cancelTransfer(
        @Path("id") id: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?> = emptyMap(),
    ): Response<TransferDto>

    @POST("api/v1/tenants/cash-movements/")
    suspend fun cashDrop(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<JsonElement>

    /**
     * Both dates are required strings sent as written; no format is checked before the request
     * goes out.
     */
    @GET("api/v1/accounting/reports/cash-flow/")
    suspend fun cashFlow(
        @Query("from") from: String,
        @Query("to") to: String,
    ): Response<CashFlowDto>

    @GET("api/v1/catalog/categories/")
    suspend fun categoryList(): Response<List<CategoryDto>>

    // Challan print sheet (copies=3 default).
    @GET("api/v1/orders/challans/print/")
    suspend fun challanPrint(
        @Query("ids") ids: String,
        @Query("copies") copies: Int = 3,
    ): Response<ResponseBody>

    @POST("api/v1/orders/challans/{id}/return/")
    suspend fun challanReturn(
        @Path("id") id: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<ChallanDto>

    @GET("api/v1/orders/challans/")
    suspend fun challans(
        @Query("status") status: String? = null,
    ): Response<PaginatedResponse<ChallanDto>>

    /**
     * Edits a user by id with PATCH, while addLogin creates one on the same collection with POST.
     */
    @PATCH("api/v1/tenants/users/{id}/")
    suspend fun changeLogin(
        @Path("id") id: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<UserDto>

    @POST("api/v1/orders/purchase-orders/{id}/change/")
    suspend fun changePurchaseOrder(
        @Path("id") id: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<PurchaseOrderDto>

    @POST("api/v1/orders/sales-orders/{id}/change/")
    suspend fun changeSalesOrder(
        @Path("id") id: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<SalesOrderDto>

    /**
     * A POST with no body parameter at all; Retrofit still sends an empty request body, because a
     * POST needs one.
     */
    @POST("api/v1/storefront/settings/check-domain/")
    suspend fun checkShopDomain(): Response<OnlineShopDto>

    /**
     * Creating a sales invoice is a POST to the invoices collection; quote uses the quote
     * sub-route with the same kind of map body.
     */
    @POST("api/v1/sales/invoices/")
    suspend fun checkout(
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<InvoiceResponse>

    /**
     * Shares its route with dayClose: GET reads the day-close sheet and this POST submits it. The
     * Kotlin name branchId is bound to the {id} segment.
     */
    @POST("api/v1/tenants/branches/{id}/day-close/")
    suspend fun closeDay(
        @Path("id") branchId: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<DayCloseSheetDto>

    @GET("api/v1/catalog/conversions/")
    suspend fun conversions(): Response<List<ConversionDto>>

    /**
     * action fills a whole path segment. Retrofit percent-encodes path values, so a slash inside
     * action becomes %2F instead of starting a new segment.
     */
    @POST("api/v1/audits/counts/{id}/{action}/")
    suspend fun countAction(
        @Path("id") id: String,
        @Path("action") action: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?> = emptyMap(),
    ): Response<StockCountDto>

    @GET("api/v1/audits/reports/coverage/")
    suspend fun countCoverage(
        @Query("branch_id") branchId: String? = null,
    ): Response<CoverageReport>

    @GET("api/v1/tenants/counters/review/")
    suspend fun counterReview(): Response<CounterReviewResponseDto>

    // ─── Crash reporting ───
    @POST("api/v1/support/crash/")
    suspend fun crash(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<Unit>

    @POST("api/v1/tenants/branches/")
    suspend fun createBranch(
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<BranchFull>

    @POST("api/v1/orders/challans/")
    suspend fun createChallan(
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<ChallanDto>

    @POST("api/v1/catalog/conversions/")
    suspend fun createConversion(
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<ConversionDto>

    @POST("api/v1/parties/customer-types/")
    suspend fun createCustomerType(
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<CustomerTypeDto>

    @POST("api/v1/catalog/price-lists/")
    suspend fun createPriceList(
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<PriceListDto>

    // POs
    @POST("api/v1/orders/purchase-orders/")
    suspend fun createPurchaseOrder(
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<PurchaseOrderDto>

    @POST("api/v1/orders/sales-orders/")
    suspend fun createSalesOrder(
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<SalesOrderDto>

    /**
     * Takes a typed SchemeDto, so the whole object is serialized, whereas updateScheme sends only
     * the keys placed in its map.
     */
    @POST("api/v1/catalog/schemes/")
    suspend fun createScheme(
        @Body body: SchemeDto,
    ): Response<SchemeDto>

    @POST("api/v1/catalog/units/")
    suspend fun createUnit(
        @Body body: ProductUnitDto,
    ): Response<ProductUnitDto>

    @GET("api/v1/tenants/custom-fields/")
    suspend fun customFields(): Response<List<CustomFieldDef>>

    @GET("api/v1/parties/customer-types/")
    suspend fun customerTypes(): Response<List<CustomerTypeDto>>

    @GET("api/v1/tenants/branches/{id}/day-close/")
    suspend fun dayClose(@Path("id") branchId: String): Response<DayCloseSheetDto>

    @DELETE("api/v1/parties/customer-types/{id}/")
    suspend fun deleteCustomerType(@Path("id") id: String): Response<Unit>

    @DELETE("api/v1/catalog/price-lists/{id}/")
    suspend fun deletePriceList(@Path("id") id: String): Response<Unit>

    // Schemes
    @DELETE("api/v1/catalog/schemes/{id}/")
    suspend fun deleteScheme(@Path("id") id: String): Response<Unit>

    @DELETE("api/v1/catalog/units/{id}/")
    suspend fun deleteUnit(@Path("id") id: String): Response<Unit>

    /**
     * The reply is decoded into an untyped map. With Gson, any JSON number in such a map arrives
     * as Double, so a stored 30 reads back as 30.0.
     */
    @GET("api/v1/sales/einvoice/api-settings/")
    suspend fun einvoiceApi(): Response<Map<String, @JvmSuppressWildcards Any?>>

    @GET("api/v1/sales/ewaybills/")
    suspend fun ewayBills(): Response<List<EWayBillDto>>

    @POST("api/v1/sales/ewaybills/{id}/cancel/")
    suspend fun ewayCancel(
        @Path("id") id: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<EWayBillDto>

    @GET("api/v1/sales/ewaybills/{id}/json/")
    @Streaming
    suspend fun ewayJson(
        @Path("id") id: String,
    ): Response<ResponseBody>

    @POST("api/v1/sales/ewaybills/{id}/number/")
    suspend fun ewayNumber(
        @Path("id") id: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<EWayBillDto>

    /**
     * If the caller gives no days value, days=30 is sent; the parameter is a non-null Int, so it
     * is always present in the query.
     */
    @GET("api/v1/sales/ewaybills/pending/")
    suspend fun ewayPending(
        @Query("days") days: Int = 30,
    ): Response<List<EWayPending>>

    /**
     * within is required, and branch_id is dropped when null. returnExpiring POSTs to this same
     * route.
     */
    @GET("api/v1/catalog/batches/expiry-returns/")
    suspend fun expiryReturns(
        @Query("within") within: Int,
        @Query("branch_id") branchId: String? = null,
    ): Response<List<ExpiryGroup>>

    @GET("api/v1/tenants/export/")
    @Streaming
    suspend fun exportAll(): Response<ResponseBody>

    // ─── Distribution / field sales ───
    @POST("api/v1/distribution/beats/")
    suspend fun fieldAddBeat(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<FieldBeatDto>

    @POST("api/v1/distribution/salesmen/")
    suspend fun fieldAddSalesman(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<FieldSalesmanDto>

    @POST("api/v1/distribution/field/shops/")
    suspend fun fieldAddShop(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<FieldShopDto>

    @GET("api/v1/distribution/beats/")
    suspend fun fieldBeats(
        @Query("salesman_id") salesmanId: String? = null,
    ): Response<List<FieldBeatDto>>

    @POST("api/v1/distribution/field/visits/")
    suspend fun fieldCheckIn(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<FieldVisitDto>

    @POST("api/v1/distribution/field/collect/")
    suspend fun fieldCollect(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<FieldReceiptDto>

    /**
     * Each date bound is optional on its own; with both null, the query carries no date range.
     */
    @GET("api/v1/distribution/field/collections/")
    suspend fun fieldCollections(
        @Query("from") from: String? = null,
        @Query("to") to: String? = null,
    ): Response<FieldCollectionsDto>

    @DELETE("api/v1/distribution/beats/{id}/")
    suspend fun fieldDeleteBeat(@Path("id") id: String): Response<Unit>

    @PATCH("api/v1/distribution/beats/{id}/")
    suspend fun fieldEditBeat(
        @Path("id") id: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<FieldBeatDto>

    @PATCH("api/v1/distribution/salesmen/{id}/")
    suspend fun fieldEditSalesman(
        @Path("id") id: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<FieldSalesmanDto>

    // ─── Field-sales handovers ───
    @POST("api/v1/distribution/field/handovers/")
    suspend fun fieldHandover(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<FieldHandoverDto>

    /**
     * A POST that sends a handover map for checking and returns a HandoverCheckDto; it is separate
     * from fieldHandover, which posts to the collection itself.
     */
    @POST("api/v1/distribution/field/handovers/check/")
    suspend fun fieldHandoverCheck(
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<HandoverCheckDto>

    @GET("api/v1/distribution/field/handovers/")
    suspend fun fieldHandovers(
        @Query("salesman_id") salesmanId: String? = null,
    ): Response<List<FieldHandoverDto>>

    @GET("api/v1/distribution/field/orders/{id}/")
    suspend fun fieldOrder(@Path("id") id: String): Response<FieldOrderDto>

    @GET("api/v1/distribution/field/orders/")
    suspend fun fieldOrders(@Query("status") status: String? = null): Response<List<FieldOrderDto>>

    @POST("api/v1/distribution/field/orders/quote/")
    suspend fun fieldQuote(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<FieldQuoteDto>

    @GET("api/v1/distribution/salesmen/")
    suspend fun fieldSalesmen(): Response<List<FieldSalesmanDto>>

    @POST("api/v1/distribution/field/orders/")
    suspend fun fieldSendOrder(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<FieldOrderDto>

    @GET("api/v1/distribution/field/shops/{id}/")
    suspend fun fieldShop(@Path("id") id: String): Response<FieldShopDto>

    // The action name is part of the path.
    @POST("api/v1/distribution/field/shops/{id}/{action}/")
    suspend fun fieldShopAction(
        @Path("id") id: String,
        @Path("action") action: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?> = emptyMap(),
    ): Response<JsonElement>

    @GET("api/v1/distribution/field/shops/{id}/bills/")
    suspend fun fieldShopBills(@Path("id") id: String): Response<FieldBillsDto>

    @POST("api/v1/distribution/field/shops/{id}/photo/")
    @Multipart
    suspend fun fieldShopPhoto(
        @Path("id") id: String,
        @Part photo: MultipartBody.Part,
    ): Response<FieldShopDto>

    /**
     * q and approval are omitted when null, while limit is always sent and defaults to 100.
     */
    @GET("api/v1/distribution/field/shops/")
    suspend fun fieldShops(
        @Query("q") q: String? = null,
        @Query("approval") approval: String? = null,
        @Query("limit") limit: Int = 100,
    ): Response<List<FieldShopDto>>

    @GET("api/v1/distribution/field/today/")
    suspend fun fieldToday(): Response<FieldTodayDto>

    @PATCH("api/v1/distribution/field/visits/{id}/")
    suspend fun fieldVisitUpdate(
        @Path("id") id: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<FieldVisitDto>

    /**
     * The four filters are independent, so passing only partyId sends just ?party_id=... and
     * leaves the rest out.
     */
    @GET("api/v1/distribution/field/visits/")
    suspend fun fieldVisits(
        @Query("from") from: String? = null,
        @Query("to") to: String? = null,
        @Query("salesman_id") salesmanId: String? = null,
        @Query("party_id") partyId: String? = null,
    ): Response<List<FieldVisitDto>>

    /**
     * Returns the paginated wrapper on the same users collection that addLogin posts to.
     */
    @GET("api/v1/tenants/users/")
    suspend fun firmUsers(): Response<PaginatedResponse<UserDto>>

    /**
     * The Kotlin name invoiceId fills {id}, and the body defaults to an empty map.
     */
    @POST("api/v1/sales/einvoice/{id}/generate/")
    suspend fun generateIrn(
        @Path("id") invoiceId: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?> = emptyMap(),
    ): Response<JsonElement>

    /**
     * fy is sent as a plain integer, and the report comes back as a raw JsonElement.
     */
    @GET("api/v1/sales/invoices/gstr9/")
    suspend fun gstr9(
        @Query("fy") fy: Int,
    ): Response<JsonElement>

    /**
     * The Kotlin names from and to go out as start_date and end_date; salesBySalesman and tds194q
     * map their dates the same way.
     */
    @GET("api/v1/sales/invoices/h1-register/")
    suspend fun h1Register(
        @Query("start_date") from: String,
        @Query("end_date") to: String,
    ): Response<H1Register>

    // Same route as h1Register, exported as CSV.
    @GET("api/v1/sales/invoices/h1-register/")
    @Streaming
    suspend fun h1RegisterCsv(
        @Query("start_date") from: String,
        @Query("end_date") to: String,
        @Query("export") export: String = "csv",
    ): Response<ResponseBody>

    /**
     * commit and party_type travel as named text parts beside the file. mapping defaults to null,
     * and Retrofit omits a null part from the multipart body entirely.
     */
    @POST("api/v1/imports/{kind}/")
    @Multipart
    suspend fun importFile(
        @Path("kind") kind: String,
        @Part file: MultipartBody.Part,
        @Part("commit") commit: RequestBody,
        @Part("party_type") partyType: RequestBody,
        @Part("mapping") mapping: RequestBody? = null,
    ): Response<ImportResult>

    /**
     * kind fills the path segment, matching the {kind} that importFile posts to.
     */
    @GET("api/v1/imports/template/{kind}/")
    @Streaming
    suspend fun importTemplate(
        @Path("kind") kind: String,
    ): Response<ResponseBody>

    /**
     * limit defaults to 1, so a call without it asks for a single price-history entry for the
     * product.
     */
    @GET("api/v1/purchases/invoices/price_history/")
    suspend fun itemPriceHistory(
        @Query("product") productId: String,
        @Query("limit") limit: Int = 1,
    ): Response<JsonElement>

    @POST("api/v1/tenants/shifts/{id}/keep_short/")
    suspend fun keepShort(@Path("id") shiftId: String): Response<Unit>

    @GET("api/v1/licensing/")
    suspend fun licence(): Response<LicenceStateDto>

    @POST("api/v1/licensing/claims/")
    suspend fun licenceClaim(
        @Body body: Map<String, String>,
    ): Response<LicenceStateDto>

    /**
     * extra is a non-null Int defaulting to 0, so it is always sent, as extra=0 when the caller
     * omits it.
     */
    @GET("api/v1/licensing/pay/")
    suspend fun licencePay(
        @Query("plan") plan: String,
        @Query("period") period: String,
        @Query("extra") extra: Int = 0,
    ): Response<PlanPayDto>

    @GET("api/v1/audits/reports/losses/")
    suspend fun lossReport(
        @Query("from") from: String,
        @Query("to") to: String,
        @Query("branch_id") branchId: String? = null,
    ): Response<LossReport>

    @POST("api/v1/payments/requests/{id}/test-paid/")
    suspend fun markTestPaid(
        @Path("id") id: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?> = emptyMap(),
    ): Response<PaymentRequestDto>

    // The sales-orders route with the source pinned to online orders.
    @GET("api/v1/orders/sales-orders/?source=ONLINE")
    suspend fun onlineOrders(
        @Query("status") status: String?,
    ): Response<PaginatedResponse<SalesOrderDto>>

    @GET("api/v1/storefront/settings/")
    suspend fun onlineSettings(): Response<OnlineShopDto>

    @GET("api/v1/storefront/waiting/")
    suspend fun onlineWaiting(): Response<OnlineWaitingDto>

    @POST("api/v1/support/tickets/")
    @Multipart
    suspend fun openTicket(
        @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part attachment: MultipartBody.Part?,
    ): Response<SupportTicketDto>

    @POST("api/v1/orders/sales-orders/{id}/stage/")
    suspend fun orderStage(
        @Path("id") id: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<SalesOrderDto>

    @POST("api/v1/payments/requests/")
    suspend fun paymentRequest(
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<PaymentRequestDto>

    /**
     * The Kotlin name checkoutUuid is sent as client_uuid and is required, so this lookup always
     * filters by it.
     */
    @GET("api/v1/payments/requests/")
    suspend fun paymentRequests(
        @Query("client_uuid") checkoutUuid: String,
    ): Response<List<PaymentRequestDto>>

    @GET("api/v1/payments/settings/")
    suspend fun paymentSettings(): Response<PaymentSettings>

    @GET("api/v1/payments/requests/{id}/")
    suspend fun paymentStatus(
        @Path("id") id: String,
    ): Response<PaymentRequestDto>

    @POST("api/v1/sales/ewaybills/")
    suspend fun prepareEway(
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<JsonElement>

    @GET("api/v1/catalog/price-lists/{id}/items/")
    suspend fun priceListItems(@Path("id") id: String): Response<List<PriceListItemDto>>

    /**
     * Asks for up to 200 rows per page, while branches asks for 100 and schemes also asks for 200.
     */
    @GET("api/v1/catalog/price-lists/")
    suspend fun priceLists(
        @Query("page_size") size: Int = 200,
    ): Response<PaginatedResponse<PriceListDto>>

    @GET("api/v1/catalog/products/pricing-cache/")
    suspend fun pricingCache(): Response<PricingCache>

    /**
     * Reads the product detail route but decodes it into CustomValuesDto. Gson skips JSON fields
     * that the target type does not declare.
     */
    @GET("api/v1/catalog/products/{id}/")
    suspend fun productCustomFields(@Path("id") id: String): Response<CustomValuesDto>

    @POST("api/v1/purchases/invoices/")
    suspend fun purchaseBill(
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<JsonElement>

    @DELETE("api/v1/orders/purchase-orders/{id}/")
    suspend fun deletePurchaseOrder(@Path("id") id: String): Response<Unit>

    /**
     * Streams the order's calendar file raw; the caller closes the body once the bytes are saved.
     */
    @Streaming
    @GET("api/v1/orders/purchase-orders/{id}/ics/")
    suspend fun purchaseOrderIcs(@Path("id") id: String): Response<ResponseBody>

    @Streaming
    @GET("api/v1/orders/purchase-orders/{id}/pdf/")
    suspend fun purchaseOrderPdf(@Path("id") id: String): Response<ResponseBody>

    @GET("api/v1/orders/purchase-orders/{id}/message/")
    suspend fun purchaseOrderMessage(@Path("id") id: String): Response<OrderMessage>

    @GET("api/v1/orders/purchase-orders/")
    suspend fun purchaseOrders(
        @Query("status") status: String? = null,
    ): Response<PaginatedResponse<PurchaseOrderDto>>

    /**
     * One request returns a list of purchase orders rather than a single order.
     */
    @POST("api/v1/orders/purchase-orders/from-reorder/")
    suspend fun purchaseOrdersFromReorder(
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<List<PurchaseOrderDto>>

    @POST("api/v1/sales/invoices/quote/")
    suspend fun quote(
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<JsonElement>

    @POST("api/v1/catalog/stock-transfers/{id}/receive/")
    suspend fun receiveTransfer(
        @Path("id") id: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<TransferDto>

    @POST("api/v1/payments/remind/{party}/")
    suspend fun remind(
        @Path("party") partyId: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?> = emptyMap(),
    ): Response<ReminderSent>

    @GET("api/v1/payments/reminders/")
    suspend fun reminders(): Response<List<ReminderLog>>

    /**
     * branchId is nullable with no default, so every call site must pass it, and null drops the
     * filter. cover defaults to 14.
     */
    @GET("api/v1/orders/purchase-orders/suggestions/")
    suspend fun reorderSuggestions(
        @Query("branch_id") branchId: String?,
        @Query("cover") cover: Int = 14,
    ): Response<List<ReorderRowDto>>

    @Multipart
    @POST("api/v1/support/tickets/{id}/")
    suspend fun reply(
        @Path("id") id: String,
        @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part attachment: MultipartBody.Part?,
    ): Response<SupportTicketDto>

    @GET("api/v1/orders/sales-orders/reserved/")
    suspend fun reservedOnOrders(
        @Query("branch_id") branchId: String?,
    ): Response<Map<String, String>>

    /**
     * Retrofit percent-encodes query values, so a code containing spaces or + reaches the server
     * intact.
     */
    @GET("api/v1/catalog/products/resolve/")
    suspend fun resolveBarcode(
        @Query("code") code: String,
    ): Response<JsonElement>

    @POST("api/v1/catalog/batches/expiry-returns/")
    suspend fun returnExpiring(
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<List<DebitNoteMade>>

    @GET("api/v1/sales/invoices/by_salesman/")
    suspend fun salesBySalesman(
        @Query("start_date") from: String,
        @Query("end_date") to: String,
    ): Response<SalesBySalesmanDto>

    @GET("api/v1/orders/sales-orders/")
    suspend fun salesOrders(
        @Query("status") status: String? = null,
    ): Response<PaginatedResponse<SalesOrderDto>>

    @PATCH("api/v1/tenants/users/me/appearance/")
    suspend fun saveAppearance(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<AppearanceDto>

    @PATCH("api/v1/audits/settings/")
    suspend fun saveAuditSettings(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<AuditSettingsDto>

    /**
     * A PUT of the same untyped map shape that einvoiceApi reads, so numbers in the reply come
     * back as Double here too.
     */
    @PUT("api/v1/sales/einvoice/api-settings/")
    suspend fun saveEinvoiceApi(
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<Map<String, @JvmSuppressWildcards Any?>>

    @PATCH("api/v1/storefront/settings/")
    suspend fun saveOnlineSettings(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<OnlineShopDto>

    @PUT("api/v1/payments/settings/")
    suspend fun savePaymentSettings(
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<PaymentSettings>

    /**
     * A PUT on the same items route that priceListItems reads with GET.
     */
    @PUT("api/v1/catalog/price-lists/{id}/items/")
    suspend fun savePriceListItems(
        @Path("id") id: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<List<PriceListItemDto>>

    @GET("api/v1/catalog/schemes/")
    suspend fun schemes(
        @Query("page_size") size: Int = 200,
    ): Response<PaginatedResponse<SchemeDto>>

    @POST("api/v1/tenants/users/approve/")
    suspend fun selfApprove(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<UserDto>

    @POST("api/v1/catalog/stock-transfers/")
    suspend fun sendTransfer(
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<TransferDto>

    @POST("api/v1/orders/purchase-orders/{id}/status/")
    suspend fun setPurchaseOrderStatus(
        @Path("id") id: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<PurchaseOrderDto>

    @POST("api/v1/payments/upi-accounts/")
    suspend fun setUpiId(
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<UpiAccountsDto>

    @GET("api/v1/sales/invoices/{id}/share/")
    suspend fun shareBill(
        @Path("id") id: String,
    ): Response<BillShareDto>

    @GET("api/v1/tenants/shifts/shortages/")
    suspend fun shiftShortages(): Response<ShortagesResponse>

    @GET("api/v1/audits/reports/staff/")
    suspend fun staffChecks(
        @Query("from") from: String,
        @Query("to") to: String,
        @Query("branch_id") branchId: String? = null,
    ): Response<StaffChecks>

    // ─── Stock audits ───
    @POST("api/v1/audits/counts/")
    suspend fun startCount(
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<StockCountDto>

    @GET("api/v1/audits/counts/{id}/")
    suspend fun stockCount(
        @Path("id") id: String,
    ): Response<StockCountDto>

    @GET("api/v1/audits/counts/")
    suspend fun stockCounts(
        @Query("status") status: String? = null,
    ): Response<List<StockCountDto>>

    /**
     * Unlike most branch filters here, branchId is a required non-null string, so this request
     * always names a branch.
     */
    @GET("api/v1/catalog/products/insights/")
    suspend fun stockInsights(
        @Query("days") days: Int,
        @Query("branch_id") branchId: String,
    ): Response<InsightsDto>

    @GET("api/v1/catalog/products/{id}/substitutes/")
    suspend fun substitutes(
        @Path("id") productId: String,
        @Query("branch_id") branchId: String? = null,
    ): Response<List<SubstituteDto>>

    @GET("api/v1/support/contact/")
    suspend fun supportContact(): Response<SupportContact>

    @GET("api/v1/purchases/invoices/tds-194q/")
    suspend fun tds194q(
        @Query("start_date") from: String,
        @Query("end_date") to: String,
    ): Response<TdsRegister>

    @POST("api/v1/purchases/invoices/tds_preview/")
    suspend fun tdsPreview(
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<TdsPreviewDto>

    @GET("api/v1/support/tickets/{id}/")
    suspend fun ticket(
        @Path("id") id: String,
    ): Response<SupportTicketDto>

    @GET("api/v1/support/tickets/")
    suspend fun tickets(): Response<SupportTickets>

    @GET("api/v1/catalog/stock-transfers/")
    suspend fun transfers(
        @Query("status") status: String? = null,
    ): Response<PaginatedResponse<TransferDto>>

    /**
     * product_id is required, so units are always listed for one product.
     */
    @GET("api/v1/catalog/units/")
    suspend fun units(
        @Query("product_id") productId: String,
    ): Response<PaginatedResponse<ProductUnitDto>>

    @PATCH("api/v1/tenants/branches/{id}/")
    suspend fun updateBranch(
        @Path("id") id: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<BranchFull>

    @PATCH("api/v1/parties/customer-types/{id}/")
    suspend fun updateCustomerType(
        @Path("id") id: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<CustomerTypeDto>

    @PATCH("api/v1/catalog/price-lists/{id}/")
    suspend fun updatePriceList(
        @Path("id") id: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<PriceListDto>

    @PATCH("api/v1/catalog/schemes/{id}/")
    suspend fun updateScheme(
        @Path("id") id: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<SchemeDto>

    @PATCH("api/v1/catalog/units/{id}/")
    suspend fun updateUnit(
        @Path("id") id: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<ProductUnitDto>

    @GET("api/v1/payments/upi-accounts/")
    suspend fun upiAccounts(): Response<UpiAccountsDto>

    /**
     * Posts the logo as a single pre-built part and decodes the reply as a string-to-string map.
     */
    @POST("api/v1/tenants/business-logo/")
    @Multipart
    suspend fun uploadLogo(@Part logo: MultipartBody.Part): Response<Map<String, @JvmSuppressWildcards String>>
}

/* ============================== Problem handling ============================== */

/**
 * Parse the API error body into a human message. Tries the common shapes:
 * {"detail":"..."} · {"error":"..."} · {"field":["msg"]}; falls back to a code line.
 */
internal fun Response<*>.problem(): String = try {
    // string() reads the whole error body and closes it, so only the first problem or
    // problemDetail call on a response sees the text, and a repeat read ends in the catch. A null
    // error body, as on a successful response, becomes an empty string.
    val body = errorBody()?.string().orEmpty()
    // An empty body parses to JsonNull, and anything other than a JSON object makes asJsonObject
    // or the parser throw, so the catch returns a line like Didn't work (502).
    val el = JsonParser.parseString(body).asJsonObject
    // detail is checked before error, so {"detail":"Not found.","error":"x"} yields Not found. A
    // detail that is JSON null or an object makes asString throw, which falls through to the
    // catch.
    when {
        el.has("detail") -> el["detail"].asString
        el.has("error") -> el["error"].asString
        else -> {
            // With neither key present, the first entry in the object's own order is used, which
            // covers the {"field":["msg"]} shape.
            val first = el.entrySet().firstOrNull()
            // {} has no entries and gets the status line, for example Didn't work (400).
            if (first != null) {
                val f = first.value
                // An array value gives its first element, so {"qty":["Must be positive."]} becomes
                // qty: Must be positive., and an empty array gives qty: null. Any other value uses
                // toString, which keeps JSON quoting, so {"name":"taken"} becomes name: "taken".
                val v = if (f.isJsonArray) f.asJsonArray.firstOrNull()?.asString else f.toString()
                "${first.key}: $v"
            } else "Didn't work (${code()})."
        }
    }
} catch (e: Exception) {
    "Didn't work (${code()})."
}

/** [problem] in the call form most screens use: `problem(response)`. */
@JvmName("problemOf")
internal fun problem(response: Response<*>): String = response.problem()

/** A refused connection or an unknown host: the request never reached the server. */
internal fun Exception.neverReachedServer(): Boolean =
    this is java.net.ConnectException || this is java.net.UnknownHostException

/**
 * Returns (machine code, message) from a non-2xx body.
 */
internal fun Response<*>.problemDetail(): Pair<String?, String> = try {
    // Reads the error body once, exactly as problem does, so use only one of the two helpers per
    // response.
    val body = errorBody()?.string().orEmpty()
    val el = JsonParser.parseString(body).asJsonObject
    // The message follows problem's rules: detail before error, then the first entry, with the
    // same quoting of values that are not arrays.
    val detail = when {
        el.has("detail") -> el["detail"].asString
        el.has("error") -> el["error"].asString
        else -> el.entrySet().firstOrNull()?.let { (k, v) ->
            val vv = if (v.isJsonArray) v.asJsonArray.firstOrNull()?.asString else v.toString()
            "$k: $vv"
        } ?: "Didn't work (${code()})."
    }
    // code is read only when the key is present and not JSON null, and a number converts to its
    // text, so {"code":42} gives "42". An object there throws, which discards the message already
    // parsed. With no detail or error key, a body whose first key is code becomes the message
    // code: "X".
    val code = if (el.has("code") && !el["code"].isJsonNull) el["code"].asString else null
    // The pair holds the machine code first and the message second.
    code to detail
} catch (e: Exception) {
    // Any parse failure lands here with a null code, so a caller checking the first value sees
    // that no code was found.
    null to "Didn't work (${code()})."
}

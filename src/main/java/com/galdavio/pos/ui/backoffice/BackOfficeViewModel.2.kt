package com.galdavio.pos.ui.backoffice

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galdavio.pos.data.local.PosDatabase
import com.galdavio.pos.data.local.dao.InvoiceDao
import com.galdavio.pos.data.local.dao.PartyCacheDao
import com.galdavio.pos.data.local.dao.ProductCacheDao
import com.galdavio.pos.data.local.dao.ShiftDao
import com.galdavio.pos.data.local.entities.ActiveShiftEntity
import com.galdavio.pos.data.local.entities.InvoiceEntity
import com.galdavio.pos.data.local.entities.PartyCacheEntity
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.data.remote.ApiService
import com.galdavio.pos.data.remote.ItemFormData
import com.galdavio.pos.data.remote.createCatalogItem
import com.galdavio.pos.data.remote.updateCatalogItem
import com.galdavio.pos.data.store.AuthStore
import com.galdavio.pos.data.store.DeviceBranch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class BackOfficeViewModel(
    productCacheDao: ProductCacheDao,
    partyCacheDao: PartyCacheDao,
    invoiceDao: InvoiceDao,
    shiftDao: ShiftDao,
    private val database: PosDatabase,
    authStore: AuthStore,
    private val apiService: ApiService,
) : ViewModel() {
    /**
     * branchId starts as the device's branch, so it has a value before any branch list arrives.
     */
    private val _uiState = MutableStateFlow(
        BackOfficeUiState(
            branchId = DeviceBranch.id,
        )
    )

    /**
     * Eagerly starts collecting at construction and stays active for the ViewModel's lifetime; an
     * empty list can mean no data has arrived yet.
     */
    val allProducts: StateFlow<List<ProductCacheEntity>> =
        productCacheDao.observeAll().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val allParties: StateFlow<List<PartyCacheEntity>> =
        partyCacheDao.observeAll().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val allInvoices: StateFlow<List<InvoiceEntity>> =
        invoiceDao.observeAll().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val activeShift: StateFlow<ActiveShiftEntity?> =
        shiftDao.observeActiveShift().stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val lowStockProducts: StateFlow<List<ProductCacheEntity>> =
        productCacheDao.observeLowStock().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val categories: StateFlow<List<Pair<String, String>>> =
        productCacheDao.observeCategories().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // Stores the device's branch (or else the first known one) in the UI state and runs [then];
    // runs [fail] when no branch can be found.
    private fun withBranch(then: () -> Unit, fail: () -> Unit) {
        viewModelScope.launch {
            // A thrown exception or a missing body both become an empty list, so a failed request
            // ends in fail() rather than an error.
            val all = runCatching { apiService.getBranches().body()?.results.orEmpty() }
                .getOrDefault(emptyList())
            val pick = all.firstOrNull { it.id == DeviceBranch.id }
                ?: all.firstOrNull()
            if (pick != null) {
                _uiState.update { it.copy(branchId = pick.id) }
                // branchId is set before then() runs, so the callback already sees the chosen
                // branch.
                then()
            } else {
                fail()
            }
        }
    }

    fun loadBranches() {
        viewModelScope.launch {
            try {
                val res = apiService.getBranches()
                // Non-2xx responses count as no branches, and exceptions are swallowed below;
                // either way branchId keeps its current value.
                val all = if (res.isSuccessful) res.body()?.results.orEmpty() else emptyList()
                val branch = all.firstOrNull { it.id == DeviceBranch.id }
                    ?: all.firstOrNull()
                if (branch != null) {
                    _uiState.update { it.copy(branchId = branch.id) }
                }
            } catch (_: Exception) {
            }
        }
    }

    suspend fun createItem(form: ItemFormData): Pair<Boolean, String?> {
        val (entity, error) = apiService.createCatalogItem(form)
        // Only a returned entity is written to the local cache; on failure the cache is untouched.
        if (entity != null) database.productCacheDao().upsertAll(listOf(entity))
        // Success means an entity came back; the error string is passed through whether or not it
        // is null.
        return Pair(entity != null, error)
    }

    suspend fun saveItemEdit(existing: ProductCacheEntity, form: ItemFormData): Pair<Boolean, String?> {
        val (entity, error) = apiService.updateCatalogItem(existing, form)
        if (entity != null) database.productCacheDao().upsertAll(listOf(entity))
        return Pair(entity != null, error)
    }
}

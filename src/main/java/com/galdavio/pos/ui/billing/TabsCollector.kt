/*
 * Reacts to each list of persisted cart tabs. When none exist it creates a first bill. Otherwise
 * it corrects tab doc types and tax flags against the current store profile, then publishes the
 * tabs and an active tab id. Finally it asks the view model to resync customer fields and reprice.
 */
package com.galdavio.pos.ui.billing

import com.galdavio.pos.data.local.dao.TabWithItems
import com.galdavio.pos.data.local.entities.CartTabEntity
import com.galdavio.pos.data.store.StoreProfile
import java.util.UUID
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class TabsCollector(private val model: BillingViewModel) : FlowCollector<List<TabWithItems>> {
    override suspend fun emit(tabsList: List<TabWithItems>) {
            // This branch sets only the active id, leaving the tabs in state untouched.
            if (tabsList.isEmpty()) {
                val shop = StoreProfile.current
                val initialDocType = shop.defaultDocType
                val initialGst = shop.chargesTax(initialDocType)
                val newTab = CartTabEntity(
                    id = UUID.randomUUID().toString(),
                    title = "Bill 1",
                    docType = initialDocType,
                    isGst = initialGst
                )
                model.database.cartTabDao().insertTab(newTab)
                model._uiState.update { it.copy(activeTabId = newTab.id) }
            } else {
                // Repair tabs whose doc type or GST flag no longer match the store profile,
                // persisting the corrected values.
                val shop = StoreProfile.current
                for (t in tabsList) {
                    val docTypeOk = shop.allowedDocTypes.contains(t.tab.docType)
                    val gstOk = t.tab.isGst == shop.chargesTax(t.tab.docType)
                    if (!docTypeOk || !gstOk) {
                        // An allowed doc type with the wrong GST flag keeps its type and only the
                        // flag is recomputed; a disallowed type falls back to the store default.
                        val fixedDocType = if (docTypeOk) t.tab.docType else shop.defaultDocType
                        model.database.cartTabDao().updateTab(
                            t.tab.copy(docType = fixedDocType, isGst = shop.chargesTax(fixedDocType))
                        )
                    }
                }
                val currentActive = model._uiState.value.activeTabId
                val activeStillExists = tabsList.any { it.tab.id == currentActive }
                // If the previous active tab is gone or was never set, the first tab becomes
                // active. The list is non-empty here, so first() cannot throw.
                val newActive = if (activeStillExists) currentActive else tabsList.first().tab.id
                
                // The published list holds the tabs as received, so the repaired values show only
                // after a later emission.
                model._uiState.update { it.copy(tabs = tabsList, activeTabId = newActive) }
                // Populate customer fields from the persisted tab.
                model.syncPartyWithTab()
                model.reprice(tabsList)
            }
    }
}

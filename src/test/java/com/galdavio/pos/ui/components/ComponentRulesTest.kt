/*
 * Checks two plain functions with fixed inputs: a GSTIN check that depends on the registration
 * type, and the stock label that also flags out-of-stock and low stock.
 */
package com.galdavio.pos.ui.components

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

/** Plain rules of the shared parts: the GST registration check and the catalog tile's stock line. */
class ComponentRulesTest {

    @Test
    fun gstRegistrationBlocksABadGstinUnlessUnregistered() {
        assertNull(gstRegistrationProblem("UNREGISTERED", "junk"))
        // A 14-character value fails on length.
        assertEquals("A GSTIN has 15 characters.", gstRegistrationProblem("REGULAR", "27AAPFU0939F1Z"))
        // The right length is not enough: this 15-character value is rejected, while the next one,
        // which differs only in its last character, passes.
        assertNotNull(gstRegistrationProblem("REGULAR", "27AAPFU0939F1ZW"))
        assertNull(gstRegistrationProblem("REGULAR", "27AAPFU0939F1ZV"))
    }

    @Test
    fun stockLineWarnsAtTheReorderLevel() {
        // The triple holds the label, out of stock and low: 0 is out; 2.5 is at or under the
        // reorder level of 5, so it is low and names the unit; 12 is above that level.
        assertEquals(Triple("Out of stock", true, false), stockLabelFor(0.0, "PCS", 5.0))
        assertEquals(Triple("Only 2.5 kgs left", false, true), stockLabelFor(2.5, "KGS", 5.0))
        assertEquals(Triple("12 left", false, false), stockLabelFor(12.0, "PCS", 5.0))
    }
}

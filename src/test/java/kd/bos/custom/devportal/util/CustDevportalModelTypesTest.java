/*
 * Calls isPageTypeMatch directly with one model type and form ids. Page type "0" matches only when
 * the two ids are equal, "1" only when they differ, and "5" matches differing ids.
 */
package kd.bos.custom.devportal.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** UTIL-12: isPageTypeMatch, which no form calls, called directly (the model types by page type: the app detail's and pickers' tests). */
class CustDevportalModelTypesTest {

    @Test
    void aCommonModelMatchesAsObjectOnlyWhenItIsItsOwnEntityAndAsPageOnlyWhenNot() {
        assertTrue(CustDevportalModelTypes.isPageTypeMatch("0", "BillFormModel", "F1", "F1"));
        assertFalse(CustDevportalModelTypes.isPageTypeMatch("0", "BillFormModel", "F1", "E1"));
        assertTrue(CustDevportalModelTypes.isPageTypeMatch("1", "BillFormModel", "F1", "E1"));
        assertFalse(CustDevportalModelTypes.isPageTypeMatch("1", "BillFormModel", "F1", "F1"));
        assertTrue(CustDevportalModelTypes.isPageTypeMatch("5", "BillFormModel", "F1", "E1"));
        // Types "2" and "9" with equal ids both come out false, so equal ids alone do not make a
        // match.
        assertFalse(CustDevportalModelTypes.isPageTypeMatch("2", "BillFormModel", "F1", "F1"));
        assertFalse(CustDevportalModelTypes.isPageTypeMatch("9", "BillFormModel", "F1", "F1"));
    }
}

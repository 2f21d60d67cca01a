package kd.bos.custom.devportal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** UTIL-12: the model types of each page type; no form of this issue calls it, so it is called directly. */
class CustDevportalModelTypesTest {

    @Test
    void modelTypesByPageType() {
        assertEquals(List.of("BillFormModel", "BaseFormModel", "LogBillFormModel"), CustDevportalModelTypes.getModelTypesByType("0"));
        List<String> pages = CustDevportalModelTypes.getModelTypesByType("1", false);
        assertEquals(11, pages.size());
        assertFalse(pages.contains("BillFormModel"));
        assertTrue(CustDevportalModelTypes.getModelTypesByType("1").contains("BillFormModel"));
        assertTrue(CustDevportalModelTypes.getModelTypesByType("9").isEmpty());
        assertTrue(CustDevportalModelTypes.getAllModelTypes().containsAll(List.of("ReportFormModel", "ParameterFormModel_bill", "MobileBillFormModel")));
    }

    @Test
    void aCommonModelMatchesAsObjectOnlyWhenItIsItsOwnEntityAndAsPageOnlyWhenNot() {
        assertTrue(CustDevportalModelTypes.isPageTypeMatch("0", "BillFormModel", "F1", "F1"));
        assertFalse(CustDevportalModelTypes.isPageTypeMatch("0", "BillFormModel", "F1", "E1"));
        assertTrue(CustDevportalModelTypes.isPageTypeMatch("1", "BillFormModel", "F1", "E1"));
        assertFalse(CustDevportalModelTypes.isPageTypeMatch("1", "BillFormModel", "F1", "F1"));
        assertTrue(CustDevportalModelTypes.isPageTypeMatch("5", "BillFormModel", "F1", "E1"));
        assertFalse(CustDevportalModelTypes.isPageTypeMatch("2", "BillFormModel", "F1", "F1"));
        assertFalse(CustDevportalModelTypes.isPageTypeMatch("9", "BillFormModel", "F1", "F1"));
    }
}

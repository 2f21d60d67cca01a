/*
 * Checks which apps the app picker's OK button hands back. pick() opens the picker with optional
 * parameters, focuses the row whose id matches, clicks OK and returns the printed lines. The tests
 * cover another developer's app, the developer's own app, a multi-level extended app, a user
 * without permission and production mode.
 */
package kd.bos.custom.home;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;

class CusAppTreeListPluginTest extends HostTestSupport {

    private static final String TREE = "bos_cdp_apptreelist ";

    /** Opens the picker (all apps under the root), picks the app's row and clicks OK. */
    private static List<String> pick(String appId, String... params) {
        // Parameters are joined with spaces onto the open command; "checkBizApp=False" turns off
        // the app checks.
        run("open bos_cdp_apptreelist " + String.join(" ", params));
        DynamicObjectCollection rows = Host.find("bos_cdp_apptreelist").getModel().getEntryEntity("billlistap");
        for (int i = 0; i < rows.size(); i++) {
            if (appId.equals(rows.get(i).getString("id"))) {
                run("row billlistap " + i);
                return run("click btnok");
            }
        }
        throw new AssertionError("no row of " + appId);
    }

    @Test
    void okReturnsAnotherDevelopersAppAndRefusesTheOwnOne() {
        assertEquals(List.of(TREE + "returns [{\"primaryKeyValue\":\"OTHERAPP02\"}]", TREE + "closed"), pick("OTHERAPP02"));
        assertEquals(List.of(TREE + "tip 相同开发商禁止多级/平行扩展", TREE + "click btnok cancelled"), pick("DEMOAPP01"));
    }

    @Test
    void extendedAppsNoPermissionAndProductionAreRefusedUnlessUnchecked() {
        assertEquals(List.of(TREE + "tip 存在多级扩展时，只可选择最后一级应用进行扩展", TREE + "click btnok cancelled"), pick("OTHERAPP01"));
        // With the checks off, DEMOAPP01, refused above, is returned.
        assertEquals(List.of(TREE + "returns [{\"primaryKeyValue\":\"DEMOAPP01\"}]", TREE + "closed"), pick("DEMOAPP01", "checkBizApp=False"));

        // After the user changes, the app returned in the first test is refused for lack of
        // permission.
        Host.set("host.user", "1002");
        assertEquals(List.of(TREE + "tip 没有该应用的操作权限，请联系管理员授权。", TREE + "click btnok cancelled"), pick("OTHERAPP02"));

        // In production the refusal comes even with checkBizApp=false, and it is shown as an error
        // rather than a tip.
        Host.set("env.production", "true");
        assertEquals(List.of(TREE + "error 为保证环境稳定，生产环境暂不允许编辑元数据", TREE + "click btnok cancelled"),
                pick("OTHERAPP02", "checkBizApp=false"));
    }
}

/*
 * Stand-in for the platform's SubSysTreeBuilder: the tree of clouds and their apps from
 * t_meta_bizcloud and t_meta_bizapp. The root has id "rootNode", each node's data is its kind
 * ("root", "cloud", "app"); clouds without apps are left out. Named clouds or apps (null: all)
 * narrow it, as do deployed-only (fdeploystatus 2 is disabled) and visible-only (the run-mode black
 * lists) apps.
 */
package kd.bos.devportal.common.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.host.Host;
import kd.bos.lang.Lang;

public class SubSysTreeBuilder {
    private final List<String> cloudIds;
    private final List<String> appIds;
    private final String isv;
    private boolean onlyDeployed = true;
    private boolean onlyVisible = true;

    /** Clouds, apps and the apps' ISV to keep; null keeps all. */
    public SubSysTreeBuilder(List<String> cloudIds, List<String> appIds, String isv) {
        this.cloudIds = cloudIds;
        this.appIds = appIds;
        this.isv = isv;
    }

    /** The tree ends at apps, the one leaf type here. */
    public void setLeafType(TreeLeafType leafType) {
    }

    public void setOnlyDeployed(boolean onlyDeployed) {
        this.onlyDeployed = onlyDeployed;
    }

    public void setOnlyVisible(boolean onlyVisible) {
        this.onlyVisible = onlyVisible;
    }

    public TreeNode build() {
        TreeNode root = new TreeNode("", "rootNode", "");
        root.setData("root");
        root.setIsOpened(true);
        String locale = Lang.get().name();
        Map<String, TreeNode> clouds = new LinkedHashMap<>();
        for (Map<String, Object> cloud : Host.query("select c.fid, l.fname from t_meta_bizcloud c left join t_meta_bizcloud_l l"
                + " on l.fid = c.fid and l.flocaleid = ? order by c.fsequence, c.fnumber", locale)) {
            String id = (String) cloud.get("fid");
            if ((cloudIds == null || cloudIds.contains(id)) && !(onlyVisible && Host.list("runmode.cloud.blacklist").contains(id))) {
                TreeNode node = new TreeNode("rootNode", id, (String) cloud.get("fname"));
                node.setData("cloud");
                clouds.put(id, node);
            }
        }
        for (Map<String, Object> app : Host.query("select a.fid, a.fbizcloudid, a.fisv, a.fdeploystatus, l.fname from t_meta_bizapp a"
                + " left join t_meta_bizapp_l l on l.fid = a.fid and l.flocaleid = ? order by a.fsequence, a.fnumber", locale)) {
            String id = (String) app.get("fid");
            TreeNode cloud = clouds.get(app.get("fbizcloudid"));
            boolean disabled = app.get("fdeploystatus") != null && ((Number) app.get("fdeploystatus")).intValue() == 2;
            if (cloud == null || appIds != null && !appIds.contains(id)
                    || isv != null && !isv.equalsIgnoreCase((String) app.get("fisv")) || onlyDeployed && disabled
                    || onlyVisible && Host.list("runmode.app.blacklist").contains(id)) {
                continue;
            }
            TreeNode node = new TreeNode(cloud.getId(), id, (String) app.get("fname"));
            node.setData("app");
            cloud.addChild(node);
        }
        for (TreeNode cloud : clouds.values()) {
            if (cloud.getChildren() != null && !cloud.getChildren().isEmpty()) {
                root.addChild(cloud);
            }
        }
        return root;
    }
}

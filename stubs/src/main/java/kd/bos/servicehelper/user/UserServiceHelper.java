/*
 * Stand-in for the platform's UserServiceHelper: users of t_sec_user, their avatars and themes.
 */
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;

public class UserServiceHelper {

    /** Avatar paths of the users that have one, by user id. */
    public static Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean thumbnail) {
        Map<Long, String> paths = new HashMap<>();
        for (Long userId : userIds) {
            for (Map<String, Object> row : Host.query("select favatar from t_sec_user where fid = ?", userId)) {
                if (row.get("favatar") != null) {
                    paths.put(userId, (String) row.get("favatar"));
                }
            }
        }
        return paths;
    }

    public static DynamicObject getUserInfoByID(long userId, String select) {
        DynamicObjectCollection rows = Orm.query("bos_user", select, new QFilter[] {new QFilter("id", "=", userId)}, null, false);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static Map<String, Object> getUserTheme(Long userId) {
        Map<String, Object> theme = new HashMap<>();
        for (Map<String, Object> row : Host.query("select ftheme from t_sec_user where fid = ?", userId)) {
            theme.put("themeNum", row.get("ftheme"));
        }
        return theme;
    }

    public static void setUserTheme(Long userId, String themeNum) {
        Host.update("update t_sec_user set ftheme = ? where fid = ?", themeNum, userId);
    }

    public static void setUserTheme(Long userId, Long themeId) {
        setUserTheme(userId, String.valueOf(themeId));
    }

    /** The style sheet of a theme, under the host's themes folder. */
    public static String getThemeCSS(String themeNum) {
        return "/themes/" + themeNum + "/theme.css";
    }
}

/*
 * Stand-in for the platform's DBServiceHelper: new string ids, as DB hands them out.
 */
package kd.bos.servicehelper;

import kd.bos.db.DB;

public class DBServiceHelper {

    public static String genStringId() {
        return DB.genStringId("");
    }
}

/*
 * Stand-in for the platform's ID: new string ids, as DB hands them out.
 */
package kd.bos.id;

import kd.bos.db.DB;

public class ID {

    public static String[] genStringIds(int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DB.genStringId("");
        }
        return ids;
    }
}

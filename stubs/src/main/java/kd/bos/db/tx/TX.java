/*
 * Stand-in for the platform's TX: transactions on the stand-in's database connection. required()
 * joins the running transaction or starts one.
 */
package kd.bos.db.tx;

public class TX {

    public static TXHandle required(String name) {
        return TXHandle.begin();
    }
}

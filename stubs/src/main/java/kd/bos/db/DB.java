/*
 * Stand-in for the platform's DB: runs the project's own SQL on the stand-in's database (as a
 * result-set handler's value or as a DataSet), and hands out new ids, unique in this host: long
 * ids, and string ids (the same numbers in base 36).
 */
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.SqlParameter;
import kd.bos.host.Host;

public class DB {
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000);

    public static <T> T query(DBRoute route, SqlBuilder builder, ResultSetHandler<T> handler) {
        return query(route, builder.getSql(), builder.getParams(), handler);
    }

    /** Runs a query; its values are plain values or SqlParameters, in the order of the "?". */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement statement = Host.db().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i] instanceof SqlParameter ? ((SqlParameter) params[i]).getValue() : params[i]);
            }
            try (ResultSet rs = statement.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + " in " + sql, e);
        }
    }

    /** The rows of a query as a DataSet, its fields named by the query's column labels. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        Object[] values = new Object[params == null ? 0 : params.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = params[i] instanceof SqlParameter ? ((SqlParameter) params[i]).getValue() : params[i];
        }
        return new DataSet(Host.query(sql, values));
    }

    public static long genGlobalLongId() {
        return IDS.incrementAndGet();
    }

    /** A new string id; the sequence's name does not matter here. */
    public static String genStringId(String sequence) {
        return Long.toString(genGlobalLongId(), 36).toUpperCase(Locale.ROOT);
    }
}

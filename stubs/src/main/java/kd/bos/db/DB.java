/*
 * Stand-in for the platform's DB: runs the project's own SQL on the stand-in's database.
 */
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import kd.bos.dataentity.SqlParameter;
import kd.bos.host.Host;

public class DB {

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
}

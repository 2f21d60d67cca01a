/*
 * The host's state, in place of the platform's runtime: settings (host.properties, each overridable
 * with -D), the in-memory H2 database made from data/schema.sql and the seed, the open views and the
 * current one, the confirm box awaiting an answer, and the trace of what the forms do, printed one
 * line each and kept for tests.
 */
package kd.bos.host;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.h2.tools.RunScript;

import kd.bos.mvc.form.FormView;

public final class Host {
    /** Every line printed since the last reset. */
    public static final List<String> LINES = new ArrayList<>();
    static final Map<String, FormView> VIEWS = new LinkedHashMap<>();
    static FormView current;
    /** The page whose confirm box awaits an answer, and the box's callback id. */
    static FormView confirmView;
    static String confirmId;
    private static Properties settings;
    private static Connection connection;
    private static int databases;

    private Host() {
    }

    /** Closes every view, forgets the trace and the setting overrides, and makes a fresh database. */
    public static synchronized void reset() {
        LINES.clear();
        VIEWS.clear();
        current = null;
        confirmView = null;
        settings = null;
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            connection = null;
        }
    }

    public static String setting(String key) {
        if (settings == null) {
            settings = new Properties();
            try (Reader in = resource("host.properties")) {
                settings.load(in);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return System.getProperty(key, settings.getProperty(key, ""));
    }

    /** Changes a setting until the next reset; a -D value still wins. */
    public static void set(String key, String value) {
        setting(key);
        settings.setProperty(key, value);
    }

    public static boolean flag(String key) {
        return Boolean.parseBoolean(setting(key).trim());
    }

    /** The comma-separated values of a setting, blanks left out. */
    public static List<String> list(String key) {
        List<String> values = new ArrayList<>();
        for (String value : setting(key).split(",")) {
            if (!value.trim().isEmpty()) {
                values.add(value.trim());
            }
        }
        return values;
    }

    private static Reader resource(String name) throws Exception {
        InputStream in = Host.class.getClassLoader().getResourceAsStream(name);
        if (in == null) {
            in = new FileInputStream(name);
        }
        return new InputStreamReader(in, StandardCharsets.UTF_8);
    }

    public static synchronized Connection db() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection("jdbc:h2:mem:host" + (++databases) + ";DB_CLOSE_DELAY=-1");
                try (Reader schema = resource("data/schema.sql"); Reader seed = resource(setting("host.seed"))) {
                    RunScript.execute(connection, schema);
                    RunScript.execute(connection, seed);
                }
            } catch (Exception e) {
                throw new IllegalStateException("database: " + e.getMessage(), e);
            }
        }
        return connection;
    }

    /** Rows of a query, each a map of lower-case column labels to values. */
    public static List<Map<String, Object>> query(String sql, Object... params) {
        try (PreparedStatement statement = db().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet rs = statement.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int c = 1; c <= meta.getColumnCount(); c++) {
                        row.put(meta.getColumnLabel(c).toLowerCase(Locale.ROOT), rs.getObject(c));
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in " + sql + " " + Arrays.toString(params), e);
        }
    }

    public static int update(String sql, Object... params) {
        try (PreparedStatement statement = db().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in " + sql, e);
        }
    }

    /** Prints one thing a form did, prefixed with its form id. */
    public static void print(String formId, String text) {
        String line = formId + " " + text;
        LINES.add(line);
        System.out.println(line);
    }

    /** The view that typed commands go to. */
    public static FormView current() {
        return current;
    }

    /** The most recently opened view of a form, or null. */
    public static FormView find(String formId) {
        FormView found = null;
        for (FormView view : VIEWS.values()) {
            if (view.getFormShowParameter().getFormId().equals(formId)) {
                found = view;
            }
        }
        return found;
    }

    /** The open view of a page id, or null. */
    public static FormView view(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    /** A view was opened: it is kept by its page id and becomes current. */
    public static void opened(FormView view) {
        VIEWS.put(view.getPageId(), view);
        current = view;
    }

    public static void makeCurrent(FormView view) {
        current = view;
    }

    /** A view was closed: the current one becomes its opener, if open, else the last one opened. */
    public static void closed(FormView view) {
        VIEWS.remove(view.getPageId());
        if (current == view) {
            FormView parent = view.parent();
            current = parent != null && !parent.isClosed() ? parent : VIEWS.values().stream().reduce((a, b) -> b).orElse(null);
        }
    }

    /** A view shows a confirm box; its answer goes back to that view. */
    public static void asks(FormView view, String callBackId) {
        confirmView = view;
        confirmId = callBackId;
    }
}

/*
 * Stand-in for the platform's MetaCategory: which design table a metadata id is read from
 * (Form: t_meta_formdesign, Entity: t_meta_entitydesign).
 */
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form("t_meta_formdesign"), Entity("t_meta_entitydesign");

    private final String table;

    MetaCategory(String table) {
        this.table = table;
    }

    /** The design table of this category. */
    public String getTable() {
        return table;
    }
}

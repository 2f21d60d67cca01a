/*
 * Stand-in for the platform's CardGroupRow: one group of cards in a card entry, with its rows and
 * the operations shown on its header. Getters serve the JSON that carries it.
 */
package kd.bos.form.cardentry;

import java.util.List;

public class CardGroupRow {
    private String id;
    private String name;
    private List<OpInfo> ops;
    private Integer[] rowIdxs;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<OpInfo> getOps() {
        return ops;
    }

    public void setOps(List<OpInfo> ops) {
        this.ops = ops;
    }

    public Integer[] getRowIdxs() {
        return rowIdxs;
    }

    public void setRowIdxs(Integer[] rowIdxs) {
        this.rowIdxs = rowIdxs;
    }

    public enum OpType {
        icon
    }

    public static class OpInfo {
        private String id;
        private String name;
        private OpType type;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public OpType getType() {
            return type;
        }

        public void setType(OpType type) {
            this.type = type;
        }
    }
}

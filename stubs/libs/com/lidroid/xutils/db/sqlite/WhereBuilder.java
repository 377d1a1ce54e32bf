/* Stand-in for xUtils 2's WhereBuilder: a small working replacement written for this app. */
package com.lidroid.xutils.db.sqlite;

/** One condition {@code column op ?}; the value is always bound, never spliced. */
public class WhereBuilder {

    private final String column;
    private final String op;
    private final Object value;

    private WhereBuilder(String column, String op, Object value) {
        this.column = column;
        this.op = op;
        this.value = value;
    }

    public static WhereBuilder b(String column, String op, Object value) {
        return new WhereBuilder(column, op, value);
    }

    /** The SQL after WHERE, with a ? for the value. Used by DbUtils. */
    public String toSql() {
        // xUtils 2 writes the quoted value into the SQL text, but this stub leaves a ? in its
        // place.
        return column + " " + op + " ?";
    }

    /** The value for the ? in {@link #toSql()}. Used by DbUtils. */
    public Object getValue() {
        return value;
    }
}

/* Stand-in for xUtils 2's Selector: a small working replacement written for this app. */
package com.lidroid.xutils.db.sqlite;

/** SELECT * FROM the entity's table, with an optional condition and order. */
public class Selector {

    private final Class<?> entityType;
    private WhereBuilder where;
    private String orderBy;

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    /**
     * Replaces any earlier condition; unlike xUtils 2's Selector, this stub has no and(), or(),
     * limit() or offset() to extend the query.
     */
    public Selector where(String column, String op, Object value) {
        where = WhereBuilder.b(column, op, value);
        return this;
    }

    public Selector orderBy(String column, boolean desc) {
        orderBy = column + (desc ? " DESC" : " ASC");
        return this;
    }

    /** Used by DbUtils. */
    public Class<?> getEntityType() {
        return entityType;
    }

    /** Used by DbUtils; null when there is no condition. */
    public WhereBuilder getWhere() {
        return where;
    }

    /** The statement with ? for the condition's value (table = class name with '.' as '_'). Used by DbUtils. */
    public String toSql() {
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(entityType.getName().replace('.', '_'));
        if (where != null) {
            sql.append(" WHERE ").append(where.toSql());
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        return sql.toString();
    }
}

/* Stand-in for xUtils 2's DbException: a small working replacement written for this app. */
package com.lidroid.xutils.exception;

/** Checked; wraps the SQL or reflection error behind a failed DbUtils call. */
public class DbException extends Exception {

    public DbException(Throwable cause) {
        super(cause);
    }
}

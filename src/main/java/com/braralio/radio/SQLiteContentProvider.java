package com.braralio.radio;

import android.content.ContentProvider;

/**
 * A {@link ContentProvider} wrapping a SQLite database.
 */
public abstract class SQLiteContentProvider extends ContentProvider
{
    /**
     * Each thread sees its own flag, which is null until that thread sets it.
     */
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}

/*
 * Abstract ContentProvider base that holds a per-thread Boolean flag named batchFlag.
 */
package com.mivorio.dev430593.app473830;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> batchFlag = new ThreadLocal<Boolean>();
}

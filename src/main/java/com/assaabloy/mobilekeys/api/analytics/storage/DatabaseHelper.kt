/*
 * Base for SQLite helpers fixed at schema version 1, with subclasses supplying createSchema.
 */
package com.assaabloy.mobilekeys.api.analytics.storage

import android.content.Context
import android.database.sqlite.SQLiteOpenHelper

public abstract class DatabaseHelper(context: Context, name: String): SQLiteOpenHelper(context, name, null, 1) {

  public abstract fun createSchema()

}

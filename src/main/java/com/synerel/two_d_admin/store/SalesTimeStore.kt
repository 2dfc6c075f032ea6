package com.synerel.two_d_admin.store

import android.content.Context
import com.synerel.two_d_admin.SalesTime
import org.json.JSONArray

/**
 * The sales sessions saved on the device: a JSON list of {"id", "name"} objects under one key.
 */
object SalesTimeStore {

    private const val PREFS_NAME = "SalesTimePrefs"
    private const val KEY_SALES_TIMES = "sales_times"

    fun getSalesTimes(context: Context): List<SalesTime> {
        val saved = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_SALES_TIMES, null) ?: return emptyList()
        val array = JSONArray(saved)
        return (0 until array.length()).map { i ->
            val item = array.getJSONObject(i)
            SalesTime(item.getString("id"), item.getString("name"))
        }
    }
}

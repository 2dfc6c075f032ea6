/*
 * Starts the activity class named by the "screen" system property through the full Robolectric
 * lifecycle and waits for its requests. It then walks the view tree depth-first and prints what
 * each visible widget shows.
 */
package com.synerel.two_d_admin

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts one screen as Android would (Robolectric is the host here) and prints what it shows. Not part of the
 * test run: stubs/backend/run mvn -q test -Dtest=Launch -Dscreen=ClosedNumbersActivity (or AddUserActivity)
 */
@RunWith(RobolectricTestRunner::class)
class Launch {

    @Test
    fun launch() {
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName("com.synerel.two_d_admin." + System.getProperty("screen", "ClosedNumbersActivity"))
            as Class<Activity>
        val activity = Robolectric.buildActivity(screen).setup().get()
        Backend.settle()
        println("== ${activity.title}")
        show(activity.window.decorView)
    }

    private fun show(view: View) {
        // A hidden view is skipped together with all of its children.
        if (!view.isShown) return
        // Views with an id get their resource entry name as a prefix; views without one get none.
        val name = if (view.id > 0) view.resources.getResourceEntryName(view.id) + ": " else ""
        // Branch order matters. RecyclerView and Spinner are ViewGroups, and CompoundButton is a
        // TextView, so each is matched before the general case. An empty TextView prints its hint
        // in parentheses.
        when (view) {
            is RecyclerView -> for (position in 0 until view.adapter!!.itemCount) {
                // Each list position is bound into a fresh holder, so every row prints even if it
                // is not laid out.
                val holder = view.adapter!!.createViewHolder(view, 0)
                view.adapter!!.bindViewHolder(holder, position)
                // A row prints as its children's texts joined by two spaces.
                println((0 until (holder.itemView as ViewGroup).childCount)
                    .joinToString("  ") { (holder.itemView as ViewGroup).getChildAt(it).let { (it as TextView).text } })
            }
            is Spinner -> println("$name${view.selectedItem}")
            is CompoundButton -> println("$name${view.text} ${if (view.isChecked) "[on]" else "[off]"}")
            is TextView -> println("$name${view.text.ifEmpty { "(${view.hint ?: ""})" }}")
            is ViewGroup -> for (i in 0 until view.childCount) show(view.getChildAt(i))
            else -> if (name.isNotEmpty()) println("$name(${view.contentDescription})")
        }
    }
}

/*
 * Tests ClosedNumbersActivity, which shows the numbers 000 to 999 in tabs of one hundred. Each row
 * holds the number, its break amount, today's sold amount, the overflow above the break, and OPEN
 * or CLOSE for the selected session. setUp seeds sales, break amounts, closures and modes under
 * "admin:session" keys for admin 7, and saves two sessions with session 1 selected. Tests tap
 * tabs, rows, dialog buttons and switches, settle the requests, then compare row texts and the
 * data file.
 */
package com.synerel.two_d_admin

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ClosedNumbersActivityTest {

    /**
     * Sales count only for their date, so the seeded ones use today's date, and the sale dated
     * 2020-01-01 must not count.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    private fun sale(session: Int, number: String, amount: Int, date: String = today) =
        """{"admin_id": 7, "session_id": $session, "date": "$date", "number": "$number", "amount": $amount}"""

    @Before
    fun setUp() {
        // Session 1 has no break_amounts entry, so its rows show the default 50,000. The "123"
        // sales of 60000 and 5000 add up to 65,000, and the "5" sale is expected under row 005.
        // Session 2 has a global 60,000, its own 70,000 for 150, and mode 0.
        Backend.write("""{
            "sales": [${sale(1, "123", 60000)}, ${sale(1, "123", 5000)}, ${sale(1, "5", 40000)},
                      ${sale(1, "005", 90000, "2020-01-01")}, ${sale(2, "150", 80000)}],
            "break_amounts": {"7:2": {"global_amount": 60000, "data": {"150": 70000}}},
            "closed_numbers": [{"id": 1, "number": "010", "admin_id": 7, "session_id": 1},
                               {"id": 2, "number": "150", "admin_id": 7, "session_id": 2}],
            "on_off_mode": {"7:2": 0}
        }""")
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE).edit()
            .putInt("admin_id", 7).putInt("selected_time_id", 1).commit()
        app.getSharedPreferences("SalesTimePrefs", Context.MODE_PRIVATE).edit()
            .putString("sales_times", """[{"id": "1", "name": "Morning"}, {"id": "2", "name": "Evening"}]""").commit()
    }

    private fun open(): ClosedNumbersActivity {
        val activity = Robolectric.buildActivity(ClosedNumbersActivity::class.java).setup().get()
        Backend.settle()
        return activity
    }

    /** The row of a number in the tab that shows it, bound as the list binds it. */
    private fun ClosedNumbersActivity.row(number: Int): ViewGroup {
        // number / 100 picks the tab and number % 100 the position within it, so 123 opens tab 1
        // and binds position 23.
        findViewById<LinearLayout>(R.id.tabContainer).getChildAt(number / 100).performClick()
        val list = findViewById<RecyclerView>(R.id.recyclerView)
        // A fresh holder is bound so the row can be read and clicked without a layout pass.
        val holder = list.adapter!!.createViewHolder(list, 0)
        list.adapter!!.bindViewHolder(holder, number % 100)
        return holder.itemView as ViewGroup
    }

    private fun ClosedNumbersActivity.texts(number: Int) =
        row(number).let { row -> (0 until row.childCount).map { (row.getChildAt(it) as TextView).text.toString() } }

    private fun ClosedNumbersActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        Backend.settle()
    }

    private fun confirm(input: String? = null) {
        // Takes the dialog the last click opened. The first EditText found depth-first in its view
        // tree gets the input before the positive button is pressed.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        if (input != null) findEditText(dialog.window!!.decorView)!!.setText(input)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Backend.settle()
    }

    private fun findEditText(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEditText(view.getChildAt(it)) }
        else -> null
    }

    /**
     * Break amounts are keyed "admin:session", for example "7:1".
     */
    private fun session(key: String) = Backend.read().getJSONObject("break_amounts").getJSONObject(key)

    /**
     * Lists each closure as "session:number", for example "1:010".
     */
    private fun closed() = Backend.read().getJSONArray("closed_numbers").let { list ->
        (0 until list.length()).map { list.getJSONObject(it).let { c -> "${c.get("session_id")}:${c.getString("number")}" } }
    }

    @Test
    fun showsEachTabsNumbersWithTodaysAmounts() {
        val activity = open()
        // Fields are number, break, current, overflow and status. Row 005 counts only today's
        // 40,000, which is under the 50,000 break, so its overflow is 0.
        assertEquals(listOf("005", "50,000", "40,000", "0", "OPEN"), activity.texts(5))
        assertEquals(listOf("010", "50,000", "0", "0", "CLOSE"), activity.texts(10))
        // 65,000 sold against a 50,000 break leaves an overflow of 15,000.
        assertEquals(listOf("123", "50,000", "65,000", "15,000", "OPEN"), activity.texts(123))
    }

    @Test
    fun pickingSessionLoadsItsNumbersAmountsAndMode() {
        val screen = Robolectric.buildActivity(ClosedNumbersActivity::class.java).setup()
        Backend.settle()
        val activity = screen.get()
        // Session 1 has no stored mode, and the switch is expected on.
        assertTrue(activity.findViewById<Switch>(R.id.switchOnOffMode).isChecked)

        activity.findViewById<Spinner>(R.id.spinnerSession).setSelection(1)
        Backend.settle()

        // In session 2, number 150 uses its own 70,000, so 80,000 sold leaves 10,000. Number 010
        // takes the global 60,000 and is open, since its closure belongs to session 1.
        assertEquals(listOf("150", "70,000", "80,000", "10,000", "CLOSE"), activity.texts(150))
        assertEquals(listOf("010", "60,000", "0", "0", "OPEN"), activity.texts(10))
        assertFalse(activity.findViewById<Switch>(R.id.switchOnOffMode).isChecked)

        // Leaving and returning keeps the picked session.
        screen.pause().stop().restart().start().resume()
        Backend.settle()
        assertEquals(listOf("150", "70,000", "80,000", "10,000", "CLOSE"), activity.texts(150))

        // A session without a global amount of its own goes back to the default one.
        activity.findViewById<Spinner>(R.id.spinnerSession).setSelection(0)
        Backend.settle()
        assertEquals(listOf("123", "50,000", "65,000", "15,000", "OPEN"), activity.texts(123))
    }

    @Test
    fun switchingModeSavesItForTheSession() {
        val activity = open()
        activity.click(R.id.switchOnOffMode)
        // Turning the mode off stores 0 under "7:1", the admin and the selected session.
        assertEquals(0, Backend.read().getJSONObject("on_off_mode").getInt("7:1"))
        assertTrue(activity.findViewById<TextView>(R.id.tvModeDescription).text.startsWith("OFF"))
    }

    @Test
    fun globalBreakAmountAppliesToEveryNumber() {
        val activity = open()
        activity.click(R.id.btnAddGlobalBreak)
        // The input becomes the session's global amount and is written for every number, hence the
        // 1000 entries in data.
        confirm("65000")

        // With the break and the sales both at 65,000, the overflow is 0.
        assertEquals(listOf("123", "65,000", "65,000", "0", "OPEN"), activity.texts(123))
        assertEquals("65,000", activity.texts(999)[1])
        assertEquals(65000, session("7:1").getInt("global_amount"))
        assertEquals(1000, session("7:1").getJSONObject("data").length())
        assertEquals(65000, session("7:1").getJSONObject("data").getInt("999"))
    }

    @Test
    fun tappingRowSetsItsOwnBreakAmount() {
        val activity = open()
        activity.row(123).performClick()
        confirm("70000")

        // Sales of 65,000 stay under the 70,000 break, and the overflow is expected to be 0, not
        // negative. Number 124 keeps the default.
        assertEquals(listOf("123", "70,000", "65,000", "0", "OPEN"), activity.texts(123))
        assertEquals("50,000", activity.texts(124)[1])
        assertEquals(70000, session("7:1").getJSONObject("data").getInt("123"))
    }

    @Test
    fun closesNumberThenReopensIt() {
        val activity = open()
        // Child 4 is the status text; tapping it asks to close or reopen the number.
        activity.row(5).getChildAt(4).performClick()
        confirm()
        assertEquals("CLOSE", activity.texts(5)[4])
        assertTrue("1:005" in closed())

        activity.row(5).getChildAt(4).performClick()
        confirm()
        assertEquals("OPEN", activity.texts(5)[4])
        // Reopening removes only the closure added for 005.
        assertEquals(listOf("1:010", "2:150"), closed())
    }

    @Test
    fun closingNumberClosedElsewhereShowsServerMessage() {
        val activity = open()
        // The closure is added after the screen loaded, so the screen still shows 005 as open when
        // asked to close it.
        Backend.write(Backend.read().apply {
            getJSONArray("closed_numbers").put(JSONObject("""{"id": 3, "number": "005", "admin_id": 7, "session_id": 1}"""))
        }.toString())
        activity.row(5).getChildAt(4).performClick()
        confirm()
        assertEquals("Number 005 is already closed", ShadowToast.getTextOfLatestToast())
        // The rejected close leaves the row open.
        assertEquals("OPEN", activity.texts(5)[4])
    }

    @Test
    fun copiesOverflowReport() {
        val activity = open()
        activity.click(R.id.btnCopyOverflow)
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val report = clipboard.primaryClip!!.getItemAt(0).text.toString()
        // Only 123 overflows in session 1, so the report ends with its line and a total of 15,000.
        assertTrue(report, report.endsWith("\n\n123  15000\n\n===========\nTotal = 15,000"))
    }

    @Test
    fun noOverflowKeepsClipboard() {
        // An empty data file gives no sales, so no number overflows.
        Backend.write("{}")
        val activity = open()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("before", "before"))
        activity.click(R.id.btnCopyOverflow)
        // Nothing is copied, so the clipboard keeps its earlier text.
        assertEquals("before", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("\u1000\u103b\u103d\u1036\u1004\u103d\u1031\u1015\u1019\u102c\u100f \u1019\u101b\u103e\u102d\u1015\u102b",
            ShadowToast.getTextOfLatestToast())
    }
}

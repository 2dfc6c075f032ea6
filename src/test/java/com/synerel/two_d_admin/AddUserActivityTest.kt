/*
 * Drives AddUserActivity under Robolectric against the backend data file. Each test seeds one user
 * and an admin id of 5, opens the screen, fills its fields and clicks save. It then checks the
 * latest toast, whether the screen finished and what the file holds. Backend.settle follows every
 * open and save, because the screen's requests run on other threads and their replies are handled
 * on the main looper.
 */
package com.synerel.two_d_admin

import android.content.Context
import android.content.Intent
import android.text.InputType
import android.widget.EditText
import android.widget.Switch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AddUserActivityTest {

    /**
     * The one seeded user. Its display_id of 1 is why a new user expects display id 2, and its
     * username is reused to get the duplicate-name reply.
     */
    private val existing = """{"id": 3, "display_id": 1, "admin_id": 5, "username": "mya", "password": "old1",
        "commission": 7, "compensation": 90, "tut_ratio": 2, "number_brake": 0, "is_active": 1}"""

    /**
     * A form that passes every check. Tests pass it first and a changed pair after it, so the
     * later pair overwrites the earlier one for the same view.
     */
    private val valid = arrayOf(R.id.etName to "ko ko", R.id.etCommission to "10", R.id.etCompensation to "80",
        R.id.etTutRatio to "5", R.id.etPassword to "abcd")

    @Before
    fun setUp() {
        Backend.write("""{"users": [$existing]}""")
        // The screen takes the admin id from these preferences, which is why the new user's
        // admin_id is expected to be 5.
        RuntimeEnvironment.getApplication().getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
            .edit().putInt("admin_id", 5).commit()
    }

    private fun open(intent: Intent? = null): AddUserActivity {
        val activity = Robolectric.buildActivity(AddUserActivity::class.java, intent).setup().get()
        Backend.settle()
        return activity
    }

    private fun AddUserActivity.fill(vararg fields: Pair<Int, String>) {
        for ((id, text) in fields) findViewById<EditText>(id).setText(text)
    }

    private fun AddUserActivity.save() {
        findViewById<android.view.View>(R.id.btnSave).performClick()
        Backend.settle()
    }

    private fun users() = Backend.read().getJSONArray("users")

    @Test
    fun addsUserWithNextId() {
        val activity = open()
        // With one user of display_id 1 on file, the ID field is expected to start at 2.
        assertEquals("2", activity.findViewById<EditText>(R.id.etId).text.toString())

        activity.fill(*valid)
        activity.save()

        assertEquals("User added successfully", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
        val user = users().getJSONObject(1)
        assertEquals("ko ko", user.getString("username"))
        assertEquals(2, user.getInt("display_id"))
        assertEquals(5, user.getInt("admin_id"))
        // The brake field was left empty, yet the stored number_brake is expected to be 0 and the
        // user active.
        assertEquals(0, user.getInt("number_brake"))
        assertEquals(1, user.getInt("is_active"))
    }

    @Test
    fun errorReplyShowsServerMessageAndStays() {
        val activity = open()
        // The name pair comes after valid, so it replaces "ko ko" with the name already on file.
        activity.fill(*valid, R.id.etName to "mya")
        activity.save()

        assertEquals("Username already exists", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        assertEquals(1, users().length())
    }

    @Test
    fun editsUserFoundByRealId() {
        // The extras carry the record key 3 and a display id of 1. The save must update record 3,
        // not add one.
        val intent = Intent(RuntimeEnvironment.getApplication(), AddUserActivity::class.java)
            .putExtra("id", 3).putExtra("display_id", 1).putExtra("username", "mya").putExtra("commission", 7)
            .putExtra("compensation", 90).putExtra("tut_ratio", 2).putExtra("number_brake", 0)
            .putExtra("is_active", false)
        val activity = open(intent)
        assertEquals("1", activity.findViewById<EditText>(R.id.etId).text.toString())
        assertEquals("90", activity.findViewById<EditText>(R.id.etCompensation).text.toString())
        // A stored brake of 0 is expected to show as an empty field.
        assertEquals("", activity.findViewById<EditText>(R.id.etBrake).text.toString())
        assertFalse(activity.findViewById<Switch>(R.id.switchStatus).isChecked)

        activity.fill(R.id.etCommission to "20", R.id.etBrake to "300")
        activity.save()

        assertEquals("User updated successfully", ShadowToast.getTextOfLatestToast())
        assertEquals(1, users().length())
        val user = users().getJSONObject(0)
        assertEquals(20, user.getInt("commission"))
        assertEquals(300, user.getInt("number_brake"))
        assertEquals(0, user.getInt("is_active"))
    }

    @Test
    fun invalidFormShowsItsMessageAndSendsNothing() {
        // Each case overrides one valid field: commission 101 is above 100, compensation 1000
        // above 999, tut ratio -1 below 0, and "abc" has three characters.
        val cases = listOf(
            (R.id.etTutRatio to "") to "Name, Commission, Compensation and Tut Ratio are required",
            (R.id.etPassword to "") to "Password is required",
            (R.id.etCommission to "101") to "Commission must be between 0 and 100",
            (R.id.etCompensation to "1000") to "Compensation must be between 0 and 999",
            (R.id.etTutRatio to "-1") to "Tut Ratio must be between 0 and 999",
            (R.id.etPassword to "abc") to "Password must be at least 4 characters"
        )
        // One screen serves every case because a rejected save leaves it open.
        val activity = open()
        for ((field, message) in cases) {
            activity.fill(*valid, field)
            activity.save()
            assertEquals(message, ShadowToast.getTextOfLatestToast())
        }
        assertEquals(1, users().length())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun togglesPasswordVisibility() {
        val activity = open()
        val password = activity.findViewById<EditText>(R.id.etPassword)
        val toggle = activity.findViewById<android.view.View>(R.id.btnTogglePassword)

        // Each click flips the password field between visible and masked text.
        toggle.performClick()
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.inputType)
        toggle.performClick()
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, password.inputType)
    }
}

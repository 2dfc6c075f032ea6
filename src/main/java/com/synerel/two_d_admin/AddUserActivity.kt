/*
 * Shows a form that either creates a new user or edits an existing one, depending on whether the
 * starting intent carries an "id" extra. onCreate binds the views and wires the buttons. In edit
 * mode it fills the form from intent extras; otherwise it asks the server for the next id.
 * saveUser checks the fields on the main thread, then posts them as a URL-encoded form on a
 * background thread. It uses a Handler to return to the main thread, show a toast and close the
 * screen on success. isEditMode, set once in onCreate, chooses both the endpoint and which checks
 * apply.
 */
package com.synerel.two_d_admin

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.ImageView
import android.widget.Switch
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

class AddUserActivity : AppCompatActivity() {

    private lateinit var etId: TextInputEditText
    private lateinit var etName: TextInputEditText
    private lateinit var etCommission: TextInputEditText
    private lateinit var etCompensation: TextInputEditText
    private lateinit var etPassword: TextInputEditText
    private lateinit var etBrake: TextInputEditText
    private lateinit var switchStatus: Switch
    private lateinit var btnSave: Button
    private lateinit var btnBack: ImageView
    private lateinit var btnTogglePassword: ImageView

    private lateinit var etTutRatio: TextInputEditText
    
    /**
     * Set only in onCreate; it decides the endpoint, whether a password is required and
     * length-checked, and whether the id is added to the posted form.
     */
    private var isEditMode = false
    /**
     * Starts false to match a masked password field; each tap of the toggle flips it and swaps the
     * input type and icon tint.
     */
    private var isPasswordVisible = false
    private val ADD_USER_URL = "https://admin-panel.example/backend/add_user.php"
    private val UPDATE_USER_URL = "https://admin-panel.example/backend/update_user.php"
    private val GET_NEXT_ID_URL = "https://admin-panel.example/backend/get_next_user_id.php"
    private var editId: Int = -1     // real DB id (for internal use)
    /**
     * editDisplayId falls back to editId when the intent has no display_id, and it is only written
     * into etId; saveUser never reads etId, so the id posted in edit mode is editId.
     */
    private var editDisplayId: Int = -1 // display id shown to admin

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_user)

        etId = findViewById(R.id.etId)
        etName = findViewById(R.id.etName)
        etCommission = findViewById(R.id.etCommission)
        etCompensation = findViewById(R.id.etCompensation)
        etTutRatio = findViewById(R.id.etTutRatio)
        etPassword = findViewById(R.id.etPassword)
        etBrake = findViewById(R.id.etBrake)
        switchStatus = findViewById(R.id.switchStatus)
        btnSave = findViewById(R.id.btnSave)
        btnBack = findViewById(R.id.btnBack)
        btnTogglePassword = findViewById(R.id.btnTogglePassword)

        // Toggle password visibility
        btnTogglePassword.setOnClickListener {
            // Flipping first means the branch below applies the new state: a masked field becomes
            // visible text with a blue icon, and a visible one goes back to masked with a grey
            // icon.
            isPasswordVisible = !isPasswordVisible
            if (isPasswordVisible) {
                // Show password
                etPassword.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                btnTogglePassword.setColorFilter(resources.getColor(R.color.blue_primary, theme))
            } else {
                // Hide password
                etPassword.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
                btnTogglePassword.setColorFilter(resources.getColor(R.color.text_grey, theme))
            }
            // Keep cursor at end
            etPassword.setSelection(etPassword.text?.length ?: 0)
        }

        // Check if edit mode
        if (intent.hasExtra("id")) {
            // Any "id" extra, even -1, turns on edit mode; missing extras fall back to 0 for
            // commission and tut ratio, 85 for compensation, and active for the status switch.
            isEditMode = true
            editId = intent.getIntExtra("id", -1)
            editDisplayId = intent.getIntExtra("display_id", editId)
            etId.setText(editDisplayId.toString())
            etName.setText(intent.getStringExtra("username"))
            etCommission.setText(intent.getIntExtra("commission", 0).toString())
            etCompensation.setText(intent.getIntExtra("compensation", 85).toString())
            etTutRatio.setText(intent.getIntExtra("tut_ratio", 0).toString())
            etPassword.setText(intent.getStringExtra("password") ?: "")
            // A brake of 0 or less leaves the field empty; saving then parses the empty text back
            // to 0, so a user with no brake round-trips as 0.
            val brake = intent.getIntExtra("number_brake", 0)
            if (brake > 0) {
                etBrake.setText(brake.toString())
            }
            switchStatus.isChecked = intent.getBooleanExtra("is_active", true)
        } else {
            // Auto-fill next ID from server
            fetchNextId()
        }

        btnBack.setOnClickListener { finish() }

        btnSave.setOnClickListener {
            saveUser()
        }
    }

    /**
     * Runs only in add mode. On HTTP 200 with a JSON status of "success" it writes next_id into
     * etId on the main thread. Any other status code, a missing or non-success status, or a parse
     * or network error leaves etId as it was, with only a stack trace printed.
     */
    private fun fetchNextId() {
        val executor = Executors.newSingleThreadExecutor()
        // The Handler on the main looper is how the background task reaches the UI thread, since
        // views may only be touched there.
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val sharedPrefs = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
                val adminId = sharedPrefs.getInt("admin_id", 0)
                // For example, admin id 7 gives GET_NEXT_ID_URL?admin_id=7, while the default of 0
                // sends the bare URL.
                val urlStr = if (adminId > 0) "$GET_NEXT_ID_URL?admin_id=$adminId" else GET_NEXT_ID_URL
                val url = URL(urlStr)
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 5000

                if (connection.responseCode == 200) {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        try {
                            val json = JSONObject(response)
                            if (json.has("status") && json.getString("status") == "success") {
                                val nextId = json.getInt("next_id")
                                etId.setText(nextId.toString())
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // shutdown lets the task already submitted run to the end but accepts no more, so the
        // worker thread stops after this one request.
        executor.shutdown()
    }

    /**
     * Checks run in order, and the first failure shows a toast and returns before any network
     * work: required fields, then the password in add mode, then ranges. Commission must parse to
     * 0..100, so "abc" and "150" both give the commission message.
     */
    private fun saveUser() {
        val username = etName.text.toString().trim()
        val commissionStr = etCommission.text.toString().trim()
        val compensationStr = etCompensation.text.toString().trim()
        val tutRatioStr = etTutRatio.text.toString().trim()
        val password = etPassword.text.toString().trim()
        val brakeStr = etBrake.text.toString().trim()
        val isActive = switchStatus.isChecked

        if (username.isEmpty() || commissionStr.isEmpty() || compensationStr.isEmpty() || tutRatioStr.isEmpty()) {
            Toast.makeText(this, "Name, Commission, Compensation and Tut Ratio are required", Toast.LENGTH_SHORT).show()
            return
        }

        if (!isEditMode && password.isEmpty()) {
            Toast.makeText(this, "Password is required", Toast.LENGTH_SHORT).show()
            return
        }

        val commission = commissionStr.toIntOrNull()
        if (commission == null || commission < 0 || commission > 100) {
            Toast.makeText(this, "Commission must be between 0 and 100", Toast.LENGTH_SHORT).show()
            return
        }

        val compensation = compensationStr.toIntOrNull()
        // Compensation and tut ratio share the range 0..999; a negative value such as -1 is
        // rejected just like 1000.
        if (compensation == null || compensation < 0 || compensation > 999) {
            Toast.makeText(this, "Compensation must be between 0 and 999", Toast.LENGTH_SHORT).show()
            return
        }

        val tutRatio = tutRatioStr.toIntOrNull()
        if (tutRatio == null || tutRatio < 0 || tutRatio > 999) {
            Toast.makeText(this, "Tut Ratio must be between 0 and 999", Toast.LENGTH_SHORT).show()
            return
        }

        // Brake is optional: empty or non-numeric text becomes 0 with no message.
        val numberBrake = brakeStr.toIntOrNull() ?: 0

        // Only add mode enforces the four-character minimum; in edit mode an empty or short
        // password passes and is still posted.
        if (password.length < 4 && !isEditMode) {
            Toast.makeText(this, "Password must be at least 4 characters", Toast.LENGTH_SHORT).show()
            return
        }

        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val urlStr = if (isEditMode) UPDATE_USER_URL else ADD_USER_URL
                val url = URL(urlStr)
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.connectTimeout = 5000
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                // The server receives the switch as 1 or 0, and admin_id is 0 when none was saved.
                val isActiveInt = if (isActive) 1 else 0
                val sharedPrefs = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
                val adminId = sharedPrefs.getInt("admin_id", 0)
                
                // URL ENCODE all string values
                val encUser = java.net.URLEncoder.encode(username, "UTF-8")
                val encPass = java.net.URLEncoder.encode(password, "UTF-8")
                // The trimmed text is sent, not the parsed number, so an input of 007 passes the
                // check as 7 but is posted as 007.
                val encComm = java.net.URLEncoder.encode(commissionStr, "UTF-8")
                val encComp = java.net.URLEncoder.encode(compensationStr, "UTF-8")
                val encTut = java.net.URLEncoder.encode(tutRatioStr, "UTF-8")
                
                // number_brake and is_active are ints and need no encoding; the strings are
                // encoded so an & or = in a name or password cannot split the form fields.
                var postData = "username=$encUser&password=$encPass&commission=$encComm&compensation=$encComp&tut_ratio=$encTut&number_brake=$numberBrake&is_active=$isActiveInt&admin_id=$adminId"
                // Edit mode posts to UPDATE_USER_URL and adds id=editId; add mode posts to
                // ADD_USER_URL with no id.
                if (isEditMode) {
                    postData += "&id=$editId"
                }

                // The body must be written and closed before responseCode is read, because reading
                // the code completes the request.
                val writer = OutputStreamWriter(connection.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()

                val responseCode = connection.responseCode
                // Only HTTP 200 is parsed. A JSON status of success toasts and finishes; any other
                // status shows the server's message or Unknown Error; unparsable text shows
                // Invalid Response. In those last cases the form stays open for another try.
                if (responseCode == 200) {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        try {
                            val json = JSONObject(response)
                            if (json.has("status") && json.getString("status") == "success") {
                                val msg = if (isEditMode) "User updated successfully" else "User added successfully"
                                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                                finish()
                            } else {
                                val msg = if (json.has("message")) json.getString("message") else "Unknown Error"
                                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Toast.makeText(this, "Invalid Response", Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    // Other codes are shown as they came, for example Server Error: 500.
                    handler.post {
                        Toast.makeText(this, "Server Error: $responseCode", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Failures while connecting, writing or reading are shown with the exception
                // message on the main thread, and the form keeps its contents.
                handler.post {
                    Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
        // As in fetchNextId, each Save tap builds its own executor that ends after its single
        // request.
        executor.shutdown()
    }
}

/*
 * Shows the numbers 000-999 for one sales session, split into ten tabs of 100 rows, and lets an
 * admin set per-number and global break amounts, open or close numbers, switch an on/off mode, and
 * copy every amount above its break amount to the clipboard. Startup reads the admin id, date and
 * session from the "AdminPrefs" preferences and the session list from SalesTimeStore; choosing a
 * session clears the per-session maps and starts four background requests. Each request posts its
 * parse step back to the main thread, which fills the shared maps and calls updateNumbersList to
 * rebuild the visible tab. Edits change the maps on the main thread first and then post them to
 * the backend on a worker thread.
 */
package com.synerel.two_d_admin

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.synerel.two_d_admin.store.SalesTimeStore

import org.json.JSONArray
import org.json.JSONObject

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * All per-number state below is keyed by zero-padded three-digit strings such as "007", so every
 * number read from the backend is padded before use.
 */
class ClosedNumbersActivity : AppCompatActivity() {

    /**
     * Every endpoint is built by appending a script name to this base, so the trailing slash must
     * stay.
     */
    private val BASE_URL = "https://admin-server.example/backend/"

    private lateinit var recyclerView: RecyclerView
    private lateinit var btnBack: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var tvEmpty: TextView
    private lateinit var tabContainer: LinearLayout
    private lateinit var btnAddGlobalBreak: TextView
    private lateinit var spinnerSession: Spinner
    private lateinit var switchOnOffMode: Switch
    private lateinit var tvModeDescription: TextView
    private lateinit var btnCopyOverflow: TextView

    /**
     * Replaced whole by parseClosedNumbers and changed one entry at a time by saveClosedNumber and
     * deleteClosedNumber after the server confirms.
     */
    private val closedNumbersSet = HashSet<String>()
    /**
     * A number missing here falls back to globalBreakAmount wherever a break amount is read;
     * setGlobalBreakAmount fills all 1000 keys.
     */
    private val numberBreakAmounts = HashMap<String, Int>()
    /**
     * Amounts from the aggregated-numbers endpoint; a missing number counts as 0.
     */
    private val numberCurrentAmounts = HashMap<String, Int>()
    /**
     * Stays 0 when preferences hold no admin id, and 0 is then sent in every request.
     */
    private var adminId = 0
    /**
     * Only saveClosedNumber sends this date; fetchCurrentAmounts always asks for today's date
     * instead.
     */
    private var selectedDate = ""
    /**
     * Starts from preferences, then the spinner listener and onResume overwrite it; every request
     * URL and form body reads it.
     */
    private var selectedSessionId = 0
    private var selectedSessionName = ""
    /**
     * 50000 is also compared against in parseBreakAmounts, where it is treated as "no global
     * amount loaded yet", and set again on each session switch. Changing this default without
     * changing those lines alters which stored amount becomes the global one.
     */
    private var globalBreakAmount = 50000
    /**
     * Stays true until loadOnOffModeFromBackend returns a stored value.
     */
    private var isOnMode = true

    /**
     * Range 0..9; updateNumbersList multiplies it by 100 to get the first number of the tab.
     */
    private var currentTabIndex = 0
    /**
     * These are labels only; the numbers shown come from the tab index, so the order of labels
     * must follow index * 100.
     */
    private val tabRanges = listOf(
        "000-099", "100-199", "200-299", "300-399", "400-499",
        "500-599", "600-699", "700-799", "800-899", "900-999"
    )

    /**
     * Parallel to tabRanges: setupTabs adds one view per range, in order, and selectTab indexes it
     * by tab index.
     */
    private val tabViews = mutableListOf<TextView>()
    /**
     * Filled by loadSalesTimes with the entries read from SalesTimeStore.
     */
    private val salesTimesList = mutableListOf<SalesTime>()
    /**
     * sessionNames and sessionIds are parallel lists, so one spinner position indexes both.
     */
    private val sessionNames = mutableListOf<String>()
    private val sessionIds = mutableListOf<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_closed_numbers)

        recyclerView = findViewById(R.id.recyclerView)
        btnBack = findViewById(R.id.btnBack)
        tvTitle = findViewById(R.id.tvTitle)
        tvEmpty = findViewById(R.id.tvEmpty)
        tabContainer = findViewById(R.id.tabContainer)
        btnAddGlobalBreak = findViewById(R.id.btnAddGlobalBreak)
        spinnerSession = findViewById(R.id.spinnerSession)
        switchOnOffMode = findViewById(R.id.switchOnOffMode)
        tvModeDescription = findViewById(R.id.tvModeDescription)
        btnCopyOverflow = findViewById(R.id.btnCopyOverflow)

        // loadSalesTimes must run before setupSessionSpinner, because the spinner adapter is built
        // over sessionNames and the saved session id is matched against sessionIds.
        loadAdminId()
        loadDateAndSession()
        loadSalesTimes()
        setupSessionSpinner()
        // setupTabs must fill tabViews before any tab click reaches selectTab.
        setupTabs()
        setupOnOffModeSwitch()

        recyclerView.layoutManager = LinearLayoutManager(this)

        btnBack.setOnClickListener { finish() }

        // The global dialog and the clipboard copy both read the maps as they stand, so results
        // that are still loading are not included.
        btnAddGlobalBreak.setOnClickListener {
            showGlobalBreakDialog()
        }

        btnCopyOverflow.setOnClickListener {
            copyOverflowAmountsToClipboard()
        }
    }

    /**
     * Sets the description and thumb colour for the default isOnMode before the listener is
     * attached, so this first update sends nothing to the backend.
     */
    private fun setupOnOffModeSwitch() {
        updateModeDescription()

        switchOnOffMode.setOnCheckedChangeListener { _, isChecked ->
            isOnMode = isChecked
            // Every change of the checked state posts the new value, including a change made in
            // code by loadOnOffModeFromBackend.
            updateModeDescription()
            saveOnOffModeToBackend()
        }
    }

    /**
     * Chooses the description text and a green (on) or red (off) thumb tint from isOnMode alone.
     */
    private fun updateModeDescription() {
        if (isOnMode) {
            tvModeDescription.text = "ON = \u1010\u1005\u103a\u1026\u1038\u1001\u103b\u1004\u103a\u1038\u101e\u102e\u1038\u1001\u103c\u102c\u1038"
            switchOnOffMode.thumbTintList = ColorStateList.valueOf(
                Color.parseColor("#4CAF50")
            )
        } else {
            tvModeDescription.text = "OFF = \u1021\u102c\u1038\u101c\u102f\u1036\u1038\u1015\u1031\u102b\u1004\u103a\u1038\u1010\u103d\u1000\u103a"
            switchOnOffMode.thumbTintList = ColorStateList.valueOf(
                Color.parseColor("#F44336")
            )
        }
    }

    /**
     * Fire-and-forget: each call makes its own single-thread executor, the result is never shown,
     * and any failure is only printed.
     */
    private fun saveOnOffModeToBackend() {
        val executorService = Executors.newSingleThreadExecutor()
        executorService.execute {
            try {
                val url = URL("${BASE_URL}save_on_off_mode.php")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                // The form field carries the mode as 1 for on and 0 for off.
                val modeValue = if (isOnMode) 1 else 0
                val postData = "admin_id=$adminId&session_id=$selectedSessionId&is_on_mode=$modeValue"

                val writer = OutputStreamWriter(connection.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()

                // Reading responseCode makes the connection send the request and wait for the
                // reply; the code itself is discarded.
                connection.responseCode
                connection.disconnect()

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // shutdown lets the queued task finish and then lets the worker thread end, because no
        // further task is submitted.
        executorService.shutdown()
    }

    /**
     * GET with 10-second connect and read timeouts; a non-200 reply is ignored, and the body is
     * parsed on the main thread through the handler.
     */
    private fun loadOnOffModeFromBackend() {
        val executorService = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executorService.execute {
            try {
                val urlString = "${BASE_URL}get_on_off_mode.php?admin_id=$adminId&session_id=$selectedSessionId"
                val url = URL(urlString)
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 10000
                connection.readTimeout = 10000

                val responseCode = connection.responseCode
                if (responseCode == 200) {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }

                    handler.post {
                        try {
                            val json = JSONObject(response)
                            if (json.has("status") && json.getString("status") == "success") {
                                // A success reply without is_on_mode counts as on, because optInt
                                // falls back to 1.
                                isOnMode = json.optInt("is_on_mode", 1) == 1
                                // Setting isChecked fires the listener from setupOnOffModeSwitch
                                // only when the value differs, and that listener also posts the
                                // value to the save endpoint.
                                switchOnOffMode.isChecked = isOnMode
                                updateModeDescription()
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
        executorService.shutdown()
    }

    /**
     * Falls back to 0 when no admin id has been stored.
     */
    private fun loadAdminId() {
        val sharedPref = getSharedPreferences("AdminPrefs", MODE_PRIVATE)
        adminId = sharedPref.getInt("admin_id", 0)
    }

    /**
     * Rebuilds all three lists from SalesTimeStore; an id that does not parse as an Int becomes 0.
     */
    private fun loadSalesTimes() {
        salesTimesList.clear()
        sessionNames.clear()
        sessionIds.clear()
        val saved = SalesTimeStore.getSalesTimes(this)
        salesTimesList.addAll(saved)
        sessionNames.addAll(saved.map { it.name })
        sessionIds.addAll(saved.map { it.id.toIntOrNull() ?: 0 })

        // With no stored sessions, a single "Default" entry with id 0 keeps the spinner from being
        // empty and keeps sessionIds[position] valid.
        if (sessionNames.isEmpty()) {
            sessionNames.add("Default")
            sessionIds.add(0)
        }
    }

    /**
     * Restores the spinner to the session whose id matches selected_time_id in preferences; when
     * none matches, the spinner keeps its first position.
     */
    private fun setupSessionSpinner() {
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, sessionNames)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerSession.adapter = adapter

        val sharedPref = getSharedPreferences("AdminPrefs", MODE_PRIVATE)
        val savedSessionId = sharedPref.getInt("selected_time_id", 0)
        val selectedIndex = sessionIds.indexOfFirst { it == savedSessionId }
        if (selectedIndex >= 0) {
            spinnerSession.setSelection(selectedIndex)
        }

        spinnerSession.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Switching sessions drops every value of the old session and resets the global
                // amount to its default before the four fetches start, so old amounts are not
                // shown under the new session.
                selectedSessionId = sessionIds[position]
                selectedSessionName = sessionNames[position]
                closedNumbersSet.clear()
                numberBreakAmounts.clear()
                numberCurrentAmounts.clear()
                globalBreakAmount = 50000
                // The four requests run on separate threads and may finish in any order; each
                // parse step calls updateNumbersList, so the list fills in as the replies arrive.
                loadBreakAmountsFromBackend()
                loadOnOffModeFromBackend()
                fetchClosedNumbers()
                fetchCurrentAmounts()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /**
     * Builds the dialog layout in code, with the input filled with the current global amount and a
     * label showing it with grouping.
     */
    private fun showGlobalBreakDialog() {
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(48, 32, 48, 16)

        val labelText = TextView(this).apply {
            text = "\u1018\u101b\u102d\u1010\u103a\u1015\u1019\u102c\u100f (000-999 \u1021\u102c\u1038\u101c\u102f\u1036\u1038\u1021\u1010\u103d\u1000\u103a)\n\u101b\u1031\u102c\u1004\u103a\u1038\u1001\u103b\u102d\u1014\u103a: $selectedSessionName"
            textSize = 14f
            setTextColor(Color.parseColor("#757575"))
        }
        layout.addView(labelText)

        val input = EditText(this).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            setText(globalBreakAmount.toString())
            hint = "\u1025\u1015\u1019\u102c: 65000"
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        layout.addView(input)

        val currentLabel = TextView(this).apply {
            text = "\n\u101c\u1000\u103a\u101b\u103e\u102d \u1018\u101b\u102d\u1010\u103a\u1015\u1019\u102c\u100f: ${formatNumber(globalBreakAmount)}"
            textSize = 12f
            setTextColor(Color.parseColor("#4CAF50"))
        }
        layout.addView(currentLabel)

        AlertDialog.Builder(this)
            .setTitle("\u1018\u101b\u102d\u1010\u103a\u1015\u1019\u102c\u100f \u101e\u1010\u103a\u1019\u103e\u1010\u103a\u101b\u1014\u103a")
            .setView(layout)
            .setPositiveButton("\u101e\u102d\u1019\u103a\u1038\u1019\u100a\u103a") { _, _ ->
                val newAmount = input.text.toString().toIntOrNull() ?: globalBreakAmount
                // Empty or non-numeric input, or a value too large for an Int such as
                // "3000000000", makes toIntOrNull return null, so the current amount is applied
                // again and still overwrites every per-number amount.
                setGlobalBreakAmount(newAmount)
            }
            .setNegativeButton("\u1019\u101c\u102f\u1015\u103a\u1010\u1031\u102c\u1037\u1015\u102b", null)
            .show()

        // Puts the cursor in the amount field when the dialog opens.
        input.requestFocus()
    }

    /**
     * Scans all 1000 numbers, not just the open tab, and keeps only those whose current amount is
     * above their break amount.
     */
    private fun copyOverflowAmountsToClipboard() {
        val overflowList = mutableListOf<Pair<String, Int>>()

        for (i in 0..999) {
            val numStr = i.toString().padStart(3, '0')
            val breakAmount = numberBreakAmounts[numStr] ?: globalBreakAmount
            val currentAmount = numberCurrentAmounts[numStr] ?: 0
            // With a break amount of 50000 and a current amount of 65000 the overflow is 15000;
            // 42000 gives -8000, which is skipped.
            val overflow = currentAmount - breakAmount

            if (overflow > 0) {
                overflowList.add(Pair(numStr, overflow))
            }
        }

        // With nothing to copy the clipboard is left unchanged and only a toast is shown.
        if (overflowList.isEmpty()) {
            Toast.makeText(this, "\u1000\u103b\u103d\u1036\u1004\u103d\u1031\u1015\u1019\u102c\u100f \u1019\u101b\u103e\u102d\u1015\u102b", Toast.LENGTH_SHORT).show()
            return
        }

        val dateFormat = SimpleDateFormat("dd.M.yyyy", Locale.US)
        // "hh:aa" gives the 12-hour hour and the AM/PM marker without minutes, for example
        // "03:PM".
        val timeFormat = SimpleDateFormat("hh:aa", Locale.US)
        val now = Date()
        val currentDate = dateFormat.format(now)
        val currentTime = timeFormat.format(now)

        val sb = StringBuilder()
        sb.append("$currentDate  $currentTime\n\n")

        var total = 0
        for ((number, amount) in overflowList) {
            // Each line holds the number and its raw overflow without grouping, for example "305
            // 15000".
            sb.append("${number}  $amount\n")
            total += amount
        }

        sb.append("\n===========\n")
        // Only the total goes through formatNumber, so a total of 15000 appears as "15,000".
        sb.append("Total = ${formatNumber(total)}")

        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Overflow Amounts", sb.toString())
        clipboard.setPrimaryClip(clip)

        Toast.makeText(this, "\u1000\u103b\u103d\u1036\u1004\u103d\u1031\u1015\u1019\u102c\u100f ${overflowList.size} \u1001\u102f \u1000\u1031\u102c\u103a\u1015\u102e\u101a\u1030\u1015\u103c\u102e\u1038", Toast.LENGTH_SHORT).show()
    }

    /**
     * Overwrites every per-number amount with the new value, so earlier per-number edits are lost;
     * for 65000, keys "000" through "999" all become 65000.
     */
    private fun setGlobalBreakAmount(amount: Int) {
        globalBreakAmount = amount

        numberBreakAmounts.clear()
        for (i in 0..999) {
            val numStr = i.toString().padStart(3, '0')
            numberBreakAmounts[numStr] = amount
        }

        // The map must be filled before this call, because saveBreakAmountsToBackend copies it at
        // the moment it is called.
        saveBreakAmountsToBackend()

        Toast.makeText(this, "\u1018\u101b\u102d\u1010\u103a\u1015\u1019\u102c\u100f ${formatNumber(amount)} ($selectedSessionName) \u101e\u1010\u103a\u1019\u103e\u1010\u103a\u1015\u103c\u102e\u1038", Toast.LENGTH_SHORT).show()
        updateNumbersList()
    }

    /**
     * Same request pattern as the other loaders: GET with 10-second timeouts, non-200 ignored,
     * parsing posted to the main thread.
     */
    private fun loadBreakAmountsFromBackend() {
        val executorService = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executorService.execute {
            try {
                val urlString = "${BASE_URL}get_break_amounts.php?admin_id=$adminId&session_id=$selectedSessionId"
                val url = URL(urlString)
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 10000
                connection.readTimeout = 10000

                val responseCode = connection.responseCode
                if (responseCode == 200) {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }

                    handler.post {
                        parseBreakAmounts(response)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        executorService.shutdown()
    }

    /**
     * Merges into numberBreakAmounts without clearing it; clearing is done by the session
     * listener.
     */
    private fun parseBreakAmounts(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            if (json.has("status") && json.getString("status") == "success") {
                if (json.has("global_amount")) {
                    val savedGlobalAmount = json.getInt("global_amount")
                    // A stored global amount of 0 or less is ignored, and the current value stays.
                    if (savedGlobalAmount > 0) {
                        globalBreakAmount = savedGlobalAmount
                    }
                }

                if (json.has("data")) {
                    val dataObj = json.getJSONObject("data")
                    val keys = dataObj.keys()
                    while (keys.hasNext()) {
                        val number = keys.next()
                        val amount = dataObj.getInt(number)
                        // Padding makes a key such as "7" match the row key "007".
                        val formattedNumber = number.padStart(3, '0')
                        numberBreakAmounts[formattedNumber] = amount
                        // While the global amount is still the default, take it from the stored per-number amounts
                        if (globalBreakAmount == 50000 && amount > 0) {
                            globalBreakAmount = amount
                        }
                    }
                }
            }
            // Runs on any status, but a JSON parse error skips the refresh, unlike
            // parseClosedNumbers and parseCurrentAmounts, which refresh in their catch blocks too.
            updateNumbersList()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends the whole break-amount map together with the global amount as one form POST; the reply
     * is not read beyond its status code, and failures are only printed.
     */
    private fun saveBreakAmountsToBackend() {
        // Copied on the main thread, which is the only one that changes the map.
        val breakAmounts = HashMap(numberBreakAmounts)
        val executorService = Executors.newSingleThreadExecutor()
        executorService.execute {
            try {
                val url = URL("${BASE_URL}save_break_amounts.php")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                // The payload carries the global amount plus one {number, amount} object per entry
                // in breakAmounts. When the map is empty, "numbers" is an empty array.
                val jsonData = JSONObject()
                jsonData.put("global_amount", globalBreakAmount)

                val numbersArray = JSONArray()
                for ((num, amount) in breakAmounts) {
                    val numObj = JSONObject()
                    numObj.put("number", num)
                    numObj.put("amount", amount)
                    numbersArray.put(numObj)
                }
                jsonData.put("numbers", numbersArray)

                // The JSON holds braces, quotes and commas, so it is URL-encoded to fit in a form
                // body; the other fields are plain numbers.
                val postData = "admin_id=$adminId&session_id=$selectedSessionId&data=${URLEncoder.encode(jsonData.toString(), "UTF-8")}"
                val writer = OutputStreamWriter(connection.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()

                connection.responseCode
                connection.disconnect()

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        executorService.shutdown()
    }

    /**
     * Clears the container and tabViews first, so a rebuild keeps each view at the same index as
     * its range label.
     */
    private fun setupTabs() {
        tabContainer.removeAllViews()
        tabViews.clear()

        for (index in tabRanges.indices) {
            val tab = TextView(this)
            tab.text = tabRanges[index]
            tab.textSize = 14f
            // The tab at currentTabIndex gets black bold text on the selected background, and all
            // other tabs get white text on the unselected one.
            tab.setTextColor(if (index == currentTabIndex) Color.BLACK else Color.WHITE)
            tab.typeface = if (index == currentTabIndex) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            tab.gravity = Gravity.CENTER
            tab.setPadding(32, 16, 32, 16)
            tab.setBackgroundResource(if (index == currentTabIndex) R.drawable.tab_selected else R.drawable.tab_unselected)

            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            params.marginEnd = 8
            tab.layoutParams = params

            // Each click listener captures its own loop index, which selectTab uses both for
            // styling and for the number range.
            tab.setOnClickListener {
                selectTab(index)
            }

            tabViews.add(tab)
            tabContainer.addView(tab)
        }
    }

    /**
     * Restyles only the old and the new tab instead of rebuilding them all, so tabViews must
     * already hold all ten views; clicking the current tab still rebuilds the list.
     */
    private fun selectTab(index: Int) {
        val oldTab = tabViews[currentTabIndex]
        oldTab.setTextColor(Color.WHITE)
        oldTab.typeface = Typeface.DEFAULT
        oldTab.setBackgroundResource(R.drawable.tab_unselected)

        currentTabIndex = index
        val newTab = tabViews[currentTabIndex]
        newTab.setTextColor(Color.BLACK)
        newTab.typeface = Typeface.DEFAULT_BOLD
        newTab.setBackgroundResource(R.drawable.tab_selected)

        updateNumbersList()
    }

    /**
     * Missing preferences leave the session id at 0 and the name empty; a missing date becomes
     * today's date in yyyy-MM-dd form.
     */
    private fun loadDateAndSession() {
        val sharedPref = getSharedPreferences("AdminPrefs", MODE_PRIVATE)
        selectedDate = sharedPref.getString("selected_date", "") ?: ""
        selectedSessionId = sharedPref.getInt("selected_time_id", 0)
        selectedSessionName = sharedPref.getString("selected_time_str", "") ?: ""
        if (selectedDate.isEmpty()) {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            selectedDate = sdf.format(Date())
        }
    }

    /**
     * Refreshes from preferences and the backend each time the screen returns, picking up sessions
     * or dates changed elsewhere, while the selected session stays the one the spinner shows. The
     * on/off mode is reloaded only through the spinner listener.
     */
    override fun onResume() {
        super.onResume()
        loadDateAndSession()
        loadSalesTimes()
        val position = spinnerSession.selectedItemPosition
        if (position in sessionIds.indices) {
            selectedSessionId = sessionIds[position]
            selectedSessionName = sessionNames[position]
        }
        loadBreakAmountsFromBackend()
        fetchClosedNumbers()
        fetchCurrentAmounts()
    }

    /**
     * The reply replaces closedNumbersSet as a whole in parseClosedNumbers.
     */
    private fun fetchClosedNumbers() {
        val executorService = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executorService.execute {
            try {
                val urlString = "${BASE_URL}get_closed_numbers.php?admin_id=$adminId&session_id=$selectedSessionId"
                val url = URL(urlString)
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 10000
                connection.readTimeout = 10000

                val responseCode = connection.responseCode
                if (responseCode == 200) {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }

                    handler.post {
                        parseClosedNumbers(response)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        executorService.shutdown()
    }

    /**
     * Always asks for today's totals: the date is formatted on the worker thread at request time
     * and does not use selectedDate.
     */
    private fun fetchCurrentAmounts() {
        val executorService = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executorService.execute {
            try {
                val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                val currentDate = sdf.format(Date())

                val urlString = "${BASE_URL}get_admin_aggregated_numbers.php?admin_id=$adminId&session_id=$selectedSessionId&date=$currentDate"

                val url = URL(urlString)
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 10000
                connection.readTimeout = 10000

                val responseCode = connection.responseCode
                if (responseCode == 200) {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }

                    handler.post {
                        parseCurrentAmounts(response)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        executorService.shutdown()
    }

    /**
     * Expects a boolean "success" field, unlike the other endpoints, which return a "status"
     * string.
     */
    private fun parseCurrentAmounts(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            // The clear comes after the JSON parse, so an unparseable body keeps the old amounts,
            // while a parseable reply without success empties them.
            numberCurrentAmounts.clear()

            if (json.has("success") && json.getBoolean("success")) {
                if (json.has("data")) {
                    val dataObj = json.getJSONObject("data")
                    val keys = dataObj.keys()
                    while (keys.hasNext()) {
                        val number = keys.next()
                        val amount = dataObj.getInt(number)
                        val formattedNumber = number.padStart(3, '0')
                        numberCurrentAmounts[formattedNumber] = amount
                    }
                }
            }
            updateNumbersList()
        } catch (e: Exception) {
            e.printStackTrace()
            updateNumbersList()
        }
    }

    /**
     * Any reply that parses as JSON replaces the whole set, so a reply whose status is not success
     * leaves no numbers closed.
     */
    private fun parseClosedNumbers(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            closedNumbersSet.clear()

            if (json.has("status") && json.getString("status") == "success") {
                if (json.has("data")) {
                    val dataArray = json.getJSONArray("data")
                    for (i in 0 until dataArray.length()) {
                        val item = dataArray.getJSONObject(i)
                        // Each array item must hold a "number" field; an item without one throws,
                        // and the catch block then refreshes with the set as far as it was filled.
                        val number = item.getString("number").padStart(3, '0')
                        closedNumbersSet.add(number)
                    }
                }
            }
            updateNumbersList()
        } catch (e: Exception) {
            e.printStackTrace()
            updateNumbersList()
        }
    }

    /**
     * Builds exactly 100 rows for the current tab, so for tab index 3 the rows are 300 to 399.
     */
    private fun updateNumbersList() {
        val startNum = currentTabIndex * 100
        val endNum = startNum + 99

        val numbersList = (startNum..endNum).map { num ->
            val numStr = num.toString().padStart(3, '0')
            val isClosed = closedNumbersSet.contains(numStr)
            val breakAmount = numberBreakAmounts[numStr] ?: globalBreakAmount
            val currentAmount = numberCurrentAmounts[numStr] ?: 0
            // The overflow shown in a row is clamped to 0: a break amount of 50000 with 42000 sold
            // shows 0, while 65000 sold shows 15000.
            val overflowAmount = (currentAmount - breakAmount).coerceAtLeast(0)
            NumberItem(numStr, breakAmount, currentAmount, overflowAmount, isClosed)
        }

        // A new adapter is set on every refresh, so each rebuild rebinds rows from fresh
        // NumberItem values.
        recyclerView.adapter = NumbersAdapter(numbersList) { item ->
            toggleCloseNumber(item)
        }
        // The empty label is always hidden, because the list always holds 100 rows.
        tvEmpty.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
    }

    /**
     * The item is a snapshot taken when the list was last built, so the input and info label show
     * the values of that moment.
     */
    private fun showEditDialog(item: NumberItem) {
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(48, 32, 48, 16)

        val labelText = TextView(this).apply {
            text = "\u1018\u101b\u102d\u1010\u103a\u1015\u1019\u102c\u100f (\u101b\u1031\u102c\u1004\u103a\u1038\u1001\u103b\u102d\u1014\u103a: $selectedSessionName)"
            textSize = 14f
            setTextColor(Color.parseColor("#757575"))
        }
        layout.addView(labelText)

        val input = EditText(this).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            setText(item.breakAmount.toString())
            hint = "\u1018\u101b\u102d\u1010\u103a \u1004\u103d\u1031\u1015\u1019\u102c\u100f"
        }
        layout.addView(input)

        val infoLabel = TextView(this).apply {
            text = "\n\u101c\u1000\u103a\u101b\u103e\u102d\u1010\u1004\u103a\u1011\u102c\u1038\u101e\u100a\u103a: ${formatNumber(item.currentAmount)}\n\u1018\u101b\u102d\u1010\u103a\u1000\u103b\u103d\u1036: ${formatNumber(item.overflowAmount)}"
            textSize = 12f
            setTextColor(Color.parseColor("#2196F3"))
        }
        layout.addView(infoLabel)

        AlertDialog.Builder(this)
            .setTitle("${item.number} - \u1018\u101b\u102d\u1010\u103a\u1015\u1019\u102c\u100f \u1015\u103c\u1004\u103a\u1006\u1004\u103a\u101b\u1014\u103a")
            .setView(layout)
            .setPositiveButton("\u101e\u102d\u1019\u103a\u1038\u1019\u100a\u103a") { _, _ ->
                val newAmount = input.text.toString().toIntOrNull() ?: item.breakAmount
                // Only this number changes locally, but saveBreakAmountsToBackend then sends every
                // entry in the map.
                numberBreakAmounts[item.number] = newAmount
                saveBreakAmountsToBackend()
                updateNumbersList()
                Toast.makeText(this, "${item.number} \u1018\u101b\u102d\u1010\u103a = ${formatNumber(newAmount)} ($selectedSessionName) \u101e\u102d\u1019\u103a\u1038\u1015\u103c\u102e\u1038", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("\u1019\u101c\u102f\u1015\u103a\u1010\u1031\u102c\u1037\u1015\u102b", null)
            .show()
    }

    /**
     * A closed number asks for confirmation and then deletes it; an open one asks for confirmation
     * and then adds it to the closed list.
     */
    private fun toggleCloseNumber(item: NumberItem) {
        if (item.isClosed) {
            AlertDialog.Builder(this)
                .setTitle("\u1002\u100f\u1014\u103a\u1038\u1016\u103d\u1004\u1037\u103a\u101b\u1014\u103a")
                .setMessage("${item.number} \u1000\u102d\u102f \u1015\u103c\u1014\u103a\u1016\u103d\u1004\u1037\u103a\u1019\u100a\u103a\u101c\u102c\u1038? (\u101b\u1031\u102c\u1004\u103a\u1038\u1001\u103b\u102d\u1014\u103a: $selectedSessionName)")
                .setPositiveButton("\u1016\u103d\u1004\u1037\u103a\u1019\u100a\u103a") { _, _ ->
                    deleteClosedNumber(item.number)
                }
                .setNegativeButton("\u1019\u101c\u102f\u1015\u103a\u1010\u1031\u102c\u1037\u1015\u102b", null)
                .show()
        } else {
            AlertDialog.Builder(this)
                .setTitle("\u1002\u100f\u1014\u103a\u1038\u1015\u102d\u1010\u103a\u101b\u1014\u103a")
                .setMessage("${item.number} \u1000\u102d\u102f \u1015\u102d\u1010\u103a\u1019\u100a\u103a\u101c\u102c\u1038? (\u101b\u1031\u102c\u1004\u103a\u1038\u1001\u103b\u102d\u1014\u103a: $selectedSessionName)\n\n\u1015\u102d\u1010\u103a\u101c\u102d\u102f\u1000\u103a\u1015\u102b\u1000 Agent/User \u1019\u103b\u102c\u1038 \u1024\u1002\u100f\u1014\u103a\u1038\u1000\u102d\u102f \u1024\u101b\u1031\u102c\u1004\u103a\u1038\u1001\u103b\u102d\u1014\u103a\u1010\u103d\u1004\u103a \u1010\u1004\u103a\u104d\u1019\u101b\u1010\u1031\u102c\u1037\u1015\u102b\u104b")
                .setPositiveButton("\u1015\u102d\u1010\u103a\u1019\u100a\u103a") { _, _ ->
                    saveClosedNumber(item.number)
                }
                .setNegativeButton("\u1019\u101c\u102f\u1015\u103a\u1010\u1031\u102c\u1037\u1015\u102b", null)
                .show()
        }
    }

    /**
     * The number is added to closedNumbersSet only after the server replies with status success;
     * otherwise the server message, or a fixed text, is shown.
     */
    private fun saveClosedNumber(number: String) {
        val executorService = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executorService.execute {
            try {
                val url = URL("${BASE_URL}add_closed_number.php")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                // The form carries the number, the date from preferences or today, the session and
                // the admin.
                val postData = "number=$number&date=$selectedDate&session_id=$selectedSessionId&admin_id=$adminId"
                val writer = OutputStreamWriter(connection.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()

                val responseCode = connection.responseCode

                // A non-200 reply gives no message and leaves the list unchanged.
                if (responseCode == 200) {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }

                    handler.post {
                        try {
                            val json = JSONObject(response)
                            if (json.has("status") && json.getString("status") == "success") {
                                // Inside the handler.post lambda, this is still the activity, so
                                // the toast uses the activity as its context.
                                Toast.makeText(this, "$number \u1015\u102d\u1010\u103a\u1015\u103c\u102e\u1038 ($selectedSessionName)", Toast.LENGTH_SHORT).show()
                                closedNumbersSet.add(number)
                                updateNumbersList()
                            } else {
                                val message = if (json.has("message")) json.getString("message") else "\u1015\u102d\u1010\u103a\u104d\u1019\u101b\u1015\u102b"
                                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Any exception on the worker thread, including a connection failure or a JSON
                // error while reading, shows the network toast on the main thread.
                handler.post {
                    Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show()
                }
            }
        }
        executorService.shutdown()
    }

    /**
     * The delete endpoint takes a record id instead of a number, so the closed list for the
     * session is fetched first to find the id.
     */
    private fun deleteClosedNumber(number: String) {
        val executorService = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executorService.execute {
            try {
                // Look up the record id of the closed number before deleting it
                val getUrl = URL("${BASE_URL}get_closed_numbers.php?admin_id=$adminId&session_id=$selectedSessionId")
                val getConnection = getUrl.openConnection() as HttpURLConnection
                getConnection.requestMethod = "GET"

                val responseCode = getConnection.responseCode
                if (responseCode == 200) {
                    val response = getConnection.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(response)

                    if (json.has("status") && json.getString("status") == "success") {
                        val dataArray = json.getJSONArray("data")
                        var foundId = -1

                        for (i in 0 until dataArray.length()) {
                            val item = dataArray.getJSONObject(i)
                            // Padding makes a stored "7" match the row number "007".
                            if (item.getString("number").padStart(3, '0') == number) {
                                foundId = item.getInt("id")
                                // Stops at the first matching record, so at most one record is
                                // deleted per call.
                                break
                            }
                        }

                        // When no record matches, or its id is not positive, nothing is deleted
                        // and no message is shown.
                        if (foundId > 0) {
                            val deleteUrl = URL("${BASE_URL}delete_closed_number.php")
                            val deleteConnection = deleteUrl.openConnection() as HttpURLConnection
                            deleteConnection.requestMethod = "POST"
                            deleteConnection.doOutput = true
                            deleteConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                            val postData = "id=$foundId"
                            val writer = OutputStreamWriter(deleteConnection.outputStream)
                            writer.write(postData)
                            writer.flush()
                            writer.close()

                            val deleteResponseCode = deleteConnection.responseCode
                            // Only the status code decides the local update; the body of the
                            // delete reply is not read.
                            if (deleteResponseCode == 200) {
                                handler.post {
                                    Toast.makeText(this, "$number \u1016\u103d\u1004\u1037\u103a\u1015\u103c\u102e\u1038 ($selectedSessionName)", Toast.LENGTH_SHORT).show()
                                    closedNumbersSet.remove(number)
                                    updateNumbersList()
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post {
                    Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show()
                }
            }
        }
        executorService.shutdown()
    }

    /**
     * US grouping is used whatever the device locale, so 65000 becomes "65,000".
     */
    private fun formatNumber(num: Int): String {
        return NumberFormat.getNumberInstance(Locale.US).format(num)
    }

    /**
     * Holds a fixed list of items; button clicks go to onClose, while row clicks open the outer
     * activity's edit dialog directly.
     */
    inner class NumbersAdapter(
        private val numbers: List<NumberItem>,
        private val onClose: (NumberItem) -> Unit
    ) : RecyclerView.Adapter<NumbersAdapter.ViewHolder>() {

        /**
         * Looks up the five row views once per holder, so recycled rows skip findViewById.
         */
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvNumber: TextView = view.findViewById(R.id.tvNumber)
            val tvBreakAmount: TextView = view.findViewById(R.id.tvBreakAmount)
            val tvCurrentAmount: TextView = view.findViewById(R.id.tvCurrentAmount)
            val tvOverflow: TextView = view.findViewById(R.id.tvOverflow)
            val btnClose: TextView = view.findViewById(R.id.btnClose)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_closed_number, parent, false)
            return ViewHolder(view)
        }

        /**
         * Both click listeners are set again on every bind, because a recycled holder would
         * otherwise keep the item of an earlier row.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = numbers[position]
            holder.tvNumber.text = item.number
            holder.tvBreakAmount.text = formatNumber(item.breakAmount)
            holder.tvCurrentAmount.text = formatNumber(item.currentAmount)
            holder.tvOverflow.text = formatNumber(item.overflowAmount)

            // Red marks a row whose current amount is above its break amount; grey marks one with
            // no overflow.
            if (item.overflowAmount > 0) {
                holder.tvOverflow.setTextColor(Color.parseColor("#F44336"))
            } else {
                holder.tvOverflow.setTextColor(Color.parseColor("#9E9E9E"))
            }

            // The label shows the current state, CLOSE on red for a closed number and OPEN on
            // green for an open one, and pressing it starts the opposite action.
            if (item.isClosed) {
                holder.btnClose.text = "CLOSE"
                holder.btnClose.setBackgroundResource(R.drawable.btn_red_rounded)
            } else {
                holder.btnClose.text = "OPEN"
                holder.btnClose.setBackgroundResource(R.drawable.btn_green_rounded)
            }

            holder.btnClose.setOnClickListener {
                onClose(item)
            }
            holder.itemView.setOnClickListener { showEditDialog(item) }
        }

        /**
         * Always 100 items when built by updateNumbersList.
         */
        override fun getItemCount(): Int = numbers.size
    }
}

/*
 * Records income and expense entries, stores them through DatabaseHandlerClass and shows them as a
 * list that can be narrowed by month, by a pair of months, by search text or by one day, along
 * with VAT and tax figures. onCreate wires every listener once, and the bottom menu then switches
 * which containers are visible and stores a direction filter of "all", "in" or "out" in
 * MyPreference. Filter strings are written to MyPreference just before each filterFlowFun query,
 * and every query result goes into a new ViewHolderAdapterClass on flowRv. Totals and tax figures
 * come from MyPreference. updateFlowFun and deleteFlowFun change one record and then reload the
 * list under whichever filter is active.
 */
package com.dorretec.newmeter.db

import android.annotation.SuppressLint
import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.dorretec.newmeter.MyPreference
import com.dorretec.newmeter.R

import kotlinx.android.synthetic.main.activity_flow.*

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.ArrayList
import java.util.Calendar

class FlowActivity : AppCompatActivity() {
    /**
     * Staging fields for one entry. They are filled from the add form or the edit dialog just
     * before a FlowDataClass is built, so they only hold the values of the last save.
     */
    private var isIncoming = ""
    private var date = ""
    private var descriptionFlow = ""
    private var mountFlow = ""
    private var dealType = ""
    /**
     * Read once when the activity is constructed. The month and day derived from it never change,
     * so the date pickers and the default date label keep using the creation day.
     */
    private var calender: Calendar = Calendar.getInstance()
    private var pickADay: Calendar = Calendar.getInstance()
    /**
     * Mutable and shared. The year spinner overwrites it, and setFilterIntoRvFun and every date
     * picker then use the new value. For example, choosing an earlier year in the spinner makes
     * the day filter picker open in that year.
     */
    var year = calender[Calendar.YEAR]
    private val month = calender[Calendar.MONTH]
    private val day = calender[Calendar.DAY_OF_MONTH]
    /**
     * Built when the activity is created, then replaced by prefAndDbFun and by each edit save, so
     * calls always go to the latest instance.
     */
    var databaseHandlerClass = DatabaseHandlerClass(this)
    /**
     * Mirrors the direction filter last written with setDbFilterInOrOutFun: "all", "in" or "out".
     */
    private var dbFilterInOrOutStatus = ""
    /**
     * Two-digit month from the month spinner, for example "03". A non-empty value puts
     * setFilterIntoRvFun in single-month mode. The two-month tax boxes set it to empty to switch
     * to pair mode.
     */
    var monthChoseString = ""
    /**
     * True when the month being checked has at most 15 entries. It is stored in preferences and
     * lets a non-premium user save.
     */
    private var tempPremium = true
    lateinit var pref : MyPreference
    private var premiumPlusStatus = false
    private lateinit var monthSpinnerString: Array<String>
    private var incoming = false
    /**
     * Income and expense totals read from preferences and rounded to two decimals for display.
     */
    private var mountIn = 0.0
    private var mountOut = 0.0
    /**
     * Month and year of the chosen entry date. It is written as the filter before the add button
     * counts that month's entries.
     */
    private var tempDateToCheckHowManyItems = ""
    /**
     * Full zero-padded day string from a date picker, used as the search filter for a single day.
     */
    private var dateToFilter = ""
    /**
     * Holds the most recent edit dialog. Each updateFlowFun call replaces it with a new one.
     */
    private var updateFlowDialog: Dialog? = null
    private var showInfoExplanation = true


    /**
     * Two-digit month pair chosen by a two-month tax box, for example "03" and "04". It is only
     * used when monthChoseString is empty.
     */
    private var monthlyOne = ""
    private var monthlyTow = ""


    /**
     * pref must be assigned before anything else, because each later setup call reads it and a
     * lateinit read before assignment throws.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_flow)

        prefAndDbFun()                  /* are preference and database function */
        checkIsIncomingOrExpensesFun()  /* is Check if it is income or expenses function */
        datePickerFun()                 /* is Date picker function */
        bottomMenuFun()                 /* is Show bottom menu function */
        setDataIntoRvFun()              /* is Set the data from the database into the recycler view function */
        mountAllRefreshFun()            /* is Mount all refresh and hide all function */
        addFlowBtnFun()                 /* is Adding cash flow button function */
        backFun()                       /* is back function */
        searchFun()                     /* is search function */
        datePickFilterFun()             /* is filter by date picker function */
    }

    /* preference and database function */
    @SuppressLint("SetTextI18n")
    private fun prefAndDbFun(){
        // Clears the month filter and the search filter so the first list and totals start
        // unfiltered. The tax tab calls this again, which resets them once more.
        pref = MyPreference(this)
        pref.setFilterFun("")
        pref.setSearchFilterFun("")
        mountAllRefreshFun()
        infoExplanationFun()
        // Read here and read again on each add click, so a status change is picked up when the
        // user next saves.
        premiumPlusStatus = pref.getPremiumPlusStatusFun()
        databaseHandlerClass = DatabaseHandlerClass(this)
    }

    /* Info explanation function */
    private fun infoExplanationFun() {
        // The stored flag decides whether the help panel opens at start. Confirming stores false
        // so it stays hidden on later launches, while the info icon only shows it again without
        // changing the stored flag.
        showInfoExplanation = pref.getShowInfoExplanationStatusFun()
        if (showInfoExplanation) {
            infoExplanationCl.visibility = View.VISIBLE
        } else {
            infoExplanationCl.visibility = View.GONE
        }
        confirmFlowInfoBtn.setOnClickListener {
            showInfoExplanation = false
            pref.setShowInfoExplanationStatusFun(showInfoExplanation)
            infoExplanationCl.visibility = View.GONE

        }
        infoFlowIv.setOnClickListener {
            infoExplanationCl.visibility = View.VISIBLE
        }
    }

    /* Choose a month in a spinner function */
    private fun monthChoseFun() {
        // Calendar.MONTH is zero-based, so adding 1 gives the month number shown to the user, and
        // monthCurrent - 1 later turns it back into a spinner index.
        val currentMonth = Calendar.getInstance().get(Calendar.MONTH)
        var monthCurrent = currentMonth
        monthCurrent += 1
        var fileNameMonth = "$monthCurrent"
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        var yearCurrent = currentYear
        val yearsList = mutableListOf<String>()
        // Builds one entry for each year from 2010 up to the current year. If the current year is
        // N, the list has N - 2009 entries.
        for (j in 2010..yearCurrent) {
            val year = j.toString()
            yearsList.add(year)
        }
        /* Years spinner */
        // Years run from 2010 to the current year, reversed so the newest comes first. The
        // listener indexes the same reversed list, so position 0 is the current year.
        val yearsSpinnerAdapter: ArrayAdapter<String> = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, yearsList.reversed())
        yearsSpinner.adapter = yearsSpinnerAdapter
        yearsSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Updates the shared year, then refilters and recomputes tax. A spinner normally
                // also reports its first selection after a new adapter is set, so this usually
                // runs once without a touch each time monthChoseFun rebuilds the spinners.
                yearCurrent = yearsList.reversed()[position].toInt()
                year = yearCurrent
                monthTextFilterFun()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                // Falls back to the year read at the start of this call.
                year = currentYear
            }
        }

        /* Month spinner */
        val monthSpinnerString = arrayOf(
            getString(R.string.January),
            getString(R.string.February),
            getString(R.string.March),
            getString(R.string.April),
            getString(R.string.May),
            getString(R.string.June),
            getString(R.string.July),
            getString(R.string.August),
            getString(R.string.September),
            getString(R.string.October),
            getString(R.string.November),
            getString(R.string.December))

        monthSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, monthSpinnerString)
        // Preselects the current month. The first reported selection then filters the list to it.
        monthSpinner.setSelection(monthCurrent - 1)
        monthSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                /* Month number with a leading zero, as the dates are stored */
                fileNameMonth = if (position + 1 < 10) "0${position + 1}" else "${position + 1}"
                // Setting a non-empty month switches setFilterIntoRvFun back to single-month mode.
                // Example: position 2 gives "03", and the filter becomes "03/" plus the year.
                monthChoseString = fileNameMonth
                monthTextFilterFun()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /* Filter the chosen month function */
    internal fun monthTextFilterFun() {
        // Runs the filter before taxPayFun so the tax figures are computed after the list and
        // totals have been refreshed for the new month or year.
        setFilterIntoRvFun()
        taxPayFun()
        closeKeyboardFun()
    }

    /* mount all refresh and hide all function */
    @SuppressLint("SetTextI18n")
    private fun mountAllRefreshFun(){
        mountIn = pref.getMountInFun().toDouble()
        mountOut = pref.getMountOutFun().toDouble()
        // BigDecimal(double) keeps the exact binary value, and HALF_EVEN sends exact halves to the
        // even digit. For example, 2.125 becomes 2.12 and 3.14159 becomes 3.14.
        mountIn = BigDecimal(mountIn).setScale(2, RoundingMode.HALF_EVEN).toDouble()
        mountOut = BigDecimal(mountOut).setScale(2, RoundingMode.HALF_EVEN).toDouble()
        // The totals row is shown when either total is above zero. When both are zero or negative,
        // the nothing-to-show text is shown instead.
        if (mountIn > 0 || mountOut > 0) {
            mountFlowInAllTv.text = "$mountIn"
            mountFlowOutAllTv.text = "$mountOut"
            mountAllCl.visibility = View.VISIBLE
            nothingToShowTv.visibility = View.GONE

        } else{
            mountAllCl.visibility = View.GONE
            nothingToShowTv.visibility = View.VISIBLE
        }
    }

    /* Check if it is income or expenses function */
    private fun checkIsIncomingOrExpensesFun() {
        // Checking the in box clears the out box and installs the exclusive payment-type
        // listeners, so those three boxes only exclude one another after the in box has been
        // checked once. Unchecking it clears all three boxes and dealType.
        inCb.setOnClickListener {
            if (inCb.isChecked) {
                outCb.isChecked = false
                incoming = true
                cashCardCompanyFun()
            } else{
                incoming = false
                cashCb.isChecked = false
                cardCb.isChecked = false
                companyCb.isChecked = false
                dealType = ""
            }
        }

        // An expense clears any payment type, so with no box checked afterwards it is saved with
        // an empty dealType.
        outCb.setOnClickListener {
            if (outCb.isChecked) {
                inCb.isChecked = false
                incoming = false
                cashCb.isChecked = false
                cardCb.isChecked = false
                companyCb.isChecked = false
                dealType = ""
            }
        }
    }

    /* Is Check if it is cash or card or company function */
    private fun cashCardCompanyFun() {
        // Each box clears the other two when it is checked, and unchecking one leaves none
        // checked. Calling this again replaces the listeners rather than adding more.
        cashCb.setOnClickListener {
            if (cashCb.isChecked) {
                cardCb.isChecked = false
                companyCb.isChecked = false
            }
        }
        cardCb.setOnClickListener {
            if (cardCb.isChecked) {
                cashCb.isChecked = false
                companyCb.isChecked = false
            }
        }
        companyCb.setOnClickListener {
            if (companyCb.isChecked) {
                cashCb.isChecked = false
                cardCb.isChecked = false
            }
        }
    }

    /* date picker function */
    @SuppressLint("SetTextI18n")
    private fun datePickerFun(){
            // Fills the add form's date label with the creation day, padding the day and month to
            // two digits. Example: day 5 in zero-based month 2 shows "05/03/" and the year.
            if (month + 1 < 10) {
                if (day < 10) {
                    dateFlowPickerBtn.text = "0$day/0${month + 1}/$year"
                } else {
                    dateFlowPickerBtn.text = "$day/0${month + 1}/$year"
                }
            } else {
                if (day < 10) {
                    dateFlowPickerBtn.text = "0$day/${month + 1}/$year"
                } else {
                    dateFlowPickerBtn.text = "$day/${month + 1}/$year"
                }
            }
        // The month in this initial value has no leading zero, for example "3/" and the year,
        // while the picker callback below writes it padded, for example "03/" and the year.
        tempDateToCheckHowManyItems = "${month + 1}/$year"
        dateFlowPickerBtn.setOnClickListener {
            // Opens at the shared year and at the creation month and day. The callback rewrites
            // the label, the month-and-year string used for counting and the full day string
            // together.
            @SuppressLint("SetTextI18n") val dpd = DatePickerDialog(this, { _, selectedYear, selectedMonth, selectedDay ->
                val selectedMonthNumber = selectedMonth + 1
                if (selectedMonthNumber < 10) {
                    if (selectedDay < 10) {
                        dateFlowPickerBtn.text = "0$selectedDay/0$selectedMonthNumber/$selectedYear"
                        tempDateToCheckHowManyItems = "0$selectedMonthNumber/$selectedYear"
                        dateToFilter = "0$selectedDay/0$selectedMonthNumber/$selectedYear"
                    } else {
                        dateFlowPickerBtn.text = "$selectedDay/0$selectedMonthNumber/$selectedYear"
                        tempDateToCheckHowManyItems = "0$selectedMonthNumber/$selectedYear"
                        dateToFilter = "$selectedDay/0$selectedMonthNumber/$selectedYear"
                    }
                } else {
                    if (selectedDay < 10) {
                        dateFlowPickerBtn.text = "0$selectedDay/$selectedMonthNumber/$selectedYear"
                        tempDateToCheckHowManyItems = "$selectedMonthNumber/$selectedYear"
                        dateToFilter = "0$selectedDay/$selectedMonthNumber/$selectedYear"
                    } else {
                        dateFlowPickerBtn.text = "$selectedDay/$selectedMonthNumber/$selectedYear"
                        tempDateToCheckHowManyItems = "$selectedMonthNumber/$selectedYear"
                        dateToFilter = "$selectedDay/$selectedMonthNumber/$selectedYear"
                    }
                }
                // Also records the picked day in pickADay.
                pickADay.set(Calendar.YEAR, selectedYear)
                pickADay.set(Calendar.MONTH, selectedMonth)
                pickADay.set(Calendar.DAY_OF_MONTH, selectedDay)
            }, year, month, day)
            dpd.show()
        }
    }

    /* Adding cash flow button function */
    @SuppressLint("SetTextI18n")
    private fun addFlowBtnFun() {
        addFlowBtn.setOnClickListener {
            // A direction box and both text fields are required, while the payment type is
            // optional. A failed check only shows a short message and saves nothing.
            if ((inCb.isChecked || outCb.isChecked) && descriptionFlowEt.text.isNotEmpty() && mountFlowEt.text.isNotEmpty()) {
                premiumPlusStatus = pref.getPremiumPlusStatusFun()
                // Points the filter at the entry's month and then runs the filtered query. When
                // monthChoseString is non-empty, setFilterIntoRvFun first replaces this filter
                // with the spinner month and year, so the count then covers that month. The call
                // also redraws the list as a side effect.
                pref.setFilterFun(tempDateToCheckHowManyItems)
                setFilterIntoRvFun()
                // The limit check is strictly greater than 15. With 15 entries already in the
                // month a save is still allowed, and with 16 it is refused unless the premium-plus
                // status is set. Both branches clear the filters so later views start unfiltered.
                if (getFilterFlowListFun().size > 15) {
                    tempPremium = false
                    pref.setTempPremiumStatusFun(tempPremium)
                    pref.setFilterFun("")
                    pref.setSearchFilterFun("")
                } else {
                    tempPremium = true
                    pref.setTempPremiumStatusFun(tempPremium)
                    pref.setFilterFun("")
                    pref.setSearchFilterFun("")
                }
                if (premiumPlusStatus || tempPremium) {
                    getDataFromEtFun()
                } else {
                    val toast = Toast.makeText(
                        this,
                        "זמין למשתמשי פלטינום ללא הגבלה או עד 15 פעולות לחודש",
                        Toast.LENGTH_LONG
                    )
                    toast.setGravity(Gravity.NO_GRAVITY, 0, 0)
                    toast.show()
                }
            } else{
                val toast = Toast.makeText(this, "נא מלא את כל הנתונים", Toast.LENGTH_SHORT)
                toast.setGravity(Gravity.NO_GRAVITY, 0, 0)
                toast.show()
            }
        }
    }

    /* Add cash flow function */
    private fun getDataFromEtFun() {
        // The direction label comes from string resources, so the stored text follows the app's
        // language resources.
        if (inCb.isChecked) {
            isIncoming = getString(R.string.income)
        } else {
            isIncoming = getString(R.string.expense)
        }
        // The date is whatever the label shows: the creation day, or the last day picked in the
        // add form's picker.
        date = dateFlowPickerBtn.text.toString()
        descriptionFlow = descriptionFlowEt.text.toString()
        // The amount is stored as the raw text typed in, without parsing.
        mountFlow = mountFlowEt.text.toString()
        // The checks run in order, so the last checked box would win. The box listeners keep them
        // exclusive, and when none is checked dealType stays empty.
        dealType = ""
        if (cashCb.isChecked) {
            dealType = "מזומן"
        }
        if (cardCb.isChecked) {
            dealType = "אשראי"
        }
        if (companyCb.isChecked) {
            dealType = "עסקי"
        }
        sqlDatabaseFun()
    }

    /* Add cash flow to the database */
    private fun sqlDatabaseFun() {
        // The new row is passed with id 0. addNewFlowFun returns a Long, and any value above -1
        // counts as success. On -1 the form keeps its input and no message is shown.
        databaseHandlerClass.viewFlowFun()
        val insertFlowId: Long = databaseHandlerClass.addNewFlowFun(
            FlowDataClass(0, isIncoming, dealType,date, descriptionFlow, mountFlow))
        if (insertFlowId > -1L) {
            inCb.isChecked = false
            outCb.isChecked = false
            cashCb.isChecked = false
            cardCb.isChecked = false
            companyCb.isChecked = false
            descriptionFlowEt.text.clear()
            mountFlowEt.text.clear()
            closeKeyboardFun()
            addFlowCl.startAnimation(AnimationUtils.loadAnimation(this, R.anim.alpha))
            // Resets the direction filter to "all" so the freshly added entry appears whatever its
            // direction.
            dbFilterInOrOutStatus = "all"
            pref.setDbFilterInOrOutFun(dbFilterInOrOutStatus)
            databaseHandlerClass.viewFlowFun()
            setDataIntoRvFun()
            mountAllRefreshFun()
            val toast = Toast.makeText(this, "נשמר בהצלחה", Toast.LENGTH_LONG)
            toast.setGravity(Gravity.NO_GRAVITY, 0, 0)
            toast.show()
        }
    }

    /* Set the data from the database into the recycler view function */
    private fun setDataIntoRvFun(){
        // Queries once to test for rows and again to build the adapter. When the list is empty
        // only the view is hidden, and the previous adapter stays attached.
        if (getFlowListFun().size > 0) {
            flowRv.layoutManager = LinearLayoutManager(this)
            val flowItemAdapter = ViewHolderAdapterClass(this, getFlowListFun())
            flowRv.adapter = flowItemAdapter
            flowRv.visibility = View.VISIBLE
        } else {
            flowRv.visibility = View.GONE
        }
    }

    /* Get the data from the data base */
    private fun getFlowListFun(): ArrayList<FlowDataClass> {
        // Returns the full list from viewFlowFun. The caller decides whether it is empty.
        return databaseHandlerClass.viewFlowFun()
    }

    /* search function */
    private fun searchFun() {
        // The search icon stays hidden until a list tab shows it.
        searchIv.visibility = View.GONE
        searchIv.setOnClickListener {
            // Setting selectedItemId goes through the bottom menu listener, so the all-flow branch
            // runs first and the lines below then adjust its visibility and wire the search
            // buttons.
            bottomMenu.selectedItemId = R.id.destination_all_flow
            searchCl.visibility = View.VISIBLE
            flowListCl.visibility = View.VISIBLE
            mountAllCl.visibility = View.VISIBLE
            monthsYearsChoesdAndSearchCl.visibility = View.VISIBLE
            addFlowCl.visibility = View.GONE
            taxInclude.visibility = View.GONE
            dbFilterInOrOutStatus = "all"
            pref.setDbFilterInOrOutFun(dbFilterInOrOutStatus)
            filterFlowFun()
        }
    }

    /* filter by date picker function */
    @SuppressLint("SetTextI18n")
    private fun datePickFilterFun(){
        // Also resets the add form's date label and month-and-year string to the creation day
        // before the filter picker opens.
        dateFilterIv.setOnClickListener {
            if (month + 1 < 10) {
                if (day < 10) {
                    dateFlowPickerBtn.text = "0$day/0${month + 1}/$year"
                } else {
                    dateFlowPickerBtn.text = "$day/0${month + 1}/$year"
                }
            } else {
                if (day < 10) {
                    dateFlowPickerBtn.text = "0$day/${month + 1}/$year"
                } else {
                    dateFlowPickerBtn.text = "$day/${month + 1}/$year"
                }
            }
            tempDateToCheckHowManyItems = "${month + 1}/$year"
            // Unlike the add form's picker, this callback leaves the label alone. It only builds
            // the padded day string and hands it to filterDateFun.
            @SuppressLint("SetTextI18n") val dpd = DatePickerDialog(this, { _, selectedYear, selectedMonth, selectedDay ->
                val selectedMonthNumber = selectedMonth + 1
                if (selectedMonthNumber < 10) {
                    if (selectedDay < 10) {
                        dateToFilter = "0$selectedDay/0$selectedMonthNumber/$selectedYear"
                        filterDateFun()
                    } else{
                        dateToFilter = "$selectedDay/0$selectedMonthNumber/$selectedYear"
                        filterDateFun()
                    }
                } else {
                    if (selectedDay < 10) {
                        dateToFilter = "0$selectedDay/$selectedMonthNumber/$selectedYear"
                        filterDateFun()
                    } else{
                        dateToFilter = "$selectedDay/$selectedMonthNumber/$selectedYear"
                        filterDateFun()
                    }
                }
                pickADay.set(Calendar.YEAR, selectedYear)
                pickADay.set(Calendar.MONTH, selectedMonth)
                pickADay.set(Calendar.DAY_OF_MONTH, selectedDay)
            }, year, month, day)
            dpd.show()
        }
    }

    /* filter by date picker function */
    private fun filterDateFun() {
        // Shows the list under the all direction and calls filterFlowFun, which loads the current
        // filter and wires the search buttons. The picked day is then stored as the search filter
        // and shown in the search box before the last setFilterIntoRvFun query runs. monthChoseFun
        // rebuilds the spinners in between, and their first reported selection can trigger extra
        // filter runs.
        monthsYearsChoesdAndSearchCl.visibility = View.GONE
        bottomMenu.selectedItemId = R.id.destination_all_flow
        flowListCl.visibility = View.VISIBLE
        mountAllCl.visibility = View.VISIBLE
        addFlowCl.visibility = View.GONE
        taxInclude.visibility = View.GONE
        dbFilterInOrOutStatus = "all"
        pref.setDbFilterInOrOutFun(dbFilterInOrOutStatus)
        filterFlowFun()
        databaseHandlerClass.viewFlowFun()
        pref.setSearchFilterFun(dateToFilter)
        searchCl.visibility = View.VISIBLE
        searchFlowEt.setText(dateToFilter)
        monthChoseFun()
        searchCl.setBackgroundColor(getColor(R.color.colorSoftRed))
        setFilterIntoRvFun()
    }

    /* bottom menu function */
    private fun bottomMenuFun() {
        // Starting state: the add form is shown and the list and per-direction totals are hidden.
        flowListCl.visibility = View.GONE
        addFlowCl.visibility = View.VISIBLE
        mountFlowOutAllTv.visibility = View.GONE
        mountFlowInAllTv.visibility = View.GONE
        // Each branch sets its own visibility set and direction filter. Returning true marks the
        // tapped item as selected, and returning false for any other id leaves the selection
        // unchanged.
        bottomMenu.setOnNavigationItemSelectedListener { item: MenuItem ->
            when (item.itemId) {
                R.id.destination_add_flow -> {
                    mountFlowOutAllTv.visibility = View.GONE
                    mountFlowInAllTv.visibility = View.GONE
                    addFlowCl.visibility = View.VISIBLE
                    flowListCl.visibility = View.GONE
                    nothingToShowTv.visibility = View.GONE
                    searchCl.visibility = View.GONE
                    monthsYearsChoesdAndSearchCl.visibility = View.GONE
                    searchIv.visibility = View.GONE
                    taxInclude.visibility = View.GONE
                    // Leaving for the add form clears the month filter and the search filter, and
                    // also the red search background and the search text.
                    pref.setFilterFun("")
                    pref.setSearchFilterFun("")
                    searchCl.setBackgroundColor(getColor(R.color.colorWhite))
                    searchFlowEt.text.clear()
                    mountAllRefreshFun()
                }
                R.id.destination_all_flow -> {
                    mountFlowOutAllTv.visibility = View.VISIBLE
                    mountFlowInAllTv.visibility = View.VISIBLE
                    flowListCl.visibility = View.VISIBLE
                    searchIv.visibility = View.VISIBLE
                    addFlowCl.visibility = View.GONE
                    taxInclude.visibility = View.GONE
                    monthSpinner.visibility = View.VISIBLE
                    dbFilterInOrOutStatus = "all"
                    pref.setDbFilterInOrOutFun(dbFilterInOrOutStatus)
                    // With no stored month filter, the spinners are rebuilt so their first
                    // reported selection filters the list. Otherwise the stored filter is reused
                    // and the list is redrawn with it.
                    if (pref.getFilterFun().isEmpty()) {
                        databaseHandlerClass.viewFlowFun()
                        monthsYearsChoesdAndSearchCl.visibility = View.VISIBLE
                        monthChoseFun()
                    } else{
                        databaseHandlerClass.filterFlowFun()
                        setFilterIntoRvFun()
                    }
                    mountAllRefreshFun()
                    // Each list tab sets its own empty-list text: all, expenses or income.
                    nothingToShowTv.text = getString(R.string.nothingToShow)
                }
                R.id.destination_expenses_flow -> {
                    mountFlowOutAllTv.visibility = View.VISIBLE
                    mountFlowInAllTv.visibility = View.GONE
                    addFlowCl.visibility = View.GONE
                    flowListCl.visibility = View.VISIBLE
                    searchIv.visibility = View.VISIBLE
                    taxInclude.visibility = View.GONE
                    monthSpinner.visibility = View.VISIBLE
                    // The expenses tab stores "out" and shows only the expense total.
                    dbFilterInOrOutStatus = "out"
                    pref.setDbFilterInOrOutFun(dbFilterInOrOutStatus)
                    if (pref.getFilterFun().isEmpty()) {
                        databaseHandlerClass.viewFlowFun()
                        monthsYearsChoesdAndSearchCl.visibility = View.VISIBLE
                        monthChoseFun()
                    } else{
                        databaseHandlerClass.filterFlowFun()
                        setFilterIntoRvFun()
                    }
                    mountAllRefreshFun()
                    nothingToShowTv.text = getString(R.string.nothingToShowExpenses)
                }
                R.id.destination_incoming_flow -> {
                    mountFlowOutAllTv.visibility = View.GONE
                    mountFlowInAllTv.visibility = View.VISIBLE
                    addFlowCl.visibility = View.GONE
                    flowListCl.visibility = View.VISIBLE
                    searchIv.visibility = View.VISIBLE
                    taxInclude.visibility = View.GONE
                    monthSpinner.visibility = View.VISIBLE
                    // The income tab stores "in" and shows only the income total.
                    dbFilterInOrOutStatus = "in"
                    pref.setDbFilterInOrOutFun(dbFilterInOrOutStatus)
                    if (pref.getFilterFun().isEmpty()) {
                        databaseHandlerClass.viewFlowFun()
                        monthsYearsChoesdAndSearchCl.visibility = View.VISIBLE
                        monthChoseFun()
                    } else{
                        databaseHandlerClass.filterFlowFun()
                        setFilterIntoRvFun()
                    }
                    mountAllRefreshFun()
                    nothingToShowTv.text = getString(R.string.nothingToShowIncoming)
                }
                R.id.destination_tax -> {
                    // Opening the tax tab starts with no two-month period chosen. Filters are
                    // cleared, prefAndDbFun resets preferences and the handler, and taxPayFun runs
                    // last so it reads the totals after the month filter has been applied.
                    filter1and2Cb.isChecked = false
                    filter3and4Cb.isChecked = false
                    filter5and6Cb.isChecked = false
                    filter7and8Cb.isChecked = false
                    filter9and10Cb.isChecked = false
                    filter11and12Cb.isChecked = false


                    monthSpinner.visibility = View.VISIBLE
                    taxInclude.visibility = View.VISIBLE
                    mountAllCl.visibility = View.VISIBLE
                    mountFlowOutAllTv.visibility = View.VISIBLE
                    mountFlowInAllTv.visibility = View.VISIBLE
                    addFlowCl.visibility = View.GONE
                    flowListCl.visibility = View.GONE
                    nothingToShowTv.visibility = View.GONE
                    searchCl.visibility = View.GONE
                    monthsYearsChoesdAndSearchCl.visibility = View.VISIBLE
                    searchIv.visibility = View.GONE
                    searchCl.setBackgroundColor(getColor(R.color.colorWhite))
                    searchFlowEt.text.clear()
                    pref.setFilterFun("")
                    pref.setSearchFilterFun("")
                    dbFilterInOrOutStatus = "all"
                    pref.setDbFilterInOrOutFun(dbFilterInOrOutStatus)
                    prefAndDbFun()
                    databaseHandlerClass.viewFlowFun()
                    monthChoseFun()
                    mountAllRefreshFun()
                    taxPayFun()
                }
                else -> return@setOnNavigationItemSelectedListener false
            }
            true
        }
    }

    /* Tax calculation  */
    @SuppressLint("SetTextI18n")
    private fun taxPayFun() {
        /* VAT InPut */
        val vat = pref.getVatFun().toDouble()
        // vat is a percentage. Example: vat 17 and an income total of 1000 give 170.0, and an
        // expense total of 400 gives 68.0.
        val mountVatInput = pref.getMountInFun().toDouble() / 100 * vat
        val roundedMountVatInput =
            BigDecimal(mountVatInput).setScale(2, RoundingMode.HALF_EVEN).toDouble()
        vatInTv.text = "$roundedMountVatInput"

        /* VAT OutPut */
        val mountVatOutput = pref.getMountOutFun().toDouble() / 100 * vat
        val roundedMountVatOutput = BigDecimal(mountVatOutput).setScale(2, RoundingMode.HALF_EVEN).toDouble()
        vatOutTv.text = "$roundedMountVatOutput"

        // The difference uses the unrounded amounts. In the example, 170 - 68 = 102, so 102.0 is
        // shown in red as an amount to pay.
        val vatPay = mountVatInput - mountVatOutput

        /* VAT pay or get back */
        if (vatPay >= 0) {
            vatPayDisTv.text = getString(R.string.vatPay)
            val payOrGetBackVat = vatPay
            val roundedPayOrGetBackVat = BigDecimal(payOrGetBackVat).setScale(2, RoundingMode.HALF_EVEN).toDouble()
            vatPayTv.text = "$roundedPayOrGetBackVat"
            ils3Tv.setTextColor(getColor(R.color.colorRed))
            vatPayTv.setTextColor(getColor(R.color.colorRed))
        } else {
            vatPayDisTv.text = "יתרת מע\"מ לזכותך:"
            val payOrGetBackVat = mountVatOutput - mountVatInput
            val roundedPayOrGetBackVat = BigDecimal(payOrGetBackVat).setScale(2, RoundingMode.HALF_EVEN).toDouble()
            vatPayTv.text = "$roundedPayOrGetBackVat"
            ils3Tv.setTextColor(getColor(R.color.color_dark_green))
            vatPayTv.setTextColor(getColor(R.color.color_dark_green))
        }

        /* Tax */
        val tax = pref.getTaxFun().toDouble()
        // Income tax is a percentage of the income total only. Example: tax 10 and income 1000
        // give 100.0.
        val mountTaxInput = pref.getMountInFun().toDouble() / 100 * tax
        val roundedMountTaxInput =
            BigDecimal(mountTaxInput).setScale(2, RoundingMode.HALF_EVEN).toDouble()
        taxPayTv.text = "$roundedMountTaxInput"
        val showRandomString = "נא להכניס סכום"
        // One toast is created per call and shared by both settings buttons for non-numeric input.
        var tipToClearTax = Toast.makeText(this, showRandomString, Toast.LENGTH_SHORT)
        /* Vat setting */
        vatSettingEt.setText(pref.getVatFun())
        // taxPayFun registers these listeners again on every call. setOnClickListener replaces the
        // previous one, so they do not stack. Only text that parses as a number is stored, as the
        // next taxPayFun run parses it.
        vatSettingBtn.setOnClickListener {
            if (vatSettingEt.text.toString().toDoubleOrNull() != null) {
                pref.setVatFun(vatSettingEt.text.toString())
                closeKeyboardFun()
                taxPayFun()
            } else {
                tipToClearTax.setGravity(Gravity.CENTER or Gravity.CENTER, 0, 0)
                tipToClearTax.show()
            }
        }

        /* Tax setting */
        taxSettingEt.setText(pref.getTaxFun())
        taxSettingBtn.setOnClickListener {
            if (taxSettingEt.text.toString().toDoubleOrNull() != null) {
                pref.setTaxFun(taxSettingEt.text.toString())
                closeKeyboardFun()
                taxPayFun()
            } else {
                tipToClearTax.setGravity(Gravity.CENTER or Gravity.CENTER, 0, 0)
                tipToClearTax.show()
            }
        }


        // Checking a pair empties monthChoseString so setFilterIntoRvFun switches to pair mode
        // with "01" and "02", clears the single-month filter, unchecks the other pairs and hides
        // the month spinner. taxPayFun is then called again to recompute. Unchecking clears both
        // pair filters and rebuilds the spinners. monthChoseString is set again only when the
        // month spinner reports a selection.
        filter1and2Cb.setOnClickListener {
            if (filter1and2Cb.isChecked) {
                monthChoseString = ""
                monthlyOne = "01"
                monthlyTow = "02"
                pref.setFilterFun("")
                filter3and4Cb.isChecked = false
                filter5and6Cb.isChecked = false
                filter7and8Cb.isChecked = false
                filter9and10Cb.isChecked = false
                filter11and12Cb.isChecked = false
                monthSpinner.visibility = View.GONE
                setFilterIntoRvFun()
                taxPayFun()

            } else{
                pref.setFilterMonthlyOneFun("")
                pref.setFilterMonthlyTowFun("")
                monthSpinner.visibility = View.VISIBLE
                monthChoseFun()
            }
        }
        // Same pattern as the first pair, for months "03" and "04".
        filter3and4Cb.setOnClickListener {
            if (filter3and4Cb.isChecked) {
                monthChoseString = ""
                monthlyOne = "03"
                monthlyTow = "04"
                pref.setFilterFun("")
                filter1and2Cb.isChecked = false
                filter5and6Cb.isChecked = false
                filter7and8Cb.isChecked = false
                filter9and10Cb.isChecked = false
                filter11and12Cb.isChecked = false
                monthSpinner.visibility = View.GONE
                setFilterIntoRvFun()
                taxPayFun()
            }  else{
                pref.setFilterMonthlyOneFun("")
                pref.setFilterMonthlyTowFun("")
                monthSpinner.visibility = View.VISIBLE
                monthChoseFun()
            }
        }
        // Same pattern, for months "05" and "06".
        filter5and6Cb.setOnClickListener {
            if (filter5and6Cb.isChecked) {
                monthChoseString = ""
                monthlyOne = "05"
                monthlyTow = "06"
                pref.setFilterFun("")
                filter1and2Cb.isChecked = false
                filter3and4Cb.isChecked = false
                filter7and8Cb.isChecked = false
                filter9and10Cb.isChecked = false
                filter11and12Cb.isChecked = false
                monthSpinner.visibility = View.GONE
                setFilterIntoRvFun()
                taxPayFun()
            }  else{
                pref.setFilterMonthlyOneFun("")
                pref.setFilterMonthlyTowFun("")
                monthSpinner.visibility = View.VISIBLE
                monthChoseFun()
            }
        }
        // Same pattern, for months "07" and "08".
        filter7and8Cb.setOnClickListener {
            if (filter7and8Cb.isChecked) {
                monthChoseString = ""
                monthlyOne = "07"
                monthlyTow = "08"
                pref.setFilterFun("")
                filter1and2Cb.isChecked = false
                filter3and4Cb.isChecked = false
                filter5and6Cb.isChecked = false
                filter9and10Cb.isChecked = false
                filter11and12Cb.isChecked = false
                monthSpinner.visibility = View.GONE
                setFilterIntoRvFun()
                taxPayFun()
            } else{
                pref.setFilterMonthlyOneFun("")
                pref.setFilterMonthlyTowFun("")
                monthSpinner.visibility = View.VISIBLE
                monthChoseFun()
            }
        }
        // Same pattern, for months "09" and "10".
        filter9and10Cb.setOnClickListener {
            if (filter9and10Cb.isChecked) {
                monthChoseString = ""
                monthlyOne = "09"
                monthlyTow = "10"
                pref.setFilterFun("")
                filter1and2Cb.isChecked = false
                filter3and4Cb.isChecked = false
                filter5and6Cb.isChecked = false
                filter7and8Cb.isChecked = false
                filter11and12Cb.isChecked = false
                monthSpinner.visibility = View.GONE
                setFilterIntoRvFun()
                taxPayFun()
            } else{
                pref.setFilterMonthlyOneFun("")
                pref.setFilterMonthlyTowFun("")
                monthSpinner.visibility = View.VISIBLE
                monthChoseFun()
            }
        }
        // Same pattern, for months "11" and "12".
        filter11and12Cb.setOnClickListener {
            if (filter11and12Cb.isChecked) {
                monthChoseString = ""
                monthlyOne = "11"
                monthlyTow = "12"
                pref.setFilterFun("")
                filter1and2Cb.isChecked = false
                filter3and4Cb.isChecked = false
                filter5and6Cb.isChecked = false
                filter7and8Cb.isChecked = false
                filter9and10Cb.isChecked = false
                monthSpinner.visibility = View.GONE
                setFilterIntoRvFun()
                taxPayFun()
            }  else{
                pref.setFilterMonthlyOneFun("")
                pref.setFilterMonthlyTowFun("")
                monthSpinner.visibility = View.VISIBLE
                monthChoseFun()
            }
        }

    }

    /* Update cash flow function */
    @SuppressLint("SetTextI18n")
    fun updateFlowFun(flowDataClass: FlowDataClass) {
        // A new dialog is built for each call. The views are looked up through the nullable field,
        // so each lookup result is nullable too.
        updateFlowDialog = Dialog(this)
        updateFlowDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        updateFlowDialog?.setContentView(R.layout.update_flow_popup)
        updateFlowDialog?.setTitle(getString(R.string.close_app))
        updateFlowDialog?.setCanceledOnTouchOutside(true)
        val updateInCb = updateFlowDialog?.findViewById<CheckBox>(R.id.updateInCb)
        val updateOutCb = updateFlowDialog?.findViewById<CheckBox>(R.id.updateOutCb)
        val updateDateFlowPickerBtn = updateFlowDialog?.findViewById<Button>(R.id.updateDateFlowPickerBtn)
        val updateDescriptionFlowEt = updateFlowDialog?.findViewById<EditText>(R.id.updateDescriptionFlowEt)
        val updateMountFlowEt = updateFlowDialog?.findViewById<EditText>(R.id.updateMountFlowEt)
        val updateCashCb = updateFlowDialog?.findViewById<CheckBox>(R.id.updateCashCb)
        val updateCardCb = updateFlowDialog?.findViewById<CheckBox>(R.id.updateCardCb)
        val updateCompanyCb = updateFlowDialog?.findViewById<CheckBox>(R.id.updateCompanyCb)
        val updateAddFlowBtn = updateFlowDialog?.findViewById<Button>(R.id.updateAddFlowBtn)
        val cancelAddFlowBtn = updateFlowDialog?.findViewById<Button>(R.id.cancelAddFlowBtn)

        try {
            // The stored direction is compared with the literal income label, and any other value
            // checks the out box. Each deal type label checks its own box, and an empty one none.
            if (flowDataClass.incomingTrue == "הכנסה"){
                updateInCb?.isChecked = true
                updateOutCb?.isChecked = false
            } else{
                updateInCb?.isChecked = false
                updateOutCb?.isChecked = true
            }
            updateDateFlowPickerBtn?.text = flowDataClass.date
            updateDescriptionFlowEt?.setText(flowDataClass.description)
            updateMountFlowEt?.setText(flowDataClass.mount)
            // A deal type that matches none of the three labels, including an empty one, leaves
            // all three boxes unchecked.
            if (flowDataClass.cashCardCompany == "מזומן"){
                updateCashCb?.isChecked = true
            } else if(flowDataClass.cashCardCompany == "אשראי"){
                updateCardCb?.isChecked = true
            } else if(flowDataClass.cashCardCompany == "עסקי"){
                updateCompanyCb?.isChecked = true
            }

        } catch (e: Exception) {
            // The stack trace is printed and the dialog still opens with whatever fields were
            // filled before the failure.
            e.printStackTrace()
        }

        // The !! operators throw NullPointerException if the popup layout lacks any of these ids.
        // The three payment boxes only become mutually exclusive after the in box has been checked
        // inside this dialog. These listeners also write the activity's incoming and dealType
        // fields, which the add form shares.
        updateInCb!!.setOnClickListener {
            if (updateInCb.isChecked) {
                updateOutCb!!.isChecked = false
                incoming = true
                updateCashCb!!.setOnClickListener {
                    if (updateCashCb.isChecked) {
                        updateCardCb!!.isChecked = false
                        updateCompanyCb!!.isChecked = false
                    }
                }
                updateCardCb!!.setOnClickListener {
                    if (updateCardCb.isChecked) {
                        updateCashCb.isChecked = false
                        updateCompanyCb!!.isChecked = false
                    }
                }
                updateCompanyCb!!.setOnClickListener {
                    if (updateCompanyCb.isChecked) {
                        updateCashCb.isChecked = false
                        updateCardCb.isChecked = false
                    }
                }
            } else{
                incoming = false
                updateCashCb!!.isChecked = false
                updateCardCb!!.isChecked = false
                updateCompanyCb!!.isChecked = false
                dealType = ""
            }
        }

        // Checking the out box clears the in box, all payment types and dealType.
        updateOutCb!!.setOnClickListener {
            if (updateOutCb.isChecked) {
                updateInCb.isChecked = false
                incoming = false
                updateCashCb!!.isChecked = false
                updateCardCb!!.isChecked = false
                updateCompanyCb!!.isChecked = false
                dealType = ""
            }
        }


        updateDateFlowPickerBtn?.setOnClickListener {
             // Opens at the activity's shared year and creation month and day, not at the record's
             // own date. The callback only rewrites the dialog's date label.
             val dpd = DatePickerDialog(this, { _, selectedYear, selectedMonth, selectedDay ->
                val selectedMonthNumber = selectedMonth + 1
                if (selectedMonthNumber < 10) {
                    if (selectedDay < 10) {
                        updateDateFlowPickerBtn.text = "0$selectedDay/0$selectedMonthNumber/$selectedYear"
                    } else{
                        updateDateFlowPickerBtn.text = "$selectedDay/0$selectedMonthNumber/$selectedYear"
                    }
                } else {
                    if (selectedDay < 10) {
                        updateDateFlowPickerBtn.text = "0$selectedDay/$selectedMonthNumber/$selectedYear"
                    } else{
                        updateDateFlowPickerBtn.text = "$selectedDay/$selectedMonthNumber/$selectedYear"
                    }
                }
                pickADay.set(Calendar.YEAR, selectedYear)
                pickADay.set(Calendar.MONTH, selectedMonth)
                pickADay.set(Calendar.DAY_OF_MONTH, selectedDay)
            }, year, month, day)
            dpd.show()
        }
        // The dialog is shown before the save listener is attached. Both happen on the main thread
        // in this method, so the listener is in place before any click can be handled.
        updateFlowDialog?.show()

        updateAddFlowBtn?.setOnClickListener {
            // Uses the same validation as the add form: a direction box and both text fields are
            // required.
            if ((updateInCb.isChecked || updateOutCb.isChecked) && updateDescriptionFlowEt!!.text.isNotEmpty() && updateMountFlowEt!!.text.isNotEmpty()) {
                if (updateInCb.isChecked) {
                    isIncoming = getString(R.string.income)
                } else{
                    isIncoming = getString(R.string.expense)
                }
                date = updateDateFlowPickerBtn!!.text.toString()
                descriptionFlow = updateDescriptionFlowEt.text.toString()
                mountFlow = updateMountFlowEt.text.toString()

                dealType = ""
                if (updateCashCb!!.isChecked) {
                    dealType = "מזומן"
                }
                if (updateCardCb!!.isChecked) {
                    dealType = "אשראי"
                }
                if (updateCompanyCb!!.isChecked) {
                    dealType = "עסקי"
                }
                databaseHandlerClass = DatabaseHandlerClass(this)
                // Keeps the original id and replaces every other field with the dialog's values.
                val updateFlowId: Int = databaseHandlerClass.updateFlowFun(FlowDataClass(flowDataClass.id, isIncoming, dealType,date, descriptionFlow, mountFlow))
                // Any result above -1 counts as success. On -1 the dialog stays open and no
                // message is shown.
                if (updateFlowId > -1) {
                    closeKeyboardFun()
                    // Reloads under the active filter: the full list when no month filter is
                    // stored, otherwise the filtered list.
                    if (pref.getFilterFun().isEmpty()) {
                        databaseHandlerClass.viewFlowFun()
                        setDataIntoRvFun()
                    } else{
                        databaseHandlerClass.filterFlowFun()
                        setFilterIntoRvFun()
                    }
                    mountAllRefreshFun()
                    val toast = Toast.makeText(this, "עודכן בהצלחה", Toast.LENGTH_SHORT)
                    toast.setGravity(Gravity.NO_GRAVITY, 0, 0)
                    toast.show()
                    closeKeyboardFun()
                    updateFlowDialog?.dismiss()
                }
            } else{
                val toast = Toast.makeText(this, "נא מלא את כל הנתונים", Toast.LENGTH_SHORT)
                toast.setGravity(Gravity.NO_GRAVITY, 0, 0)
                toast.show()
            }
        }
        cancelAddFlowBtn?.setOnClickListener {
            updateFlowDialog?.dismiss()
        }
    }

    /* delete cash flow function */
    fun deleteFlowFun(flowDataClass: FlowDataClass){
        // Only the id is taken from the given record. The other fields are sent as empty strings.
        val deleteFlowId = databaseHandlerClass.deleteFlowFun(FlowDataClass(flowDataClass.id, "", "","", "", ""))
        // A result of 0 also passes this check, so the list is refreshed first and then the
        // restart below runs.
        if (deleteFlowId > -1) {
            if (pref.getFilterFun().isEmpty()) {
                databaseHandlerClass.viewFlowFun()
                setDataIntoRvFun()
            } else{
                databaseHandlerClass.filterFlowFun()
                setFilterIntoRvFun()
            }
            mountAllRefreshFun()
        }
        // When the delete call returns 0, a new FlowActivity is started with NEW_TASK and this
        // instance is finished, so the screen restarts rather than doubles.
        if (deleteFlowId == 0){
            val intent = Intent(this, FlowActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                startActivity(intent)
                finish()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /* filter flow function */
    private fun filterFlowFun(){
        // Loads the list under the current filter, then replaces the search and cancel listeners.
        // Each call rewires them instead of adding more.
        if (pref.getFilterFun().isEmpty()) {
            databaseHandlerClass.viewFlowFun()
            setDataIntoRvFun()
        } else{
            databaseHandlerClass.filterFlowFun()
            setFilterIntoRvFun()
        }
        searchFlowBtn.setOnClickListener {
            // Non-empty text is stored as the search filter, the spinners are rebuilt and the
            // search bar turns red to show that a search is active. Empty text only shows a
            // message and hides the keyboard.
            if (searchFlowEt.text.isNotEmpty()) {
                monthsYearsChoesdAndSearchCl.visibility = View.GONE
                databaseHandlerClass.viewFlowFun()
                pref.setSearchFilterFun(searchFlowEt.text.toString())
                monthChoseFun()
                searchCl.setBackgroundColor(getColor(R.color.colorSoftRed))
                setFilterIntoRvFun()
                closeKeyboardFun()
            } else{
                val emptySearch = "נא הכנס טקסט בשורת החיפוש"
                val toast = Toast.makeText(this, emptySearch, Toast.LENGTH_SHORT)
                toast.setGravity(Gravity.NO_GRAVITY, 0, 0)
                toast.show()
                closeKeyboardFun()
            }
        }
        // Cancelling clears the month filter, the search filter and the direction filter, rebuilds
        // the spinners and restores the all-flow text.
        cancelSearchFlowBtn.setOnClickListener {
            monthsYearsChoesdAndSearchCl.visibility = View.VISIBLE
            searchCl.setBackgroundColor(getColor(R.color.colorWhite))
            searchFlowEt.text.clear()
            addFlowCl.visibility = View.GONE
            flowListCl.visibility = View.VISIBLE
            searchCl.visibility = View.GONE
            dbFilterInOrOutStatus = "all"
            pref.setDbFilterInOrOutFun(dbFilterInOrOutStatus)
            pref.setFilterFun("")
            pref.setSearchFilterFun("")
            databaseHandlerClass.viewFlowFun()
            monthsYearsChoesdAndSearchCl.visibility = View.VISIBLE
            monthChoseFun()
            mountAllRefreshFun()
            nothingToShowTv.text = getString(R.string.nothingToShow)
            // Marks the second menu item checked directly. Unlike setting selectedItemId, this
            // does not go through the navigation listener.
            bottomMenu.menu.getItem(1).isChecked = true

        }
    }

    /* Set the filter data into recycler view function */
    @SuppressLint("NotifyDataSetChanged")
    private fun setFilterIntoRvFun() {
        // Single-month mode stores, for example, "03/" plus the year. Pair mode stores both
        // months, for example "01/" plus the year and "02/" plus the year. Before any pair has
        // been chosen, monthlyOne is empty, so only "/" and the year are stored.
        if (monthChoseString.isNotEmpty()) {
            pref.setFilterFun("$monthChoseString/$year")
        } else {
            pref.setFilterMonthlyOneFun("$monthlyOne/$year")
            pref.setFilterMonthlyTowFun("$monthlyTow/$year")
        }

        // Queries once to test for rows and again to build the adapter. Both branches end with a
        // totals refresh, and the empty branch also switches the empty-list text.
        if (getFilterFlowListFun().size > 0) {
            flowRv.layoutManager = LinearLayoutManager(this)
            val filterFlowItemAdapter = ViewHolderAdapterClass(this, getFilterFlowListFun())
            flowRv.adapter = filterFlowItemAdapter
            flowRv.visibility = View.VISIBLE
            mountAllRefreshFun()
        } else {
            flowRv.visibility = View.GONE
            nothingToShowTv.text = getString(R.string.no_data_to_show)
            mountAllRefreshFun()
        }
    }

    /* Set the filter data into a list function */
    private fun getFilterFlowListFun(): ArrayList<FlowDataClass> {
        // Returns the result of filterFlowFun, which runs after the filter strings have been
        // written to preferences.
        return databaseHandlerClass.filterFlowFun()
    }

    /* Close keyboard function */
    private fun closeKeyboardFun() {
        val imm: InputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // HIDE_NOT_ALWAYS leaves a keyboard open if it was shown with SHOW_FORCED.
        imm.hideSoftInputFromWindow(currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)  //hide keyboard
    }

    /* back function */
    private fun backFun() {
        backImageView.setOnClickListener {
            backToMainActivityFun()
        }
    }

    /**
     * super is not called, so the back key always takes the same path as the back image.
     */
    override fun onBackPressed() {
        backToMainActivityFun()
    }

    /* Closing the current activity function */
    private fun backToMainActivityFun(){
        finish()
        // Called right after finish so the slide animations apply to this exit.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }
}

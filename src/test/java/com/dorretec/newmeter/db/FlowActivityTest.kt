/*
 * Robolectric tests of FlowActivity, a ledger of income and expense entries kept in SQLite.
 * Helpers drive the screen as a user would. date picks the entry date through the
 * DatePickerDialog. add ticks the income or expense box and a payment type, fills in the
 * description and amount, and saves. tab switches the bottom menu, and show picks the year and
 * month in the spinners. Every click is followed by TestHost.idle, so posted database answers
 * reach the views before the checks. rowViews lays the RecyclerView out by hand so that names and
 * row can read its rows. Each test calls TestHost.start, then open, before any helper.
 */
package com.dorretec.newmeter.db

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorretec.newmeter.MainActivity
import com.dorretec.newmeter.MyPreference
import com.dorretec.newmeter.R
import com.dorretec.newmeter.TestHost
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

/** The cash-flow ledger (db.FlowActivity): entries in SQLite, list, totals, filters, tax figures. */
@RunWith(RobolectricTestRunner::class)
class FlowActivityTest {
    /**
     * Set by open; every helper reads its views from it, so open must run first.
     */
    private lateinit var a: FlowActivity
    /**
     * The toast text a successful save shows, as the tests check it.
     */
    private val saved = "נשמר בהצלחה"

    /**
     * A null intent builds the screen without extras; the last test passes the intent the home
     * screen started.
     */
    private fun open(intent: Intent? = null) {
        a = Robolectric.buildActivity(FlowActivity::class.java, intent).setup().get()
        TestHost.idle()
    }

    /**
     * An unchecked cast to the type the caller names; a wrong type fails where the view is used.
     */
    private fun <T : View> v(id: Int): T = a.findViewById(id)
    private fun text(id: Int) = v<TextView>(id).text.toString()
    /**
     * Each click is followed by idle, so the work the click posted to the main looper has run
     * before the next check.
     */
    private fun click(view: View) { view.performClick(); TestHost.idle() }
    private fun click(id: Int) = click(v<View>(id))
    /**
     * Clicks only an unchecked box, because a click toggles and would untick a box that is already
     * ticked.
     */
    private fun check(id: Int) { if (!v<CheckBox>(id).isChecked) click(id) }

    /** Clicks [id], then sets [d]/[m + 1]/[y] in the date dialog it opens. */
    private fun pickDate(id: Int, y: Int, m: Int, d: Int) {
        click(id)
        // The dialog the click just showed. The month passed on is 0-based, as DatePicker's is, so
        // 3 is April.
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        dialog.updateDate(y, m, d)
        // The date takes effect only through the positive button's listener.
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE))
    }

    /** Picks the date of the next entries in the add form. */
    private fun date(y: Int, m: Int, d: Int) = pickDate(R.id.dateFlowPickerBtn, y, m, d)

    /** Fills the rest of the add form as a user does and saves: [type] is cashCb, cardCb, companyCb or none. */
    private fun add(income: Boolean, type: Int?, name: String, amount: String) {
        check(if (income) R.id.inCb else R.id.outCb)
        if (type != null) check(type)
        v<EditText>(R.id.descriptionFlowEt).setText(name)
        v<EditText>(R.id.mountFlowEt).setText(amount)
        // The entry date is not set here, so several adds in a row share the date last picked with
        // date.
        click(R.id.addFlowBtn)
    }

    /**
     * Setting selectedItemId selects the menu item as a tap does, which switches the list and the
     * totals.
     */
    private fun tab(id: Int) { v<BottomNavigationView>(R.id.bottomMenu).selectedItemId = id; TestHost.idle() }

    /** Chooses [year] and month [m] (0-based) in the spinners. */
    private fun show(year: Int, m: Int? = null) {
        // The position is the current year minus the asked year, so the spinner lists years newest
        // first: the year three before now is position 3.
        v<Spinner>(R.id.yearsSpinner).setSelection(Calendar.getInstance()[Calendar.YEAR] - year)
        // Idling between the two selections lets the year's reload finish before the month
        // changes.
        TestHost.idle()
        // With m null the month spinner keeps its last selection, so show(2021) after show(2020,
        // 3) shows April 2021.
        if (m != null) v<Spinner>(R.id.monthSpinner).setSelection(m)
        TestHost.idle()
    }

    private fun rowViews(): List<View> {
        val rv = v<RecyclerView>(R.id.flowRv)
        // Returns an empty list when the list is hidden, as it is for a month with no rows.
        if (rv.visibility != View.VISIBLE) return emptyList()
        // Nothing attaches the list to a window, so it is measured and laid out by hand at 1080 by
        // 5000 pixels to make it create its row views. Only rows that fit in that height become
        // children.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 5000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /** The descriptions of the listed rows, top first. */
    private fun names() = rowViews().map { it.findViewById<TextView>(R.id.nameTv).text.toString() }
    /**
     * first throws NoSuchElementException when no row has that description, which fails the test.
     */
    private fun row(name: String) = rowViews().first { it.findViewById<TextView>(R.id.nameTv).text == name }

    @Test
    fun addListEditAndDeleteAnEntry() {
        TestHost.start()
        open()
        // The list opens on the month of the app's own Calendar: the entries are dated in it.
        val now = Calendar.getInstance()
        val y = now[Calendar.YEAR]
        val m = now[Calendar.MONTH]
        // The day-15 income is saved with the cash type and the day-16 expense with the card type.
        date(y, m, 15); add(true, R.id.cashCb, "Ride", "100")
        assertEquals(saved, ShadowToast.getTextOfLatestToast())
        date(y, m, 16); add(false, R.id.cardCb, "Fuel", "40")

        tab(R.id.destination_all_flow)
        // Rows are listed newest date first, so Fuel on the 16th comes before Ride on the 15th.
        assertEquals(listOf("Fuel", "Ride"), names())
        val ride = row("Ride")
        assertEquals(a.getString(R.string.income), ride.findViewById<TextView>(R.id.incomingTv).text)
        assertEquals("מזומן", ride.findViewById<TextView>(R.id.cashCardCompanyTv).text)
        // The row date is day/month/year, with a two-digit 1-based month.
        assertEquals("15/%02d/%d".format(m + 1, y), ride.findViewById<TextView>(R.id.dateTv).text)
        assertEquals("100", ride.findViewById<TextView>(R.id.mountTv).text)
        // Rows show the amount as typed, while the totals show it as a decimal number: 100 against
        // 100.0.
        assertEquals("100.0", text(R.id.mountFlowInAllTv))
        assertEquals("40.0", text(R.id.mountFlowOutAllTv))

        click(ride.findViewById<View>(R.id.editIv))
        val edit = ShadowDialog.getLatestDialog()
        // The edit dialog opens filled with the row's values.
        assertTrue(edit.findViewById<CheckBox>(R.id.updateInCb).isChecked)
        assertTrue(edit.findViewById<CheckBox>(R.id.updateCashCb).isChecked)
        assertEquals("Ride", edit.findViewById<EditText>(R.id.updateDescriptionFlowEt).text.toString())
        edit.findViewById<EditText>(R.id.updateMountFlowEt).setText("150")
        click(edit.findViewById<View>(R.id.updateAddFlowBtn))
        assertEquals("עודכן בהצלחה", ShadowToast.getTextOfLatestToast())
        assertEquals("150", row("Ride").findViewById<TextView>(R.id.mountTv).text)
        // The income total follows the edit, with 150 replacing 100.
        assertEquals("150.0", text(R.id.mountFlowInAllTv))

        click(row("Fuel").findViewById<View>(R.id.deletIv))
        // Deleting asks first; the row goes only after the yes button is clicked.
        click(ShadowDialog.getLatestDialog().findViewById<View>(R.id.yesDeleteBTN))
        assertEquals(listOf("Ride"), names())
        // With the only expense gone, the expense total is 0.0.
        assertEquals("0.0", text(R.id.mountFlowOutAllTv))
    }

    @Test
    fun anEntrySavedOrEditedWithNoTypeKeepsNone() {
        TestHost.start()
        open()
        val now = Calendar.getInstance()
        date(now[Calendar.YEAR], now[Calendar.MONTH], 15)
        // All three entries share the day-15 date picked above; Fuel and Tip are saved with no
        // payment type.
        add(false, null, "Fuel", "40")
        add(true, R.id.cashCb, "Ride", "100")
        add(true, null, "Tip", "5")
        val type = { name: String -> row(name).findViewById<TextView>(R.id.cashCardCompanyTv).text.toString() }
        // An entry saved with no type shows an empty type label.
        assertEquals("", type("Tip"))
        // Edits saved untouched keep each type: the cash ride's, then the expense's none.
        for (name in listOf("Ride", "Fuel")) {
            click(row(name).findViewById<View>(R.id.editIv))
            click(ShadowDialog.getLatestDialog().findViewById<View>(R.id.updateAddFlowBtn))
        }
        assertEquals("מזומן", type("Ride"))
        assertEquals("", type("Fuel"))
    }

    @Test
    fun theMonthsListAndTotalsHoldOnlyThisMonthsRows() {
        TestHost.start()
        open()
        val now = Calendar.getInstance()
        val y = now[Calendar.YEAR]
        val m = now[Calendar.MONTH]
        // After each save the list and totals are this month's: the same month a year earlier is
        // not in them, and a later row of another month resets nothing.
        date(y - 1, m, 20); add(true, R.id.cashCb, "Last year", "70")
        date(y, m, 20); add(true, R.id.cashCb, "Ride", "100")
        // (m + 1) % 12 wraps December to January of the same year y, so this row always falls in a
        // month other than m.
        date(y, (m + 1) % 12, 20); add(false, R.id.cardCb, "Fuel", "40")
        assertEquals(listOf("Ride"), names())
        assertEquals("100.0", text(R.id.mountFlowInAllTv))
        // While the month has at least one row, the totals panel is shown.
        assertEquals(View.VISIBLE, v<View>(R.id.mountAllCl).visibility)
        // With no date or monthly filter set, the filtered list is this month's.
        MyPreference(a).run { setFilterFun(""); setFilterMonthlyOneFun(""); setFilterMonthlyTowFun("") }
        // Reads the database handler directly, so the result does not depend on the tab shown.
        assertEquals(listOf("Ride"), a.databaseHandlerClass.filterFlowFun().map { it.description })
    }

    @Test
    fun incomeExpenseAndAllTabsListAndTotalTheirOwnRows() {
        TestHost.start()
        open()
        val now = Calendar.getInstance()
        val y = now[Calendar.YEAR]
        val m = now[Calendar.MONTH]
        // The entries are dated the 3rd, 4th and 5th, so their order in the list is fixed.
        date(y, m, 3); add(true, R.id.cashCb, "Ride", "100")
        date(y, m, 4); add(true, R.id.companyCb, "Company ride", "20.5")
        date(y, m, 5); add(false, R.id.cardCb, "Fuel", "40")

        tab(R.id.destination_incoming_flow)
        assertEquals(listOf("Company ride", "Ride"), names())
        // The income tab totals income only, 100 + 20.5 = 120.5, and hides the expense total.
        assertEquals("120.5", text(R.id.mountFlowInAllTv))
        assertEquals(View.GONE, v<View>(R.id.mountFlowOutAllTv).visibility)

        tab(R.id.destination_expenses_flow)
        assertEquals(listOf("Fuel"), names())
        assertEquals("40.0", text(R.id.mountFlowOutAllTv))
        // The expense tab likewise hides the income total.
        assertEquals(View.GONE, v<View>(R.id.mountFlowInAllTv).visibility)

        tab(R.id.destination_all_flow)
        // The all tab lists every row newest first and shows both totals.
        assertEquals(listOf("Fuel", "Company ride", "Ride"), names())
        assertEquals("120.5", text(R.id.mountFlowInAllTv))
        assertEquals("40.0", text(R.id.mountFlowOutAllTv))
    }

    @Test
    fun monthYearDateAndSearchFiltersNarrowTheList() {
        TestHost.start()
        open()
        // Months are 0-based, so these rows fall in March 2020, twice in April 2020 and in April
        // 2021.
        date(2020, 2, 5); add(true, R.id.cashCb, "Ride", "100")
        date(2020, 3, 20); add(false, R.id.cardCb, "Fuel", "30")
        date(2020, 3, 21); add(true, R.id.cardCb, "Airport", "60")
        date(2021, 3, 20); add(false, R.id.cashCb, "Fuel", "45")
        tab(R.id.destination_all_flow)

        show(2020, 3)
        // April 2020 holds Airport on the 21st and Fuel on the 20th, giving income 60 and expense
        // 30.
        assertEquals(listOf("Airport", "Fuel"), names())
        assertEquals("60.0", text(R.id.mountFlowInAllTv))
        assertEquals("30.0", text(R.id.mountFlowOutAllTv))
        // Only the year changes, so this is April 2021 with its single 45 expense.
        show(2021)
        assertEquals(listOf("Fuel"), names())
        assertEquals("45.0", text(R.id.mountFlowOutAllTv))
        // May 2020 has no rows, so the empty-state text shows and the totals panel is hidden.
        show(2020, 4)
        assertEquals(emptyList<String>(), names())
        assertEquals(a.getString(R.string.no_data_to_show), text(R.id.nothingToShowTv))
        assertEquals(View.GONE, v<View>(R.id.mountAllCl).visibility)

        // A picked date narrows the month the spinners show.
        pickDate(R.id.dateFilterIv, 2020, 3, 20)
        // Showing April 2020 again lists only the row dated the 20th, and the picked date is
        // written into the search field as day/month/year.
        show(2020, 3)
        assertEquals(listOf("Fuel"), names())
        assertEquals("20/04/2020", v<EditText>(R.id.searchFlowEt).text.toString())

        // The date filter is cleared before the text search; a search with the field empty is
        // refused with a toast.
        click(R.id.cancelSearchFlowBtn)
        click(R.id.searchIv)
        click(R.id.searchFlowBtn)
        assertEquals("נא הכנס טקסט בשורת החיפוש", ShadowToast.getTextOfLatestToast())
        v<EditText>(R.id.searchFlowEt).setText("Air")
        click(R.id.searchFlowBtn)
        // The search for Air keeps only Airport in April 2020.
        show(2020, 3)
        assertEquals(listOf("Airport"), names())
    }

    @Test
    fun taxTabShowsVatToPayOrToGetBackForTwoMonths() {
        TestHost.start()
        open()
        date(2020, 2, 5); add(true, R.id.cashCb, "Ride", "100")
        date(2020, 3, 20); add(false, R.id.cardCb, "Fuel", "30")
        date(2020, 6, 1); add(true, R.id.cashCb, "Ride", "50")
        date(2020, 7, 2); add(false, R.id.cardCb, "Repair", "200")
        tab(R.id.destination_tax)
        // Only the year is chosen here; the 3-4 and 7-8 check boxes pick the two-month period.
        show(2020)

        // VAT 17% and tax 2% by default: 17.0 on sales against 5.1 on purchases is VAT to pay.
        click(R.id.filter3and4Cb)
        // March and April 2020: 17% of the 100 income is 17.0 and 17% of the 30 expense is 5.1,
        // leaving 17.0 - 5.1 = 11.9 to pay. Tax is 2% of the income, 2.0.
        assertEquals("17.0", text(R.id.vatInTv))
        assertEquals("5.1", text(R.id.vatOutTv))
        assertEquals(a.getString(R.string.vatPay), text(R.id.vatPayDisTv))
        assertEquals("11.9", text(R.id.vatPayTv))
        assertEquals("2.0", text(R.id.taxPayTv))

        // More VAT on purchases than on sales is a balance in the driver's favour.
        click(R.id.filter7and8Cb)
        // July and August: 17% of 50 is 8.5 and 17% of 200 is 34.0. The 34.0 - 8.5 = 25.5
        // difference shows as a balance, and tax is 2% of 50, 1.0.
        assertEquals("8.5", text(R.id.vatInTv))
        assertEquals("34.0", text(R.id.vatOutTv))
        assertEquals("יתרת מע\"מ לזכותך:", text(R.id.vatPayDisTv))
        assertEquals("25.5", text(R.id.vatPayTv))
        assertEquals("1.0", text(R.id.taxPayTv))

        // A lone decimal point is no rate: it is refused and the figures stay.
        v<EditText>(R.id.vatSettingEt).setText(".")
        click(R.id.vatSettingBtn)
        assertEquals("נא להכניס סכום", ShadowToast.getTextOfLatestToast())
        assertEquals("25.5", text(R.id.vatPayTv))
        // At 10% VAT the balance becomes 200 × 0.10 - 50 × 0.10 = 20 - 5 = 15.0.
        v<EditText>(R.id.vatSettingEt).setText("10")
        click(R.id.vatSettingBtn)
        assertEquals("15.0", text(R.id.vatPayTv))
        // Tax at 10% of the 50 income is 5.0.
        v<EditText>(R.id.taxSettingEt).setText("10")
        click(R.id.taxSettingBtn)
        assertEquals("5.0", text(R.id.taxPayTv))
    }

    @Test
    fun formNeedsAllFieldsAndFreeUsersGetSixteenEntriesAMonth() {
        TestHost.start()
        open()
        // The date is June 2020 (month 5); the empty amount is refused with a toast and nothing is
        // saved.
        date(2020, 5, 10); add(true, R.id.cashCb, "Ride", "")
        assertEquals("נא מלא את כל הנתונים", ShadowToast.getTextOfLatestToast())

        // All sixteen entries on June 10 are saved.
        repeat(16) { add(true, R.id.cashCb, "Ride $it", "10") }
        assertEquals(saved, ShadowToast.getTextOfLatestToast())
        val limit = "זמין למשתמשי פלטינום ללא הגבלה או עד 15 פעולות לחודש"
        // A seventeenth entry in the same month is refused with the limit toast.
        date(2020, 5, 11); add(true, R.id.cashCb, "Ride 16", "10")
        assertEquals(limit, ShadowToast.getTextOfLatestToast())
        // July is a new month, so its entry is saved: the limit counts per month.
        date(2020, 6, 11); add(true, R.id.cashCb, "Next month", "10")
        assertEquals(saved, ShadowToast.getTextOfLatestToast())

        // Premium plus (the billing stand-in's purchase, read by the home screen) has no limit.
        TestHost.start(purchases = listOf("premium_plus"))
        // The home screen reads the purchase set by the second start. Clicking its flow panel
        // starts the intent that the ledger is opened with below.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestHost.idle()
        main.findViewById<View>(R.id.flowMainCl).performClick()
        open(shadowOf(main).nextStartedActivity)
        date(2020, 5, 12); add(true, R.id.cashCb, "Ride 16", "10")
        assertEquals(saved, ShadowToast.getTextOfLatestToast())
        tab(R.id.destination_all_flow)
        show(2020, 5)
        // Rows saved before the second start are still in the database, so June 2020 holds the 16
        // earlier entries plus this one, 17. Counting the adapter's items doesn't depend on how
        // many rows the hand layout fits.
        assertEquals(17, v<RecyclerView>(R.id.flowRv).adapter!!.itemCount)
    }
}

/*
 * Keeps one SQLite table of money-flow rows and turns it into display lists, storing income and
 * expense totals in MyPreference as a side effect. addNewFlowFun, updateFlowFun and deleteFlowFun
 * each open the writable database, change rows and close it. viewFlowFun and filterFlowFun read
 * every row and keep those that match a month or a filter, where the month or filter comes from
 * the current date or is read from MyPreference at call time. They split the matches by the
 * in/out/all status, sum the amounts as doubles and write the sums back to MyPreference.
 * filterFlowFun falls back to viewFlowFun when neither a date filter nor a two-month filter is
 * set, and both methods return their list in reverse cursor order.
 */
package com.dorretec.newmeter.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import com.dorretec.newmeter.MyPreference
import java.util.Calendar

/**
 * SQLiteOpenHelper calls onCreate only when the database file is new, and calls onUpgrade when
 * DATABASE_VERSION is raised above the stored version.
 */
class DatabaseHandlerClass(context: Context):SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    private var pref : MyPreference? = null
    private val ctx = context
    /**
     * The date parts are read once, when the instance is built, so an instance kept past a month
     * boundary keeps filtering by the older month. Calendar.MONTH counts from 0, so March gives 2
     * + 1 = 3.
     */
    private var calender = Calendar.getInstance()
    private val year = calender.get(Calendar.YEAR)
    private val month = calender.get(Calendar.MONTH) + 1
    private val day = calender.get(Calendar.DAY_OF_MONTH)
    /**
     * Reloaded from MyPreference on every view or filter call and compared with "in", "out" and
     * "all". With any other value, no row is added to the list.
     */
    private var dbFilterInOrOutStatus = ""
    /**
     * These four filter strings are loaded at the start of filterFlowFun and matched as plain
     * substrings of each row's text columns.
     */
    private var dateFilter = ""
    private var searchFilter = ""
    private var biMonthlyFilterOne = ""
    private var biMonthlyFilterTow = ""

    /**
     * Column names. KEY_NAME holds the row's description and KEY_MOUNT holds its amount.
     */
    companion object{
        private const val DATABASE_VERSION = 1
        private const val DATABASE_NAME = "flowDb"
        private const val TABLE_FLOW = "flowTable"
//        key
        private const val KEY_ID = "id"
        private const val KEY_INCOMING = "incoming"
        private const val KEY_CASHORCARDORCOMPANY = "cashCardCompany"
        private const val KEY_DATE = "date"
        private const val KEY_NAME = "NAME"
        private const val KEY_MOUNT = "mount"
    }

//    flowTable
    override fun onCreate(db: SQLiteDatabase?) {

        val CREATE_FLOW_TABLE = "CREATE TABLE $TABLE_FLOW($KEY_ID INTEGER PRIMARY KEY,$KEY_INCOMING TEXT,$KEY_CASHORCARDORCOMPANY TEXT,$KEY_DATE TEXT,$KEY_NAME TEXT,$KEY_MOUNT TEXT)"
        db?.execSQL(CREATE_FLOW_TABLE)
    }
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

        // Upgrading drops the table with all its rows, then rebuilds the empty schema through
        // onCreate.
        db?.execSQL("DROP TABLE IF EXISTS $TABLE_FLOW")
        onCreate(db)
    }
//    /SqlBasic
//    /flowFun
    fun addNewFlowFun(flowDataClass: FlowDataClass):Long
    {
        // The id of flowDataClass is not written here, so SQLite assigns the new row's id.
        val db = this.writableDatabase
        val contentValues = ContentValues()
        contentValues.put(KEY_INCOMING,flowDataClass.incomingTrue)
        contentValues.put(KEY_CASHORCARDORCOMPANY,flowDataClass.cashCardCompany)
        contentValues.put(KEY_DATE,flowDataClass.date)
        contentValues.put(KEY_NAME,flowDataClass.description)
        contentValues.put(KEY_MOUNT,flowDataClass.mount)
        // insert returns the new row id, or -1 if the insert fails.
        val success = db.insert(TABLE_FLOW,null,contentValues)
        db.close()
        return success
    }
    /**
     * Builds the current-month list. It keeps rows whose date text ends in this instance's month
     * and year, then filters them by the in/out/all status and stores the income and expense sums
     * in MyPreference.
     */
    fun viewFlowFun():ArrayList<FlowDataClass>
    {
        // A fresh MyPreference is made on every call, so a status change made elsewhere takes
        // effect on the next call.
        pref = MyPreference(ctx)
        dbFilterInOrOutStatus = pref!!.getDbFilterInOrOutFun()
        // The totals start at zero on each call, so the stored values reflect only this pass.
        var mountIn = 0.0
        var mountOut = 0.0
        val flowList = ArrayList<FlowDataClass>()
        val selectQuery = "SELECT * FROM $TABLE_FLOW"
        val db = this.readableDatabase
        val cursor:Cursor?
        try {
            // If the query throws, an empty list is returned and the stored totals keep their
            // earlier values.
            cursor = db.rawQuery(selectQuery,null)
        } catch (e:SQLiteException)
        {
            e.printStackTrace()
            return ArrayList()
        }
        // With an empty table the loop never runs, so neither total is written and the earlier
        // stored sums remain.
        if (cursor.moveToFirst())
        {
            do {
                val id = cursor.getInt(cursor.getColumnIndex(KEY_ID))
                val incoming = cursor.getString(cursor.getColumnIndex(KEY_INCOMING))
                val cashCardCompany = cursor.getString(cursor.getColumnIndex(KEY_CASHORCARDORCOMPANY))
                val date = cursor.getString(cursor.getColumnIndex(KEY_DATE))
                val dateDescription = cursor.getString(cursor.getColumnIndex(KEY_NAME))
                val dateMount = cursor.getString(cursor.getColumnIndex(KEY_MOUNT))
                // The stored dd/MM/yyyy text must end in this month and year, e.g. "/03/2024"
                // for March 2024. The date is never parsed.
                val contains = date.contains(if (month < 10) "/0$month/$year" else "/$month/$year")
                if (contains){
                    // "in" keeps only rows with the label that feeds mountIn, and "out" keeps only
                    // rows with the label that feeds mountOut. "all" keeps every row and counts
                    // any label other than the mountIn one as an expense. Example: an income row
                    // of "100" and an expense row of "40" with status "all" give mountIn 100.0,
                    // mountOut 40.0 and two rows. With "in" the result is one row and mountOut
                    // stays 0.0.
                    if (dbFilterInOrOutStatus == "in" && incoming == "הכנסה"){
                        val flowDataClass = FlowDataClass(id,incoming,cashCardCompany,date,dateDescription,dateMount)
                        mountIn += dateMount.toDouble()
                        flowList.add(flowDataClass)
                    }else if (dbFilterInOrOutStatus == "out" && incoming == "הוצאה"){
                        val flowDataClass = FlowDataClass(id,incoming,cashCardCompany,date,dateDescription,dateMount)
                        mountOut += dateMount.toDouble()
                        flowList.add(flowDataClass)
                    }else if (dbFilterInOrOutStatus == "all")
                    {
                        val flowDataClass = FlowDataClass(id,incoming,cashCardCompany,date,dateDescription,dateMount)
                        if (incoming == "הכנסה")
                        {
                            mountIn += dateMount.toDouble()
                        }else
                        {
                            mountOut += dateMount.toDouble()
                        }
                        flowList.add(flowDataClass)
                    }
                    // Both totals are rewritten after every row, whether or not it matched, so the
                    // values left in MyPreference after the loop are the final sums.
                    pref!!.setMountInFun(mountIn.toString())
                    pref!!.setMountOutFun(mountOut.toString())
                }else
                {
                    pref!!.setMountInFun(mountIn.toString())
                    pref!!.setMountOutFun(mountOut.toString())
                }
            }while (cursor.moveToNext())
        }
        cursor.close()
        // There is no ORDER BY, so this only reverses whatever order the cursor returned.
        flowList.reverse()
        return flowList
    }
    /**
     * Lists the rows matching either the single date filter or the two-month filter, optionally
     * narrowed by a search string and always by the in/out/all status. The totals for those rows
     * are stored as viewFlowFun stores its own.
     */
    fun filterFlowFun():ArrayList<FlowDataClass> {

        pref = MyPreference(ctx)
        dbFilterInOrOutStatus = pref!!.getDbFilterInOrOutFun()
        var mountIn = 0.0
        var mountOut = 0.0
        val flowList = ArrayList<FlowDataClass>()
        val selectQuery = "SELECT * FROM $TABLE_FLOW"
        val db = this.readableDatabase
        val cursor: Cursor?
        try {
            cursor = db.rawQuery(selectQuery, null)
        } catch (e: SQLiteException) {
            e.printStackTrace()
            return ArrayList()
        }
        // The filters are read after the query succeeds. A failed query returns an empty list
        // without reading them.
        dateFilter = pref!!.getFilterFun()
        searchFilter = pref!!.getSearchFilterFun()
        biMonthlyFilterOne = pref!!.getFilterMonthlyOneFun()
        biMonthlyFilterTow = pref!!.getFilterMonthlyTowFun()
            if (cursor.moveToFirst()) {
                do {
                    val id = cursor.getInt(cursor.getColumnIndex(KEY_ID))
                    val incoming = cursor.getString(cursor.getColumnIndex(KEY_INCOMING))
                    val cashCardCompany = cursor.getString(cursor.getColumnIndex(KEY_CASHORCARDORCOMPANY))
                    val date = cursor.getString(cursor.getColumnIndex(KEY_DATE))
                    val dateDescription = cursor.getString(cursor.getColumnIndex(KEY_NAME))
                    val dateMount = cursor.getString(cursor.getColumnIndex(KEY_MOUNT))
                    // The test looks only at the date and two-month filters, so a search string
                    // alone still leads to the current-month view. The test runs on the first row,
                    // and the cursor is closed before the hand-off.
                    if (dateFilter.isEmpty() && biMonthlyFilterOne.isEmpty() && biMonthlyFilterTow.isEmpty()){
                        // no filter set: fall back to the current-month view, which stores its own totals
                        cursor.close()
                        return viewFlowFun()
                    }else
                    {
                    // A non-empty dateFilter takes precedence, and the two-month pair is then
                    // ignored entirely.
                    if (dateFilter.isNotEmpty())
                    {
                        val containsDate = date.contains(dateFilter)
                        if (containsDate){
                            // The search is a case-sensitive substring match over the five text
                            // columns, and id is not searched. Example: "50" matches the amount
                            // "150" and also any date text containing "50".
                            if (searchFilter.isNotEmpty())
                            {
                                val containsIn = incoming.contains(searchFilter)
                                val containsCashCardCompany = cashCardCompany.contains(searchFilter)
                                val containsDateData = date.contains(searchFilter)
                                val containsDateDescription = dateDescription.contains(searchFilter)
                                val containsDateMount = dateMount.contains(searchFilter)
                                if (containsIn || containsCashCardCompany || containsDateData || containsDateDescription || containsDateMount){
                                    // Same status selection as in viewFlowFun, applied only to
                                    // rows that passed the date and search tests.
                                    if (dbFilterInOrOutStatus == "in" && incoming == "הכנסה"){
                                        val flowDataClass = FlowDataClass(id,incoming,cashCardCompany,date,dateDescription,dateMount)
                                        mountIn += dateMount.toDouble()
                                        flowList.add(flowDataClass)
                                    }else if (dbFilterInOrOutStatus == "out" && incoming == "הוצאה"){
                                        val flowDataClass = FlowDataClass(id,incoming,cashCardCompany,date,dateDescription,dateMount)
                                        mountOut += dateMount.toDouble()
                                        flowList.add(flowDataClass)
                                    }else if (dbFilterInOrOutStatus == "all")
                                    {
                                        val flowDataClass = FlowDataClass(id,incoming,cashCardCompany,date,dateDescription,dateMount)
                                        if (incoming == "הכנסה")
                                        {
                                            mountIn += dateMount.toDouble()
                                        }else
                                        {
                                            mountOut += dateMount.toDouble()
                                        }
                                        flowList.add(flowDataClass)
                                    }
                                }
                            }else
                            {
                                // With no search string, every row that passed the date test goes
                                // straight to the status selection.
                                if (dbFilterInOrOutStatus == "in" && incoming == "הכנסה"){
                                    val flowDataClass = FlowDataClass(id,incoming,cashCardCompany,date,dateDescription,dateMount)
                                    mountIn += dateMount.toDouble()
                                    flowList.add(flowDataClass)
                                }else if (dbFilterInOrOutStatus == "out" && incoming == "הוצאה"){
                                    val flowDataClass = FlowDataClass(id,incoming,cashCardCompany,date,dateDescription,dateMount)
                                    mountOut += dateMount.toDouble()
                                    flowList.add(flowDataClass)
                                }else if (dbFilterInOrOutStatus == "all")
                                {
                                    val flowDataClass = FlowDataClass(id,incoming,cashCardCompany,date,dateDescription,dateMount)
                                    if (incoming == "הכנסה")
                                    {
                                        mountIn += dateMount.toDouble()
                                    }else
                                    {
                                        mountOut += dateMount.toDouble()
                                    }
                                    flowList.add(flowDataClass)
                                }
                            }
                        }
                    }else
                    {
                        // Matching either month is enough. contains("") is true for any text, so
                        // if one of the pair is empty every row passes this test. Example:
                        // "/03/2024" and "/04/2024" keep the rows of both months.
                        val oneMonth = date.contains(biMonthlyFilterOne)
                        val towMonth = date.contains(biMonthlyFilterTow)
                        if (oneMonth || towMonth)
                        {
                            // This repeats the search-then-status logic of the dateFilter branch,
                            // applied to rows from either month.
                            if (searchFilter.isNotEmpty())
                            {
                                val containsIn = incoming.contains(searchFilter)
                                val containsCashCardCompany = cashCardCompany.contains(searchFilter)
                                val containsDateData = date.contains(searchFilter)
                                val containsDateDescription = dateDescription.contains(searchFilter)
                                val containsDateMount = dateMount.contains(searchFilter)
                                if (containsIn || containsCashCardCompany || containsDateData || containsDateDescription || containsDateMount){
                                    if (dbFilterInOrOutStatus == "in" && incoming == "הכנסה"){
                                        val flowDataClass = FlowDataClass(id,incoming,cashCardCompany,date,dateDescription,dateMount)
                                        mountIn += dateMount.toDouble()
                                        flowList.add(flowDataClass)
                                    }else if (dbFilterInOrOutStatus == "out" && incoming == "הוצאה"){
                                        val flowDataClass = FlowDataClass(id,incoming,cashCardCompany,date,dateDescription,dateMount)
                                        mountOut += dateMount.toDouble()
                                        flowList.add(flowDataClass)
                                    }else if (dbFilterInOrOutStatus == "all")
                                    {
                                        val flowDataClass = FlowDataClass(id,incoming,cashCardCompany,date,dateDescription,dateMount)
                                        if (incoming == "הכנסה")
                                        {
                                            mountIn += dateMount.toDouble()
                                        }else
                                        {
                                            mountOut += dateMount.toDouble()
                                        }
                                        flowList.add(flowDataClass)
                                    }
                                }
                            }else
                            {
                                if (dbFilterInOrOutStatus == "in" && incoming == "הכנסה"){
                                    val flowDataClass = FlowDataClass(id,incoming,cashCardCompany,date,dateDescription,dateMount)
                                    mountIn += dateMount.toDouble()
                                    flowList.add(flowDataClass)
                                }else if (dbFilterInOrOutStatus == "out" && incoming == "הוצאה"){
                                    val flowDataClass = FlowDataClass(id,incoming,cashCardCompany,date,dateDescription,dateMount)
                                    mountOut += dateMount.toDouble()
                                    flowList.add(flowDataClass)
                                }else if (dbFilterInOrOutStatus == "all")
                                {
                                    val flowDataClass = FlowDataClass(id,incoming,cashCardCompany,date,dateDescription,dateMount)
                                    if (incoming == "הכנסה")
                                    {
                                        mountIn += dateMount.toDouble()
                                    }else
                                    {
                                        mountOut += dateMount.toDouble()
                                    }
                                    flowList.add(flowDataClass)
                                }
                            }
                        }
                    }
                    // Written after each row that reaches this point, so the last write holds the
                    // totals over all rows.
                    pref!!.setMountInFun(mountIn.toString())
                    pref!!.setMountOutFun(mountOut.toString())
                    }
                } while (cursor.moveToNext())
            }else
            {
                // An empty table stores "0", while the other paths store Double.toString output
                // such as "0.0".
                pref!!.setMountInFun("0")
                pref!!.setMountOutFun("0")
            }
        cursor.close()
        flowList.reverse()
        return flowList
    }
    /**
     * Overwrites every non-id column of the row whose id equals flowDataClass.id.
     */
    fun updateFlowFun(flowDataClass: FlowDataClass):Int
    {
        val db = this.writableDatabase
        val contentValues = ContentValues()
        contentValues.put(KEY_INCOMING,flowDataClass.incomingTrue)
        contentValues.put(KEY_CASHORCARDORCOMPANY,flowDataClass.cashCardCompany)
        contentValues.put(KEY_DATE,flowDataClass.date)
        contentValues.put(KEY_NAME,flowDataClass.description)
        contentValues.put(KEY_MOUNT,flowDataClass.mount)
        // The WHERE clause is built from the integer id. The result is the number of rows changed,
        // which is 0 when no row has that id.
        val success = db.update(TABLE_FLOW,contentValues, KEY_ID + "=" +flowDataClass.id,null)
        db.close()
        return success
    }
    fun deleteFlowFun(flowDataClass: FlowDataClass):Int
    {
        val db = this.writableDatabase
        val contentValues = ContentValues()
        contentValues.put(KEY_ID,flowDataClass.id)
        // Returns the number of rows deleted, which is 0 when no row has that id.
        val success = db.delete(TABLE_FLOW, KEY_ID + "=" +flowDataClass.id, null)
        db.close()
        return success
    }
}

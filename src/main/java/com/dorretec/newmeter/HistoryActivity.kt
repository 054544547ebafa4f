/*
 * Shows the trip passed in through the intent as a one-row list and returns to MainActivity on
 * back. onCreate copies the intent's addresses, date, time and price into fields and wraps them in
 * a single TripMainHistory. It attaches HistoryAdabter only when the addHistory flag is true;
 * otherwise the list stays empty and only the pickup address is printed. Both back paths finish
 * this activity and start a new MainActivity.
 */
package com.dorretec.newmeter

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dorretec.newmeter.TripHistory.TripMainHistory
import java.util.ArrayList

class HistoryActivity : AppCompatActivity() {
    /**
     * Holds only the one trip that onCreate adds.
     */
    private val _tripHistory = ArrayList<TripMainHistory>()
    private var _pickUpAdress = ""
    private var _dropOffAdress = ""
    private var _date = ""
    private var _time = ""
    private var _price = ""
    private var _addHistory = false
    private var _adabter: HistoryAdabter? = null


    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)

          try {
          val extras = intent.extras
          val addHistory = extras?.getBoolean("addHistory")
          // The flag stays false when the extras or the key are missing.
          if (addHistory != null) _addHistory = addHistory
          // toString() turns a missing string into the text "null", and that text is what the row
          // then shows.
          _pickUpAdress= extras?.getString("firstAdress").toString()
          _dropOffAdress= extras?.getString("dropOffAdress").toString()
          _date= extras?.getString("date").toString()
          _time= extras?.getString("time").toString()
          _price= extras?.getString("price").toString()
          }catch (e: Exception){}

     backFun()
        _tripHistory.add(TripMainHistory(_pickUpAdress, _dropOffAdress, _date, _time, _price))
        if (_addHistory){
            _adabter = HistoryAdabter(applicationContext, _tripHistory)
            findViewById<ListView>(R.id.historyListView).adapter = _adabter
        }else{
            println("_pickUpAdress $_pickUpAdress")
        }

    }


    private fun backFun() {
        findViewById<ImageView>(R.id.backImageViewHistory).setOnClickListener {
            val mainActivity = Intent(applicationContext, MainActivity::class.java)
            // Finishes first, then starts a new MainActivity with a slide animation in place of
            // the default transition.
            finish()
            startActivity(mainActivity)
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        }

    }


    override fun onBackPressed() {
        // super already finishes the activity. The handler still starts MainActivity, so the
        // system back key acts like the back image.
        super.onBackPressed()
        val mainActivity = Intent(applicationContext, MainActivity::class.java)
        finish()
        startActivity(mainActivity)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    /**
     * Turns the trip list into rows of the addrees_h_ticket layout, and each row's position is
     * also its item id.
     */
    class HistoryAdabter(private val context: Context, private var historyList: ArrayList<TripMainHistory>) : BaseAdapter() {


        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

            val tripHistory = historyList[position]
            // A new row is inflated on every call because convertView is never reused.
            val addressH: View = LayoutInflater.from(context).inflate(R.layout.addrees_h_ticket, null)
            addressH.findViewById<TextView>(R.id.pickupAddressH).text = tripHistory._firstAddresH
            addressH.findViewById<TextView>(R.id.dropOffAddresH).text = tripHistory._secondAddresH
            // The date view shows the time, two spaces, then the date. The next view, despite its
            // id, shows the price followed by a currency suffix.
            addressH.findViewById<TextView>(R.id.dateTextView).text = tripHistory._timeTripH + "  " + tripHistory._dateTripH
            addressH.findViewById<TextView>(R.id.timeTextView).text = tripHistory._priceTripH + " ש\"ח"

            return addressH
        }

        override fun getItem(position: Int): Any {

            return historyList[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()

        }

        override fun getCount(): Int {
            return historyList.size
        }
    }

}

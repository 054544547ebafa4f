/*
 * Collects a trip distance and a trip duration, either typed in or worked out in minutes from a
 * picked start and end clock time, and passes both as Doubles to SecondActivity. onCreate wires
 * the buttons and the checkbox once. The time pickers write into shared Calendar fields and flags,
 * and the check button reads those flags before handing off to the number checks in
 * seconActivityOpen. Two MediaPlayers give click and error feedback, and they play a silent clip
 * when sound is off. For non-premium users a banner ad is loaded and then reloaded by a background
 * thread, which the back paths and onDestroy interrupt.
 */
package com.dorretec.newmeter

import android.app.TimePickerDialog
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class DistAndTimeActivity : AppCompatActivity() {
    /**
     * Records which time button opened the picker: 1 for start, 2 for end. The dialog callback
     * reads it to decide which Calendar and which button to update.
     */
    private var _checkButtomTimePush : Int = 0
    /**
     * This 24-hour pattern matches the 24-hour picker, so 9:05 PM shows as 21:05.
     */
    private var _timeFormat = SimpleDateFormat("HH:mm", Locale.US)
    private var _timePicByUser: Calendar = Calendar.getInstance()
    private var _timeStart : Calendar = Calendar.getInstance()
    /**
     * Cloned from _timeStart, so both share the same date, seconds and milliseconds. The picker
     * only changes hour and minute, so their difference is always a whole number of minutes. Until
     * an end time is picked, it holds the clock time at which the activity was created.
     */
    private var _timeEnd :Calendar = _timeStart.clone() as Calendar
    /**
     * Set once a start time has been picked. Together with _endTimeBool it decides which branch
     * the check button takes in time mode.
     */
    private var _startTime:Boolean = false
    private var _endTimeBool:Boolean = false
    private var _difreentBetweenTime : Long = 0
    /**
     * Hours and minutes start at 0 because the difference is 0 at construction. The picker
     * callback recomputes both.
     */
    private var _hours:Int=(_difreentBetweenTime/(1000*60*60)).toInt()
    private var _mins: Int=(_difreentBetweenTime/(1000*60)).toInt() % 60
    /**
     * Trip length in total minutes; this is the value written into the trip time field.
     */
    private var _diffResultDouble : Double = 0.0
    private var _diffResultString : String = "$_hours:$_mins"
    private var _dist :Double = 0.0
    private var _time : Double = 0.0
   lateinit var adView : AdView

    /**
     * Stays null until soundAndAnimAndVisible runs, hence the ?.start() calls.
     */
    private var _click: MediaPlayer?=null
    private var _errorMideaPlayer : MediaPlayer?= null
    private var _soundStatus : Boolean = true
    private var pref: MyPreference?=null
    private var premiumStatus: Boolean=false
    private var thradAd : Thread?=null

    /**
     * Converts the banner width from pixels to dp for an adaptive size. Before layout the view's
     * width is 0, so the screen width is used instead. For example, 1080 px at density 2.75 gives
     * 392 dp.
     */
    private fun getAdSize() :AdSize {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density = outMetrics.density
        var adViewWidhtPixel : Float = findViewById<AdView>(R.id.adViewDistTime).width.toFloat()
        if(adViewWidhtPixel == 0.0f){
            adViewWidhtPixel = outMetrics.widthPixels.toFloat()
        }
        val adViewWidthDp = (adViewWidhtPixel / density).toInt()
      return  AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this,adViewWidthDp)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setContentView has to come first, because every setup step below looks up views from
        // this layout.
        setContentView(R.layout.activity_dist_and_time)
        loadDataFun()
        backFun()
        calculatByTimeFun()
        checkButtonFun()
        clearButtonFun()
        soundAndAnimAndVisible()
    }
   private fun loadDataFun(){

        pref=MyPreference(this)
        // Preferences are read before adFun because adFun branches on premiumStatus.
        _soundStatus= pref!!.getSoundStatusFun()
        premiumStatus=pref!!.getPremiumStatusFun()
        adFun()
    }

   private fun soundAndAnimAndVisible(){
        // The start/end time row and the error text stay hidden until the checkbox is ticked or a
        // check fails.
        findViewById<TableRow>(R.id.startAndEndTimeTableRow).visibility= View.GONE
        findViewById<TextView>(R.id.noNumberTextView).visibility = View.GONE
        if(_soundStatus==true) {
            _errorMideaPlayer = MediaPlayer.create(this, R.raw.error)
            _click = MediaPlayer.create(this, R.raw.click)
        }else{
            // With sound off, both players load a silent clip, so callers can start them without
            // checking the sound setting.
            _click = MediaPlayer.create(this, R.raw.no_sound)
            _errorMideaPlayer = MediaPlayer.create(this, R.raw.no_sound)
        }
        findViewById<TableRow?>(R.id.distTableRow)?.startAnimation(AnimationUtils.loadAnimation(this, R.anim.right_to_left))
        findViewById<TableRow?>(R.id.baggageTableRow)?.startAnimation(AnimationUtils.loadAnimation(this, R.anim.right_to_left_2))
        findViewById<TableRow?>(R.id.byTimeTableRow)?.startAnimation(AnimationUtils.loadAnimation(this, R.anim.right_to_left_3))
        findViewById<TableRow?>(R.id.tableRowFour1)?.startAnimation(AnimationUtils.loadAnimation(this,R.anim.bottom_to_top))
    }
    private fun calculatByTimeFun(){
        val checkBoxByTime =findViewById<CheckBox>(R.id.checkBoxByTime)
        // The listener fires on every change of state, including the one made by the clear button.
        checkBoxByTime.setOnCheckedChangeListener { _, _ ->
            _click?.start()
            if (findViewById<CheckBox>(R.id.checkBoxByTime).isChecked) {
                // In time mode the trip time field is read-only and only the picker callback fills
                // it. Clearing it drops any value typed before.
                findViewById<EditText>(R.id.tripTimeEditText).isEnabled = false
                findViewById<TableRow>(R.id.startAndEndTimeTableRow).visibility= View.VISIBLE
                findViewById<EditText>(R.id.tripTimeEditText).text.clear()
               // The dialog callback only runs after the user confirms, so the flag set after
               // showing the dialog is already in place when the callback reads it.
               findViewById<Button>(R.id.startTimeButton).setOnClickListener {
                    timePickerDialogFun()
                    _checkButtomTimePush=1
                }
                findViewById<Button>(R.id.endTimeButton).setOnClickListener {
                    timePickerDialogFun()
                    _checkButtomTimePush=2
                }
            } else {
                findViewById<EditText>(R.id.tripTimeEditText).isEnabled = true
               findViewById<TableRow>(R.id.startAndEndTimeTableRow).visibility= View.GONE
                // Leaving time mode restores the button labels, but the picked Calendars and both
                // flags keep their values.
                findViewById<Button>(R.id.startTimeButton).text = getString(R.string.startTime)
                findViewById<Button>(R.id.endTimeButton).text = getString(R.string.endTime)
                findViewById<EditText>(R.id.tripTimeEditText).text.clear()
            }
        }
    }
    private fun timePickerDialogFun() {
        val calenderInstance = Calendar.getInstance()
        // The dialog opens at the current clock time.
        val hour = calenderInstance.get(Calendar.HOUR_OF_DAY)
        val minute = calenderInstance.get(Calendar.MINUTE)
        TimePickerDialog(this,
            { _, hourOfDay, minute ->
                _click?.start()
                // _timePicByUser is only used to format the chosen time for a button label.
                _timePicByUser.set(Calendar.HOUR_OF_DAY, hourOfDay)
                _timePicByUser.set(Calendar.MINUTE, minute)
                when(_checkButtomTimePush) {
                    1 -> {
                        findViewById<Button>(R.id.startTimeButton).text =
                            _timeFormat.format(_timePicByUser.time)
                        _timeStart.set(Calendar.HOUR_OF_DAY, hourOfDay)
                        _timeStart.set(Calendar.MINUTE, minute)
                        _startTime=true
                        findViewById<Button>(R.id.startTimeButton).setTextColor(getColor(R.color.colorGray))
                        findViewById<TextView?>(R.id.tripTimeTextView)?.setTextColor(getColor(R.color.colorGray))
                    }
                    2 -> {
                        findViewById<Button>(R.id.endTimeButton).text =
                            _timeFormat.format(_timePicByUser.time)
                        _timeEnd.set(Calendar.HOUR_OF_DAY,hourOfDay)
                        _timeEnd.set(Calendar.MINUTE, minute)
                        _endTimeBool=true
                        findViewById<Button>(R.id.endTimeButton).setTextColor(getColor(R.color.colorGray))
                        findViewById<TextView?>(R.id.tripTimeTextView)?.setTextColor(getColor(R.color.colorGray))
                    }
                    else->{
                     // No button was recorded, so no field is updated, but the difference below is
                     // still recomputed from the current Calendars.
                     _checkButtomTimePush=0
                    }
                }
                try {
                 val timw1 =_timeStart.time
                 val time2=_timeEnd.time
                 // Same-day span example: start 08:10 and end 09:45 give 5,700,000 ms, which is 1
                 // hour and 35 minutes, so 95.0 minutes.
                 if(time2>=timw1){
                  val different = time2.time - timw1.time
                  _difreentBetweenTime = different
                   _hours=(different/(1000 * 60 * 60)).toInt()
                   _mins=(different/(1000 * 60)).toInt() % 60
                   val _hoursTem=_hours.times(60.0)
                     _diffResultDouble = _hoursTem.plus(_mins)
                  _diffResultString="$_hours:$_mins"
                 }else{
                  // end time before start time: the trip runs past midnight
                  val different = time2.time - timw1.time
                  _difreentBetweenTime = different
                     _hours=(different/(1000 * 60 * 60)).toInt()
                     _mins=(different/(1000 * 60)).toInt() % 60
                  val _hoursTem=_hours.times(60.0)
                 _diffResultDouble=_hoursTem.plus(_mins)
                    // Both Calendars share one date, so the difference here is negative, and
                    // Kotlin's % keeps the sign. Start 23:30 and end 00:15 give -23 hours and -15
                    // minutes, which is -1395; adding 1440, one day in minutes, gives 45.0.
                    _diffResultDouble=_diffResultDouble.plus( 1440.0)
                     _diffResultString="$_hours:$_mins"
                 }
                    println("timw1= $timw1  time2 = $time2   = $_hours    _mins = $_mins"+
                            " diffResultDouble ${_diffResultDouble}")
                    // Written as a Double string such as "95.0", which seconActivityOpen later
                    // parses back.
                    findViewById<EditText?>(R.id.tripTimeEditText)?.setText(_diffResultDouble.toString())
                }catch (e : Exception){ e.printStackTrace() }
            }, hour, minute, true
        ).show()
    }
    private fun checkButtonFun(){
        // Both messages are fetched once, when the listener is set up.
        val noEndTimeTextMessage = getString(R.string.noEndTimeTextMessage)
        val noDistTextMessage = getString(R.string.noDistTextMessage)
        findViewById<Button>(R.id.checkPriceButton).setOnClickListener {
            _click?.start()
            when {
                // Without time mode, the typed values go straight to the number checks.
                findViewById<CheckBox>(R.id.checkBoxByTime).isChecked != true -> seconActivityOpen()

                _endTimeBool==true && _startTime==true &&
                        findViewById<EditText>(R.id.distEditText).text.toString().isNotEmpty() ->{
                    seconActivityOpen()
                    // Both flags are cleared after the attempt, whether or not seconActivityOpen
                    // accepted the numbers. Another time-based check therefore needs both times
                    // picked again.
                    _endTimeBool=false
                    _startTime=false
                }

                _endTimeBool==true && _startTime==true &&
                                    findViewById<EditText>(R.id.distEditText).text.toString().isEmpty() ->{
                    if( (_endTimeBool==true) && (_startTime == true) ||
                                                findViewById<EditText>(R.id.distEditText).text.toString().isEmpty() ){
                                 // Both times are set but the distance is empty, so only the
                                 // distance label turns red.
                                 findViewById<TextView>(R.id.noNumberTextView).visibility = View.VISIBLE
                                 findViewById<TextView>(R.id.noNumberTextView).text = noDistTextMessage
                                 findViewById<TextView>(R.id.distTextView).setTextColor(getColor(R.color.colorRed))
                                 _errorMideaPlayer?.start()
                                 findViewById<TableRow?>(R.id.distTableRow)?.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake))
                    }
                }
                else -> {
                    // Reached in time mode when at least one of the two times has not been picked.
                    // Both time buttons turn red.
                    findViewById<TextView>(R.id.noNumberTextView).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.noNumberTextView).text = noEndTimeTextMessage
                    findViewById<Button>(R.id.startTimeButton).setTextColor(getColor(R.color.colorRed))
                    findViewById<Button>(R.id.endTimeButton).setTextColor(getColor(R.color.colorRed))
                    findViewById<TextView>(R.id.distTextView).setTextColor(getColor(R.color.colorGray))
                    _errorMideaPlayer?.start()
                    findViewById<TableRow?>(R.id.startAndEndTimeTableRow)?.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake))
                }
            }

        } }
    /**
     * Opens SecondActivity only when both fields hold a number; otherwise the empty field or
     * fields turn red and an error message is shown.
     */
    private fun seconActivityOpen(){
      val noNumberTextMessage = getString(R.string.noNumberTextMessage)
      val distEditTextResultLength =findViewById<EditText>(R.id.distEditText).text.toString().takeIf { it.toDoubleOrNull() != null }?.length ?: 0
      val timeEditTextResultLength=findViewById<EditText>(R.id.tripTimeEditText).text.toString().takeIf { it.toDoubleOrNull() != null }?.length ?: 0
      // A text that is no number, such as "." alone, counts as empty, so only numbers are parsed.
      if(distEditTextResultLength >0 && timeEditTextResultLength>0) {
        _dist= findViewById<EditText>(R.id.distEditText).text.toString().toDouble()
        _time=findViewById<EditText>(R.id.tripTimeEditText).text.toString().toDouble()
        findViewById<TextView>(R.id.noNumberTextView).visibility = View.GONE
        findViewById<TextView>(R.id.noNumberTextView).text= ""
        openSecondActivityFun()
        closeKeyboardFun()
      }
     else if(distEditTextResultLength >0 && timeEditTextResultLength==0){
          findViewById<TextView?>(R.id.distTextView)?.setTextColor(getColor(R.color.colorGray))
          findViewById<TextView?>(R.id.tripTimeTextView)?.setTextColor(getColor(R.color.colorRed))
          _errorMideaPlayer?.start()
          findViewById<TableRow?>(R.id.distTableRow)?.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake))
          findViewById<TableRow?>(R.id.baggageTableRow)?.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake))
          findViewById<TextView>(R.id.noNumberTextView).visibility = View.VISIBLE
          findViewById<TextView>(R.id.noNumberTextView).text = noNumberTextMessage
      }else if(distEditTextResultLength ==0 && timeEditTextResultLength>0){
          findViewById<TextView?>(R.id.distTextView)?.setTextColor(getColor(R.color.colorRed))
          findViewById<TextView?>(R.id.tripTimeTextView)?.setTextColor(getColor(R.color.colorGray))
          _errorMideaPlayer?.start()
          findViewById<TableRow?>(R.id.distTableRow)?.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake))
          findViewById<TableRow?>(R.id.baggageTableRow)?.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake))
          findViewById<TextView>(R.id.noNumberTextView).visibility = View.VISIBLE
          findViewById<TextView>(R.id.noNumberTextView).text = noNumberTextMessage
      }else {
          findViewById<TextView?>(R.id.distTextView)?.setTextColor(getColor(R.color.colorRed))
          findViewById<TextView?>(R.id.tripTimeTextView)?.setTextColor(getColor(R.color.colorRed))
          _errorMideaPlayer?.start()
          findViewById<TableRow?>(R.id.distTableRow)?.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake))
          findViewById<TableRow?>(R.id.baggageTableRow)?.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake))
          findViewById<TextView>(R.id.noNumberTextView).visibility = View.VISIBLE
          findViewById<TextView>(R.id.noNumberTextView).text= noNumberTextMessage
      }
    }
    private fun openSecondActivityFun(){
      val i = Intent(applicationContext, SecondActivity::class.java)
        // Whatever reads this Intent has to use these exact keys and read them as Double extras.
        i.putExtra("_distToSecondActivty", _dist)
        i.putExtra("_timeToSecondActivty", _time)
      startActivity(i)
      overridePendingTransition(R.anim.slide_in_right, R.anim.empty)
    }
    private fun clearButtonFun(){
        findViewById<Button>(R.id.clearButton).setOnClickListener {
            _click?.start()
            findViewById<EditText>(R.id.distEditText).text.clear()
            findViewById<EditText>(R.id.tripTimeEditText).text.clear()
            findViewById<TextView>(R.id.noNumberTextView).text = ""
            // If time mode was on, unchecking fires the checkbox listener, which hides the time
            // row and resets the time button labels.
            findViewById<CheckBox>(R.id.checkBoxByTime).isChecked = false
            findViewById<TextView>(R.id.noNumberTextView).visibility = View.GONE
        }
    }
    private fun closeKeyboardFun() {
        val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }
    private fun adFun() {
        if(!premiumStatus) {
            // The SDK is initialized before the first load request.
            MobileAds.initialize(this) {}
            val adView = AdView(this)
            adView.setAdSize(AdSize.SMART_BANNER)
            adView.setAdUnitId(getString(R.string.adUnitIdBanner))
            // The banner that is loaded and shown is the one declared in the layout.
            val adViewDistTime = findViewById<AdView>(R.id.adViewDistTime)
            val adRequest = AdRequest.Builder().build()
            adViewDistTime.loadAd(adRequest)

            adViewDistTime.adListener = object : AdListener() {

                override fun onAdLoaded() {

                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // A failed load is requested again right away with the same request.
                    adViewDistTime.loadAd(adRequest)
                }

                override fun onAdOpened() {

                }

                override fun onAdClicked() {
                }

                override fun onAdClosed() {
                }
            }
            // reloads the banner every 30 seconds until interrupted
            thradAd = object : Thread() {
                override fun run() {
                    try {
                        while (true) {
                            // loadAd touches a view, so each reload is posted to the UI thread.
                            this@DistAndTimeActivity.runOnUiThread {
                                adViewDistTime.loadAd(adRequest)
                            }
                            // An interrupt during sleep throws an exception, which the catch below
                            // absorbs, and that ends the loop. This is how the back paths and
                            // onDestroy stop the reloading.
                            sleep(30000)
                        }
                    } catch (e: Exception) {
                    }

                }
            }
            thradAd!!.start()
        }else{
            // Premium users get no ad, and thradAd stays null, hence the ?. calls on it elsewhere.
            findViewById<AdView>(R.id.adViewDistTime).visibility=View.GONE
        }
    }

    private fun backFun(){
        findViewById<ImageView>(R.id.backImageViewDistAndTime).setOnClickListener {
            // Stops the reload thread before the screen closes.
            thradAd?.interrupt()
            finish()
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Ends the reload loop before leaving through the system back action.
        thradAd?.interrupt()
        finish()
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    override fun onDestroy() {
        // Interrupting here also ends the reload loop when the activity is destroyed without a
        // back press. Releasing then frees both players.
        thradAd?.interrupt()
        _click?.release()
        _errorMideaPlayer?.release()
        super.onDestroy()
    }

}

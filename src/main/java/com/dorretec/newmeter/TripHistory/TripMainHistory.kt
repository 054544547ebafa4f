package com.dorretec.newmeter.TripHistory

/**
 * One trip record. Places, date, time and price are all kept as strings, so no format or numeric
 * check happens here.
 */
class TripMainHistory(
        //first Place
        var _firstAddresH:String,
        //second Place
        var _secondAddresH:String,
        //Date
        var _dateTripH:String,
        //Time
        var _timeTripH:String,
        //Price
        var _priceTripH:String
) {
}

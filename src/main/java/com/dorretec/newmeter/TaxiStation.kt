/*
 * Holds a taxi station's name and number as mutable, nullable strings.
 */
package com.dorretec.newmeter

class TaxiStation (_taxiStationName: String, _taxiStationNum: String) {
    var _taxiStationName: String? = _taxiStationName
    var _taxiStationNum: String? = _taxiStationNum
}

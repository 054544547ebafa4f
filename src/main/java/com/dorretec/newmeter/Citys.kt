/*
 * Holds one city name in a mutable property set from the constructor.
 */
package com.dorretec.newmeter

class Citys(_cityName: String) {
    var _cityName = _cityName
}

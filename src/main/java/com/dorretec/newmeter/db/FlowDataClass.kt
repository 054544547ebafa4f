/*
 * Holds one flow record: a numeric id plus five text fields.
 */
package com.dorretec.newmeter.db

class FlowDataClass(val id: Int, val incomingTrue:String, val cashCardCompany: String, val date: String, val description: String, val mount:String) {
}

package com.pa.pianai.rxbus

/**
 * url defaults to null, so senders may give only the id.
 */
class CallEvent(val id: String,val url: String? = null) {
}

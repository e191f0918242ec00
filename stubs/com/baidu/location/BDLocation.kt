// Stand-in for the Baidu location SDK (com.baidu.location; not served by any registry): one
// location result as LocationClient reports it.
package com.baidu.location

class BDLocation {
    /** 61 GPS fix, 161 network fix, 62 no location could be found. */
    var locType: Int = TypeNone
    var city: String? = null

    companion object {
        const val TypeGpsLocation = 61
        const val TypeCriteriaException = 62
        const val TypeNetWorkLocation = 161
        const val TypeNone = 0
    }
}

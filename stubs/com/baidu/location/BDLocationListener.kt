// Stand-in for the Baidu location SDK (com.baidu.location; not served by any registry): the
// listener LocationClient reports results to.
package com.baidu.location

interface BDLocationListener {
    fun onReceiveLocation(location: BDLocation)

    fun onConnectHotSpotMessage(p0: String?, p1: Int)
}

// Stand-in for the Baidu location SDK (com.baidu.location; not served by any registry): the
// options the app sets on LocationClient (kept; only a one-shot request is served).
package com.baidu.location

class LocationClientOption {
    internal var addrType: String = "noaddr"
    internal var scanSpan: Int = 0
    internal var needDeviceDirect: Boolean = false

    fun setAddrType(addrType: String) {
        this.addrType = addrType
    }

    fun setScanSpan(scanSpan: Int) {
        this.scanSpan = scanSpan
    }

    fun setNeedDeviceDirect(needDeviceDirect: Boolean) {
        this.needDeviceDirect = needDeviceDirect
    }
}

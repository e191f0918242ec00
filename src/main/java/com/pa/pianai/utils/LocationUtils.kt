/*
 * Keeps the latest accepted Baidu location fix and exposes its city, and separately resolves a
 * city from an Android Location through the platform Geocoder. Calling start() first builds the
 * client lazily, configures it and registers the listener, which then writes accepted fixes into
 * the shared _location that city reads. When AppUtils.context is null, both client and geocoder
 * stay null, so start, stop and lookups do nothing.
 */
package com.pa.pianai.utils

import android.location.Geocoder
import android.location.Location
import com.baidu.location.BDLocation
import com.baidu.location.BDLocationListener
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jetbrains.anko.warn

object LocationUtils : AnkoLogger {
    private val geoCoder: Geocoder? by lazy {
        val context = AppUtils.context
        if (context == null) {
            return@lazy null
        }
        Geocoder(context)
    }
    private var _location: BDLocation? = null
    /**
     * Yields an empty string until the listener has stored a fix.
     */
    val city: String get() = _location?.city?.trimEnd(*charArrayOf()) ?: ""

    /**
     * The lazy block runs after the object is initialised, so _listener is already assigned when
     * it is registered here.
     */
    private val _client: LocationClient? by lazy {
        var client = AppUtils.context?.let { LocationClient(it) }
        val option = LocationClientOption()
        option.setAddrType("all")//返回的定位结果包含地址信息
        option.setScanSpan(0)
        option.setNeedDeviceDirect(false)
        client?.locOption = option
        client?.registerLocationListener(_listener)
        client
    }

    private val _listener = object : BDLocationListener {
        override fun onReceiveLocation(location: BDLocation) {
            // Rejected fixes return early and leave the previous _location untouched, so city
            // keeps the last accepted value.
            if (location.locType == BDLocation.TypeCriteriaException) {
                warn("无法获取有效定位")
                return
            }

            if (location.locType == 167) {
                warn("")
                return
            }

            if (location.locType == 63) {
                warn("")
                return
            }

            warn(location.locType)
            _location = location
        }

        override fun onConnectHotSpotMessage(connectWifiMac: String?, hotSpotState: Int) {

        }
    }

    fun getCityFromLocation(location: Location): String? {
        try {
            // Requests at most one address, so the mapped list has zero or one entry.
            val addresses = geoCoder?.getFromLocation(location.latitude, location.longitude, 1)
                ?: return null
            val list = addresses.map {
                val cityName = it.locality
                val index = cityName.indexOf("")
                cityName.substring(0, index)
            }
            if (list.isNotEmpty()) {
                return list.first()
            }
            return null
        } catch (e: Exception) {
            error(e)
        }
        return null
    }


    fun start() {
        _client?.start()
    }

    fun stop() {
        _client?.stop()
    }
}

// Stand-in for the Baidu location SDK (com.baidu.location; not served by any registry): on start()
// it takes the newest last-known location from Android's LocationManager, turns it into a city
// with android.location.Geocoder when one is present (else the city stays empty), and reports a
// BDLocation to the registered listeners on the main thread.
package com.baidu.location

import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

class LocationClient(context: Context) {
    private val context: Context = context.applicationContext ?: context
    private val listeners = CopyOnWriteArrayList<BDLocationListener>()
    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile
    private var started = false

    var locOption: LocationClientOption = LocationClientOption()

    fun registerLocationListener(listener: BDLocationListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun start() {
        started = true
        // The geocoder may block, so the lookup runs off the main thread.
        Thread({
            val result = locate()
            mainHandler.post {
                if (started) for (listener in listeners) listener.onReceiveLocation(result)
            }
        }, "LocationClient").start()
    }

    fun stop() {
        started = false
    }

    private fun locate(): BDLocation {
        val result = BDLocation()
        val location = lastKnownLocation()
        if (location == null) {
            result.locType = BDLocation.TypeCriteriaException
            return result
        }
        result.locType = if (location.provider == LocationManager.GPS_PROVIDER)
            BDLocation.TypeGpsLocation else BDLocation.TypeNetWorkLocation
        if (locOption.addrType == "all") result.city = city(location)
        return result
    }

    private fun lastKnownLocation(): Location? {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        var best: Location? = null
        for (provider in manager.allProviders) {
            val location = try {
                manager.getLastKnownLocation(provider)
            } catch (e: SecurityException) {
                null
            } catch (e: IllegalArgumentException) {
                null
            } ?: continue
            if (best == null || location.time > best.time) best = location
        }
        return best
    }

    @Suppress("DEPRECATION")
    private fun city(location: Location): String {
        if (!Geocoder.isPresent()) return ""
        return try {
            val address = Geocoder(context).getFromLocation(location.latitude, location.longitude, 1)
                    ?.firstOrNull() ?: return ""
            address.locality ?: address.subAdminArea ?: address.adminArea ?: ""
        } catch (e: Exception) {
            ""
        }
    }
}

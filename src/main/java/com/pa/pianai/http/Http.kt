/*
 * Builds the Retrofit client for HttpService once, on the first access of service. Its Gson maps
 * camelCase fields to snake_case JSON names, for example userName to user_name. It reads and
 * writes Gender and Salary through their adapters, and dates as yyyy-MM-dd HH:mm:ss.
 */
package com.pa.pianai.http

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.pa.pianai.R
import com.pa.pianai.gson.GenderTypeAdapter
import com.pa.pianai.gson.SalaryTypeAdapter
import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.model.enum_.Salary
import com.pa.pianai.utils.AppUtils
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/** The app's server client; the address is the `api_base_url` setting. */
object Http {
    /**
     * Lazy, so AppUtils.context must already be set when service is first read, or the !! throws.
     */
    val service: HttpService by lazy {
        val gson = GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeHierarchyAdapter(Gender::class.java, GenderTypeAdapter())
                .registerTypeHierarchyAdapter(Salary::class.java, SalaryTypeAdapter())
                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                .create()
        // Only the connect timeout is set to ten seconds; read and write timeouts keep OkHttp's
        // defaults.
        Retrofit.Builder()
                .baseUrl(AppUtils.context!!.getString(R.string.api_base_url))
                .client(OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).build())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(HttpService::class.java)
    }
}

/*
 * Declares the Retrofit contract for the app's REST backend, with one annotated method per HTTP
 * call. Login and register return a Token, and callers pass it into later calls as the
 * Authorization header. Only init, login, register, sendSms and resetPassword go without that
 * header. Most calls return an RxJava Single with one parsed body. The SMS code requests return
 * Observables, and getUsersSync returns a plain Call that the caller must execute or enqueue.
 * Paged lists take an offset query that defaults to 0.
 */
package com.pa.pianai.http

import com.pa.pianai.model.bean.BlockResp
import com.pa.pianai.model.bean.Comment
import com.pa.pianai.model.bean.GrabRedEnvelopeResp
import com.pa.pianai.model.bean.Hi
import com.pa.pianai.model.bean.InitResp
import com.pa.pianai.model.bean.LftPayResp
import com.pa.pianai.model.bean.Moment
import com.pa.pianai.model.bean.MustPayResp
import com.pa.pianai.model.bean.OrderState
import com.pa.pianai.model.bean.PayResp
import com.pa.pianai.model.bean.Photo
import com.pa.pianai.model.bean.PrePayResp
import com.pa.pianai.model.bean.QuestionRecord
import com.pa.pianai.model.bean.Recommend
import com.pa.pianai.model.bean.RedEnvelopeInfo
import com.pa.pianai.model.bean.Resp
import com.pa.pianai.model.bean.Token
import com.pa.pianai.model.bean.User
import com.pa.pianai.model.bean.Vcode
import com.pa.pianai.model.bean.WechatWapPayResp

import io.reactivex.Observable
import io.reactivex.Single

import okhttp3.MultipartBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query

interface HttpService {

    /**
     * Sends the install's channel, version code and app id as query parameters before any token
     * exists.
     */
    @GET("api/init")
    fun init(@Query("channel") channel: String, @Query("version_code") versionCode: Int, @Query("app_id") appId: String): Single<InitResp>

    /**
     * Form-encoded, so the name and password travel in the request body rather than the URL.
     */
    @FormUrlEncoded
    @POST("api/users/token")
    fun login(@Field("name") name: String, @Field("password") password: String): Single<Token>

    /**
     * The whole User goes through the configured converter as the body, and the server answers
     * with a Token like login.
     */
    @POST("api/users")
    fun register(@Body user: User): Single<Token>

    @GET("api/sms/vcode")
    fun sendSms(@Query("mobile") mobile: String): Observable<Vcode>

    /**
     * This is the first half of mobile binding and only requests a code. The bindMobile overload
     * taking an Int code, chosen by parameter type, completes the binding.
     */
    @GET("api/sms/binding")
    fun bindMobile(@Header("Authorization") token: String, @Query("mobile") mobile: String): Observable<Vcode>

    @GET("api/users/me")
    fun me(@Header("Authorization") token: String, @Header("channel") channel: String = ""): Single<User>

    /**
     * Each map entry becomes a form field, so only the supplied keys are sent, and the server
     * returns the updated User.
     */
    @FormUrlEncoded
    @PUT("api/users/me")
    fun me(@Header("Authorization") token: String, @FieldMap infoMap: Map<String, String>): Single<User>

    /**
     * A List query repeats the key once per element, so [3, 7] sends targets[]=3&targets[]=7. The
     * Call blocks if executed on the calling thread.
     */
    @GET("api/users/list")
    fun getUsersSync(@Header("Authorization") token: String, @Query("targets[]") targets: List<Int>): Call<List<User>>

    /**
     * The caller builds the MultipartBody.Part, including its form name and filename.
     */
    @Multipart
    @POST("api/users/me/avatar")
    fun uploadAvatar(@Header("Authorization") token: String, @Part file: MultipartBody.Part): Single<User>

    @GET("api/moments/recent")
    fun recent(@Header("Authorization") token: String, @Query("offset") offset: Int = 0): Single<List<Moment>>

    @GET("api/moments/moments")
    fun moments(@Header("Authorization") token: String, @Query("offset") offset: Int = 0): Single<List<Moment>>

    /**
     * Each map entry becomes its own text part beside the file, and the response is the refreshed
     * moment list.
     */
    @Multipart
    @POST("api/users/me/moment/new")
    fun uploadMoment(@Header("Authorization") token: String, @PartMap infoMap: Map<String, String>, @Part file: MultipartBody.Part): Single<List<Moment>>

    /**
     * Returns the remaining moment list, so callers can replace their list without a second fetch.
     */
    @DELETE("api/users/me/moment/{id}")
    fun deleteMoment(@Header("Authorization") token: String, @Path("id") id: Int): Single<List<Moment>>

    /**
     * This is the same path as deleteMoment but a POST, and it answers with a User rather than
     * moments.
     */
    @POST("api/users/me/moment/{id}")
    fun buyMoment(@Header("Authorization") token: String, @Path("id") id: Int): Single<User>

    @GET("api/users/nearby")
    fun nearby(@Header("Authorization") token: String, @Query("offset") offset: Int = 0): Single<List<User>>

    @GET("api/users/online")
    fun online(@Header("Authorization") token: String, @Query("offset") offset: Int = 0): Single<List<User>>

    /**
     * The Hi object is converted into the JSON body, and the channel header defaults to an empty
     * string.
     */
    @POST("api/im/hi")
    fun hi(@Header("Authorization") token: String, @Header("channel") channel: String = "", @Body hi: Hi): Single<Hi>

    @Multipart
    @POST("api/users/me/cover")
    fun uploadCover(@Header("Authorization") token: String, @Part file: MultipartBody.Part): Single<User>

    @Multipart
    @POST("api/users/me/auth")
    fun uploadAuthInfo(@Header("Authorization") token: String, @PartMap infoMap: Map<String, String>, @Part photo: MultipartBody.Part): Single<User>

    @POST("api/users/me/moment/like/{id}")
    fun likeMoment(@Header("Authorization") token: String, @Path("id") id: Int): Single<Moment>

    @GET("api/moments/{id}/comments")
    fun getCommentsByMoment(@Header("Authorization") token: String, @Path("id") id: Int): Single<List<Comment>>

    @GET("api/moments/photos")
    fun photos(@Header("Authorization") token: String, @Query("offset") offset: Int = 0): Single<List<Photo>>

    /**
     * Like deletePhoto, this returns the full photo list after the change.
     */
    @Multipart
    @POST("api/users/me/photo")
    fun uploadPhoto(@Header("Authorization") token: String, @Part file: MultipartBody.Part): Single<List<Photo>>

    @GET("api/users/{id}/moments")
    fun getMomentsByUser(@Header("Authorization") token: String, @Path("id") id: Int): Single<List<Moment>>

    @GET("api/users/{id}/photos")
    fun getPhotosByUser(@Header("Authorization") token: String, @Path("id") id: Int): Single<List<Photo>>

    @DELETE("api/users/me/photo/{id}")
    fun deletePhoto(@Header("Authorization") token: String, @Path("id") id: Int): Single<List<Photo>>

    @GET("api/users/{id}/base")
    fun getUserBase(@Header("Authorization") token: String, @Path("id") id: Int): Single<User>

    @GET("api/users/{id}/detail")
    fun getUserDetail(@Header("Authorization") token: String, @Path("id") id: Int): Single<User>

    /**
     * The target is sent as a String form field, while report and block send target_id as an Int.
     */
    @FormUrlEncoded
    @PUT("api/users/me/chat")
    fun chatTo(@Header("Authorization") token: String, @Header("channel") channel: String = "", @Field("target") target: String): Single<User>

    @FormUrlEncoded
    @POST("api/im/message")
    fun message(@Header("Authorization") token: String, @Field("target_id") targetId: String): Single<User>

    @POST("api/users/me/photo/read/{id}")
    fun readPhoto(@Header("Authorization") token: String, @Path("id") id: Int): Single<Photo>

    @POST("api/users/me/photo/like/{id}")
    fun likePhoto(@Header("Authorization") token: String, @Path("id") id: Int): Single<Photo>

    @GET("api/users/me/bind/mobile")
    fun bindMobile(@Header("Authorization") token: String, @Query("code") code: Int): Single<User>

    /**
     * The payment calls follow, each posting a price index plus, for most of them, an extra string
     * that defaults to empty. orderState then reads an order back by its number.
     */
    @GET("api/pay/pre")
    fun prePay(@Header("Authorization") token: String, @Query("channel") channel: String): Single<PrePayResp>

    @FormUrlEncoded
    @POST("api/pay/order")
    fun pay(@Header("Authorization") token: String,
            @Field("type") payType: String,
            @Field("index") index: Int,
            @Field("channel") channel: String,
            @Field("app_id") appId: String,
            @Field("pay_for") payFor: String): Single<PayResp>

    @FormUrlEncoded
    @POST("api/pay/lftpay")
    fun lftPay(@Header("Authorization") token: String, @Field("index") index: Int, @Field("extra") extra: String = ""): Single<LftPayResp>

    /**
     * The extra field has a default but mch_app_id comes after it, so Kotlin callers must name
     * that argument to skip extra.
     */
    @FormUrlEncoded
    @POST("api/pay/macropay/wechat")
    fun macroPayWechat(@Header("Authorization") token: String, @Field("index") index: Int, @Field("extra") extra: String = "", @Field("mch_app_id") appId: String): Single<WechatWapPayResp>

    @FormUrlEncoded
    @POST("api/pay/mustpay")
    fun mustPay(@Header("Authorization") token: String, @Field("index") index: Int, @Field("extra") extra: String = ""): Single<MustPayResp>

    @GET("api/pay/order/{orderNo}")
    fun orderState(@Header("Authorization") token: String, @Path("orderNo") orderNo: String): Single<OrderState>

    /**
     * The name is escaped because private is a Kotlin keyword; the URL comes only from the
     * annotation.
     */
    @GET("api/moments/private")
    fun `private`(@Header("Authorization") token: String, @Query("offset") offset: Int = 0): Single<List<Moment>>

    @GET("api/users/recommend")
    fun recommend(@Header("Authorization") token: String): Single<List<User>>

    /**
     * Same authentication as recommend, but it returns Recommend objects instead of Users.
     */
    @GET("api/users/recommend2")
    fun recommend2(@Header("Authorization") token: String): Single<List<Recommend>>

    @FormUrlEncoded
    @POST("api/users/report")
    fun report(@Header("Authorization") token: String, @Field("target_id") targetId: Int): Single<User>

    /**
     * There is no token, because the account is identified by mobile and code. Retrofit leaves out
     * a null mobile field entirely.
     */
    @FormUrlEncoded
    @PUT("api/users/me/password/reset")
    fun resetPassword(@Field("password") password: String, @Field("code") code: String, @Field("mobile") mobile: String?): Single<User>

    @FormUrlEncoded
    @PUT("api/users/me/password")
    fun updatePassword(@Header("Authorization") token: String, @Field("password") password: String, @Field("code") code: String): Single<User>

    @FormUrlEncoded
    @POST("api/users/block")
    fun block(@Header("Authorization") token: String, @Field("target_id") targetId: Int): Single<BlockResp>

    /**
     * A Boolean query is sent as the text true or false.
     */
    @GET("api/red-envelope/info")
    fun redEnvelopeInfo(@Header("Authorization") token: String, @Query("need_other_records") needOtherRecords: Boolean): Single<RedEnvelopeInfo>

    @GET("api/red-envelope/grab")
    fun grabRedEnvelope(@Header("Authorization") token: String): Single<GrabRedEnvelopeResp>

    /**
     * The record list is converted into the request body, and the server replies with the generic
     * Resp wrapper.
     */
    @POST("api/users/me/question")
    fun question(@Header("Authorization") token: String, @Body records: List<QuestionRecord>): Single<Resp>
}

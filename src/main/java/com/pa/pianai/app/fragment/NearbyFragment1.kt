/*
 * Shows a paged list of nearby users, lets the user greet one user or the whole list, and sells
 * VIP through a dialog that leads to payment. onActivityCreated calls refresh, which replaces
 * userList with the first page; loadMore appends later pages, using the list size as the offset.
 * Both go through loadData, which merges each fetched user into UserRepository and then hands the
 * merged users back. Group greeting is gated: for some users it opens alertChargeVipDialog, whose
 * confirm button calls prePay, which opens PayActivity.
 */
package com.pa.pianai.app.fragment

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import com.github.florent37.viewanimator.ViewAnimator
import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.pa.pianai.R
import com.pa.pianai.app.activity.ChargeActivity
import com.pa.pianai.app.activity.PayActivity
import com.pa.pianai.http.Http
import com.pa.pianai.model.bean.Hi
import com.pa.pianai.model.bean.User
import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.model.repository.UserRepository
import com.pa.pianai.ui.NearbyFragment1UI
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.utils.Constants
import com.pa.pianai.utils.LocationUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.delay
import kotlinx.coroutines.experimental.android.UI
import org.jetbrains.anko.*
import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.support.v4.toast

class NearbyFragment1 : BaseFragment(), AnkoLogger {
  /**
   * Counts load-more requests that succeeded since the last refresh, including ones that returned
   * nothing. refresh resets it to 0, and the check in onLoadMore compares it with MAX_PAGE_COUNT.
   */
  private var _currentPage = 0
  /**
   * Holds the users on screen. refresh replaces its contents and loadMore appends to it.
   */
  val userList = ArrayList<User>()
  private val _ui by lazy { NearbyFragment1UI() }
  /**
   * A new AnkoContext is built on each read, and `activity!!` throws if the fragment is not
   * attached.
   */
  private val _ankoContext get() = AnkoContext.create(activity!!, this)
  private val MAX_PAGE_COUNT = 5


  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    _ui.run {
      onRefresh { refresh() }
      onLoadMore {
        // Allows up to MAX_PAGE_COUNT load-more requests after a refresh. With 5, the sixth
        // trigger makes no request: it turns load-more off and clears the spinner, and the next
        // refresh turns it back on.
        if (_currentPage < MAX_PAGE_COUNT) {
          loadMore()
        } else {
          isLoadMoreEnable = false
          isLoadingMore = false
        }
      }
      onHiToAll { hiToAll(it) }
    }
    val view = _ui.createView(_ankoContext)
    _ui.onHi { hi(it) }
    return view
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    // The first load starts here; onCreateView only wires up the callbacks.
    refresh()
  }

  override fun onStart() {
    super.onStart()
    // Redraws the rows on every start without a network request, so greeting flags changed while
    // stopped are shown.
    _ui.notifyDataSetChanged()
  }

  private fun refresh() {
    WeakReference(_ui).let { ui ->
      loadData(onSuccess = {
        userList.forEach { it.distance = null }
        userList.clear()
        userList.addAll(it)
        _currentPage = 0
        ui.get()?.run {
          // Runs only if the weakly held UI still exists; the list itself is updated either way.
          finishRefreshing()
          // Turns load-more back on in case an empty page or the page cap turned it off.
          isLoadMoreEnable = true
          notifyDataSetChanged()
          // The greet-all view fades in only when it is still gone, so only the first refresh that
          // finds it hidden animates it.
          if (hiAllView.visibility == View.GONE) {
            hiAllView.run {
              visibility = View.VISIBLE
              ViewAnimator.animate(this)
                  .alpha(0F, 1F)
                  .duration(300L)
                  .start()
            }
          }
        }
      })
    }
  }

  private fun loadMore() {
    // The offset is the number of users already held, e.g. 20 loaded users give offset 20. An
    // empty page turns load-more off, and nothing is appended.
    WeakReference(_ui).let { ui ->
      loadData(userList.size, onSuccess = {
        ++_currentPage
        if (it.isEmpty()) ui.get()?.isLoadMoreEnable = false else userList.addAll(it)
        ui.get()?.run {
          // Clears the load-more spinner for both empty and non-empty pages.
          isLoadingMore = false
          notifyDataSetChanged()
        }
      })
    }
  }

  /**
   * Fetches one page of nearby users. By default onError logs a warning and shows a toast.
   * onSuccess and onError both run on the main thread after the io-thread request.
   */
  private fun loadData(offset: Int = 0,
                       onSuccess: (List<User>) -> Unit,
                       onError: (Throwable) -> Unit = {
                         if (Log.isLoggable(loggerTag, Log.WARN)) Log.w(loggerTag, it.toString())
                         Toast.makeText(activity, "加载信息失败,请重试", Toast.LENGTH_SHORT).show()
                       }) {
    // With no token, no request is made and only a toast is shown.
    AppUtils.token?.let {
      Http.service.nearby(it.authorization, offset)
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe({ list, t: Throwable? ->
            t?.let {
              // Ends the refresh and load-more spinners on any failure.
              _ui.finishRefreshing()
              // On failure, both spinners are cleared before onError runs, so a custom onError
              // does not need to clear them.
              _ui.isLoadingMore = false
              return@subscribe onError(t)
            }
            // Each user's residence is set to LocationUtils.city before the merge, so every
            // returned user carries that city.
            list.map { user ->
              user.residence = LocationUtils.city
              // An existing stored user keeps its other fields, and only the listed ones and the
              // distance are overwritten. onSuccess receives the merged users, not the raw response.
              UserRepository.updateOrCreate(user) { oldUser, newUser ->
                oldUser.copy(name = newUser.name, avatar = newUser.avatar, age = newUser.age,
                  gender = newUser.gender, autograph = newUser.autograph, updatedAt = newUser.updatedAt,
                  residence = newUser.residence).apply { distance = newUser.distance }
              }
            }.run(onSuccess)
          }).let(_disposables::add)
    } ?: toast("用户身份验证异常,请重新登录")
  }

  fun fractionToDecimal(numerator: Int, denominator: Int): String {
    if (numerator == 0) return "0"
    val num = Math.abs(numerator)
    val deno = Math.abs(denominator).toLong()
    val sb = StringBuilder()
    if ((numerator < 0 && denominator > 0) || (numerator > 0 && denominator < 0)) sb.append('-')
    sb.append((num / deno).toString())
    var rem = num.toLong() % deno
    val keys: MutableMap<Long, Int> = HashMap()
    if (rem > 0) {
      sb.append('.')
      while (rem != 0L) {
        if (keys.containsKey(rem)) {
          sb.insert(keys[rem]!!, '(').append(')')
          break
        }
        keys[rem] = sb.length
        sb.append((rem * 10 / deno).toString())
        rem = rem * 10 % deno
      }
    }
    return sb.toString()
  }

  private fun hiToAll(data: List<User>) {
    // `?:` binds tighter than `==`, so a null user or vipState counts as 0. A non-VIP user who is
    // not female gets the VIP dialog; with no signed-in user, the gender check also passes, so the
    // dialog opens.
    if (AppUtils.me?.vipState ?: 0 == 0 && AppUtils.me?.gender != Gender.Female) {
      alertChargeVipDialog()
      return
    }
    // Only users with hiEnabled set are greeted. The toast below appears before the empty check,
    // so it shows even when nobody is left to greet.
    val users = data.filter { it.hiEnabled }
    toast("群招呼已发送")
    if (users.isEmpty()) {
      if (Log.isLoggable(loggerTag, Log.ERROR)) Log.e(loggerTag, "无可打招呼对象")
      return
    }
    // Users are marked in the repository and the rows are redrawn before the request. A failed
    // request is only logged and leaves the marks in place.
    users.forEach { UserRepository.setHiEnabled(it.id!!) }
    _ui.notifyDataSetChanged()
    Http.service.hi(AppUtils.token!!.authorization, Constants.CHANNEL, Hi(users.map { it.id.toString() }))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ _, t: Throwable? ->
          if (t != null && Log.isLoggable(loggerTag, Log.ERROR)) Log.e(loggerTag, "群打招呼失败: $t")
        })
  }

  /**
   * Greets one user in the same way as hiToAll, but with no VIP check and no hiEnabled filter.
   */
  private fun hi(user: User) {
    UserRepository.setHiEnabled(user.id!!)
    _ui.notifyDataSetChanged()
    Http.service.hi(AppUtils.token!!.authorization, Constants.CHANNEL, Hi(listOf(user.id!!.toString())))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ _, t: Throwable? ->
          if (t != null && Log.isLoggable(loggerTag, Log.ERROR)) Log.e(loggerTag, "向${user.id}打招呼失败")
        })
  }

  /**
   * Index of the selected plan in the VIP dialog. Because it is a fragment field, the choice
   * carries over when the dialog is opened again.
   */
  private var _chargeIndex = 0

  private fun alertChargeVipDialog() {
    // Declared before it is assigned, so the click handlers built inside the dialog can dismiss
    // it. It is set once alert returns, before any click can happen.
    var dialog: DialogInterface? = null
    dialog = activity!!.alert {
      customView {
        val itemList = ArrayList<LinearLayout>()
        // Each entry is ((label, tag), (price, note)), read below as it.first.first,
        // it.first.second, it.second.first and it.second.second.
        val pairs = listOf("三个月" to "VIP" to ("¥100" to "33元/月"), "一个月" to "VIP" to ("¥68" to "2.2元/天"))
        relativeLayout {
          verticalLayout {
            gravity = Gravity.CENTER_HORIZONTAL
            padding = dip(10)
            textView("开通VIP") {
              textSize = 18f
              textColor = 0xFF407B.opaque
            }.lparams(wrapContent, wrapContent)
            textView("开通VIP可无限制使用群打招呼功能") {
              textSize = 12f
              textColor = 0xFF407B.opaque
              backgroundColor = 0xFDECE4.opaque
              gravity = Gravity.CENTER
              verticalPadding = dip(10)
            }.lparams(matchParent, wrapContent) {
              topMargin = dip(10)
            }
            relativeLayout {
              linearLayout {
                verticalPadding = dip(20)
                pairs.forEachIndexed { i, it ->
                  verticalLayout {
                    verticalPadding = dip(10)
                    horizontalPadding = dip(15)
                    gravity = Gravity.CENTER_HORIZONTAL
                    // The item whose index matches _chargeIndex gets the "on" background when it
                    // is built.
                    backgroundResource = if (i == _chargeIndex) R.drawable.bg_charge_item_on else R.drawable.bg_charge_item_off
                    linearLayout {
                      gravity = Gravity.BOTTOM
                      textView(it.first.first) {
                        textSize = 16f
                        textColor = 0xFF407B.opaque
                      }.lparams(wrapContent, wrapContent) {
                        horizontalMargin = dip(2)
                      }
                      textView(it.first.second) {
                        textSize = 10f
                        textColor = 0xFF407B.opaque
                      }.lparams(wrapContent, wrapContent) {
                        horizontalMargin = dip(2)
                      }
                    }.lparams(wrapContent, wrapContent)
                    linearLayout {
                      gravity = Gravity.BOTTOM
                      textView(it.second.first) {
                        textSize = 16f
                        gravity = Gravity.CENTER
                        textColor = 119.gray.opaque
                      }.lparams(0, wrapContent) {
                        weight = 1F
                        horizontalMargin = dip(2)
                      }
                      textView(it.second.second) {
                        textSize = 10f
                        gravity = Gravity.CENTER
                        textColor = 119.gray.opaque
                      }.lparams(0, wrapContent) {
                        weight = 1F
                        horizontalMargin = dip(2)
                      }
                    }.lparams(matchParent, wrapContent) {
                      topMargin = dip(5)
                    }
                    // Collects the item views so a click can repaint all of them.
                    itemList.add(this)
                    // throttleFirst drops further clicks within one second. A click selects this
                    // item and repaints every item from the new _chargeIndex.
                    RxView.clicks(this).map(VoidToUnit).throttleFirst(1, TimeUnit.SECONDS)
                        .subscribe {
                          _chargeIndex = i
                          itemList.forEachIndexed { index, item ->
                            item.backgroundResource = if (index == _chargeIndex) R.drawable.bg_charge_item_on else R.drawable.bg_charge_item_off
                          }
                        }
                  }.lparams(0, wrapContent) {
                    weight = 1F
                    horizontalMargin = dip(5)
                  }
                }
              }.lparams(matchParent, wrapContent)
              val hotLabel = imageView(R.mipmap.ic_most_hot).lparams(wrapContent, wrapContent)
              // Waits briefly on the main thread so the items have likely been measured, then
              // places the label over the first item only. Example: an item 300px wide and a label
              // 60px wide give leftMargin 120, and the label is centred vertically on the line
              // dip(20) from the top.
              async(UI) {
                delay(10)
                itemList.forEachIndexed { i, item ->
                  if (i == 0) hotLabel.layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
                      .apply {
                        leftMargin = (item.width / 2) - hotLabel.width / 2
                        topMargin = dip(20) - hotLabel.height / 2
                      }
                }
              }
            }.lparams(matchParent, wrapContent)
            textView("充值¥100元VIP赠送30元话费") {
              textSize = 12f
              textColor = 0xFF407B.opaque
            }.lparams(matchParent, wrapContent) {
              horizontalMargin = dip(15)
            }
            textView("确定") {
              textSize = 14f
              textColor = Color.WHITE
              gravity = Gravity.CENTER
              verticalPadding = dip(10)
              backgroundResource = R.drawable.btn_register_bg_solid
              // Dismisses the dialog first, then maps the selected index to the code passed to
              // prePay. Any other index closes the dialog without paying.
              RxView.clicks(this).map(VoidToUnit).throttleFirst(1, TimeUnit.SECONDS).subscribe {
                dialog?.dismiss()
                val i = when (_chargeIndex) {
                  0 -> 1012
                  1 -> 1011
                  else -> return@subscribe
                }
                prePay(i)
              }
            }.lparams(matchParent, wrapContent) {
              topMargin = dip(10)
            }
            linearLayout {
              textView("查看VIP特权") {
                textSize = 12f
                textColor = 0xFF407B.opaque
                gravity = Gravity.CENTER_HORIZONTAL
                // Opens ChargeActivity with index 1.
                RxView.clicks(this).map(VoidToUnit).throttleFirst(1, TimeUnit.SECONDS)
                    .subscribe { startActivity<ChargeActivity>("index" to 1) }
              }.lparams(0, wrapContent) {
                weight = 1F
              }
              // A 1-pixel-wide divider between the two halves of the row.
              view { backgroundColor = 119.gray.opaque }.lparams(1, matchParent)
              textView("客服电话: 400-000-0000") {
                textSize = 12f
                textColor = 119.gray.opaque
                gravity = Gravity.CENTER_HORIZONTAL
              }.lparams(0, wrapContent) {
                weight = 1F
              }
            }.lparams(matchParent, wrapContent) {
              topMargin = dip(10)
            }
          }.lparams(matchParent, wrapContent)

          // The close icon sits in the top-right corner of the outer RelativeLayout, on top of the
          // content.
          imageView(R.mipmap.ic_close) {
            RxView.clicks(this).map(VoidToUnit).throttleFirst(1, TimeUnit.SECONDS)
                .subscribe { dialog?.dismiss() }
          }.lparams(wrapContent, wrapContent) {
            addRule(RelativeLayout.ALIGN_PARENT_TOP)
            addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            topMargin = dip(10)
            rightMargin = dip(10)
          }
        }
      }
    }.show()
  }

  /**
   * Shows a progress dialog that cannot be cancelled, held only weakly, and closes it when the
   * request finishes either way. A failure or payEnabled being false ends with a toast. Otherwise
   * PayActivity opens with the chosen index and the lists from the response.
   */
  private fun prePay(index: Int) {
    val progressDialog = activity!!.indeterminateProgressDialog("获取支付信息..") {
      setCancelable(false)
    }.run { WeakReference(this) }
    Http.service.prePay(AppUtils.token!!.authorization, Constants.CHANNEL)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ resp, t: Throwable? ->
          progressDialog.get()?.cancel()
          if (t != null) {
            if (Log.isLoggable(loggerTag, Log.ERROR)) Log.e(loggerTag, "支付失败: $t")
            toast("支付失败")
            return@subscribe
          }
          if (!resp.payEnabled) {
            toast("服务器异常,暂时无法进行支付")
            if (Log.isLoggable(loggerTag, Log.ERROR)) Log.e(loggerTag, "无法支付, $resp")
            return@subscribe
          }
          startActivity<PayActivity>("pay_index" to index,
            "charged_list" to resp.chargedList,
            "pay_info_list" to resp.payInfo,
            "pay_channel_list" to resp.payChannels)
        }).let(_disposables::add)
  }
}

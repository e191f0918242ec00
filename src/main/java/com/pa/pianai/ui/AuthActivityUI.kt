/*
 * Builds the authentication task screen in code with Anko: a header bar with a back arrow and a
 * centred title, then three task rows (profile completion, auth info submission, three-photo
 * upload), each with an action label picked by a state of 0, 1 or 2. Each row's action TextView is
 * kept in _infoViewList and tagged with its Item. A row tap reads that tag to show a toast, do
 * nothing, or open the next activity, gated by completionRate and authState read from AppUtils.me.
 * apply(level) later rewrites labels and tags in place, so it only works after createView has
 * filled the list. Row order, list index and the apply steps all share one order.
 */
package com.pa.pianai.ui

import android.graphics.Color
import android.os.Build
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.pa.pianai.R
import com.pa.pianai.app.activity.AuthActivity
import com.pa.pianai.app.activity.AuthInfoActivity
import com.pa.pianai.app.activity.GalleryActivity
import com.pa.pianai.app.activity.MineInfoActivity
import com.pa.pianai.app.activity.MomentsActivity
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.utils.DimenUtils

import java.util.concurrent.TimeUnit

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.gray
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.opaque
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

class AuthActivityUI : AnkoComponent<AuthActivity>, AnkoLogger {


    /**
     * Action TextViews in creation order; itemField adds exactly one per row, so index i here
     * matches dataList index i, which both onItemClick and apply rely on.
     */
    private val _infoViewList = mutableListOf<TextView>()

    override fun createView(ui: AnkoContext<AuthActivity>) = with(ui){

        verticalLayout {
            layoutParams = ViewGroup.LayoutParams(matchParent, matchParent)
            backgroundColor = Color.WHITE
            verticalLayout {
                backgroundResource =  R.drawable.bg_primary


                //状态栏
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Empty spacer as tall as DimenUtils.statusBarHeight, added only on API 19 and
                    // above, pushes the title row below the status bar area.
                    frameLayout() {
                        layoutParams = LinearLayout.LayoutParams(matchParent,
                            DimenUtils.statusBarHeight)
                    }
                }

                //标题栏
                relativeLayout {
                    layoutParams = LinearLayout.LayoutParams(matchParent,
                        dip(45))
                    imageView {
                        padding = dip(3)
                        imageResource = R.mipmap.ic_arrow_left
                        // throttleFirst keeps the first click and drops the rest for one second,
                        // so a quick double tap calls finish only once; the same pattern guards
                        // the row clicks.
                        RxView.clicks(this).map(VoidToUnit).throttleFirst(1, TimeUnit.SECONDS).subscribe{
                            ui.owner.finish()
                        }
                    }.lparams {
                        leftMargin =  dip(15)
                        centerVertically()
                    }
                    textView {
                        text = "认证任务"
                        textSize = 18f
                        textColor = Color.WHITE
                    }.lparams {
                        centerInParent()
                    }
                }
            }.lparams(width = matchParent, height = wrapContent)

            val myInfo = AppUtils.me
            // Defaults to 0 with no user. Row states come from it: the info row gives 0 for
            // authState 0, 1 for 1, else 2; the photo row gives 0 up to 2, 1 for 3, else 2. For
            // example, authState 2 shows info done and photos ready to upload. The profile row
            // gives 0 below 85% completion, else 2, and never 1.
            var authState = myInfo?.authState ?: 0

            //data
            val dataList = mutableListOf<Item>()
            //完善个人资料
            dataList.add(Item(R.mipmap.ic_auth_info, "完善个人资料", "个人资料完善85%以上", arrayOf("待完善", "审核中", "已完成"), if ((AppUtils.me?.completionRate?:0) < 85)  0 else 2 ))
            //提交认证信息
            dataList.add(Item(R.mipmap.ic_auth_id, "提交认证信息", "填写认证信息", arrayOf("提交", "审核中", "已完成"), if (authState == 0) 0 else if (authState == 1) 1 else 2))
            //上传本人三张照片
            dataList.add(Item(R.mipmap.ic_auth_photo, "上传本人三张照片", "上传照片进行审核", arrayOf("上传", "审核中", "已完成"), if (authState <= 2) 0 else if(authState == 3) 1 else 2))

            //items
            dataList.forEachIndexed { index, item ->
                if (index > 0) {
                    // One-pixel divider with 10dp side margins, placed only before rows after the
                    // first.
                    view() {
                        backgroundColor =  0xd0.gray.opaque
                    }.lparams {
                    width = matchParent
                        height = 1
                    horizontalMargin = dip(10)
                    }
                }
                // The whole row is clickable and passes its index, which onItemClick uses to look
                // up the tagged action view.
                itemField(item).apply {
                    RxView.clicks(this).map(VoidToUnit).throttleFirst(1, TimeUnit.SECONDS).subscribe{
                        onItemClick(ui, index)
                    }
                }.lparams(width = matchParent, height = wrapContent)
            }
        }
    }

    /**
     * state indexes actionText, so it must be 0 to 2 for the three-entry arrays; an empty
     * actionDescription hides the extra line above the action button.
     */
    data class Item(val ico: Int, val title: String, val content: String, val actionText: Array<String>, val state: Int, val actionDescription: String = "")

    /**
     * Row layout: icon, a text column that stretches, then the action column, whose button is
     * registered in _infoViewList.
     */
    private fun ViewManager.itemField(data: Item) = linearLayout {
        gravity = Gravity.CENTER_VERTICAL
        padding = dip(10)

        //ico
        imageView(){
            imageResource = data.ico
        }.lparams{
            horizontalMargin = dip(10)
        }

        verticalLayout {
            //title
            textView(){
                text = data.title
                textSize = 16f
                textColor = Color.BLACK
            }.lparams {
                topMargin = dip(2)
            }
            textView(){
                text = data.content
                textSize = 14f
                textColor = 0x99.gray.opaque
            }.lparams {
                topMargin = dip(10)
                bottomMargin = dip(2)
            }
        }.lparams {
            // Zero width with weight 1 makes the text column take all space left between the icon
            // and the action column.
            width = 0
            height = wrapContent
            weight = 1f
            leftMargin = dip(10)
        }

        //action
        verticalLayout {
            gravity = Gravity.END
            if (data.actionDescription.isNotEmpty()) {
                textView {
                    text = data.actionDescription
                    textSize = 13f
                    textColor = 0x99.gray.opaque
                }.lparams()
            }
            textView {
                verticalPadding = dip(5)
                horizontalPadding = dip(10)
                // Throws if state is outside actionText; the label is fixed here and later changed
                // only by apply.
                text = data.actionText.get(data.state)
                textColor = Color.BLACK
                textSize = 13f
                // Only state 0 gets the enabled background; review and done share the disabled
                // one.
                backgroundResource =  if (data.state == 0) R.drawable.bg_auth_action else R.drawable.bg_auth_action_disable
                // The tag holds the Item so clicks see state updates made by apply, not the values
                // captured when the row was built.
                tag = data
                _infoViewList.add(this)
            }.lparams {
                topMargin = dip(4)
            }
        }.lparams{
            width = wrapContent
            height = wrapContent
        }

    }

    /**
     * Acts on the tagged state at click time: 1 shows a review toast, 2 is ignored, and 0 goes to
     * the branch matching the row title.
     */
    private fun onItemClick(ui: AnkoContext<AuthActivity>, index: Int) {
        val view = _infoViewList[index]
        // A view without an Item tag is ignored.
        val item = view.tag as? Item ?: return
        val state = item.state

        if (state == 1){
            //审核中
            Toast.makeText(ui.ctx, "审核中", Toast.LENGTH_SHORT).show()
            return
        }

        if (state == 2){
            return
        }

        // User data is read again at click time, so the gating can differ from the values used to
        // build the rows.
        var isCompletion = if ((AppUtils.me?.completionRate?:0) >= 85) true else false
        var authState = AppUtils.me?.authState ?: 0
        // Titles must match the strings in dataList exactly, or the tap falls through with no
        // action or toast.
        when (item.title) {
            "完善个人资料" -> {
                //待完善
                if (item.state == 0){
                    ui.ctx.startActivity<MineInfoActivity>()
                }
            }
            "提交认证信息" -> {
                //从前面的开始做起
                if (item.state == 0 && isCompletion) {
                    // The info form opens only once profile completion is at least 85%; otherwise
                    // the prerequisite toast shows.
                    ui.ctx.startActivity<AuthInfoActivity>()
                } else {
                    Toast.makeText(ui.ctx, "请先完成前置任务", Toast.LENGTH_SHORT).show()
                }
            }
            "上传本人三张照片" -> {
                //填写本人三张照片
                if (item.state == 0 && authState == 2) {
                    // Needs authState exactly 2. With a null user id the apply block is skipped,
                    // so nothing opens and no toast shows.
                    AppUtils.me?.id?.apply { ui.ctx.startActivity<GalleryActivity>("user_id" to this) }
                } else {
                    Toast.makeText(ui.ctx, "请先完成前置任务", Toast.LENGTH_SHORT).show()
                }
            }
            "上传本人四个视频" -> {
                //填写本人四个视频
                if (item.state == 0 && authState == 4) {
                    // Falls back to -1 when there is no user id.
                    val userId = AppUtils.me?.id ?: -1
                    ui.ctx.startActivity<MomentsActivity>("user_id" to userId)
                } else {
                    Toast.makeText(ui.ctx, "请先完成前置任务", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Replays steps 1 through level cumulatively. For example, level 3 marks the profile done,
     * sets the info row to under review, then overwrites it to done. A level below 1 changes
     * nothing, and numbers above 5 match no step.
     */
    fun apply(level: Int) {
        for (i in 1..level) {
            when (i) {
                (1) -> {
                    //部分完成
                    val view = _infoViewList[0]
                    view.text = "已完成"
                    view.backgroundResource = R.drawable.bg_auth_action_disable
                    val item = view.tag as? Item
                    // A copied Item with the new state replaces the tag, so later taps on this row
                    // take the state 2 path and are ignored.
                    if (item != null) view.tag = item.copy(state = 2)
                }
                (2) -> {
                    //提交审核
                    val view = _infoViewList[1]
                    view.text = "审核中"
                    view.backgroundResource = R.drawable.bg_auth_action_disable
                    val item = view.tag as? Item
                    // State 1 in the tag makes the next tap show the under-review toast.
                    if (item != null) view.tag = item.copy(state = 1)
                }
                (3) -> {
                    //审核法通过
                    val view = _infoViewList[1]
                    view.text = "已完成"
                    view.backgroundResource = R.drawable.bg_auth_action_disable
                    val item = view.tag as? Item
                    if (item != null) view.tag = item.copy(state = 2)
                }
                (4) -> {
                    //提交审核
                    val view = _infoViewList[2]
                    view.text = "审核中"
                    view.backgroundResource = R.drawable.bg_auth_action_disable
                    val item = view.tag as? Item
                    if (item != null) view.tag = item.copy(state = 1)
                }
                (5) -> {
                    //审核法通过
                    val view = _infoViewList[2]
                    view.text = "已完成"
                    view.backgroundResource = R.drawable.bg_auth_action_disable
                    val item = view.tag as? Item
                    if (item != null) view.tag = item.copy(state = 2)
                }
            }
        }
    }

}

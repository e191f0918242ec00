/*
 * Builds the password reset and forgotten password screen for ResetPasswordActivity with the Anko
 * layout DSL. The screen has a coloured header with a back arrow and a title chosen by the owner's
 * type, then a column of white input rows and a submit button. Each row comes from itemField,
 * which places an icon, a label, a stretching EditText and optional trailing views. The caller's
 * editDefine lambda configures each EditText and stores it in editMap under its label. The
 * lateinit views are assigned only while createView runs, so they must not be read before the
 * layout is built.
 */
package com.pa.pianai.ui

import android.graphics.Color
import android.os.Build
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.EditText
import android.widget.TextView
import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.pa.pianai.R
import com.pa.pianai.app.activity.ResetPasswordActivity
import com.pa.pianai.utils.DimenUtils
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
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
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalMargin
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent

class ResetPasswordActivityUI : AnkoComponent<ResetPasswordActivity> {

    /**
     * Keys are the Chinese row labels. The mobile number key is added only when the owner's type
     * is "forget", so a lookup for it returns null in any other mode.
     */
    val editMap = hashMapOf<String,EditText>()

    lateinit var confirmBtn : View

    lateinit var mobileView : EditText
    lateinit var sendVcodeBtn : TextView

    override fun createView(ui: AnkoContext<ResetPasswordActivity>): View =with(ui) {

        verticalLayout {
            layoutParams = ViewGroup.LayoutParams(matchParent, matchParent)
            backgroundColor = gray(238).opaque
            gravity = Gravity.CENTER_HORIZONTAL

            verticalLayout {
                backgroundResource = R.drawable.bg_primary
                //通知栏高度
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    frameLayout {

                    }.lparams(width = matchParent, height = DimenUtils.statusBarHeight)
                }

                relativeLayout{
                    imageView{
                        padding = dip(3)
                        imageResource = R.mipmap.ic_arrow_left
                        // throttleFirst passes the first tap and drops any others for one second,
                        // so a quick double tap calls finish only once.
                        RxView.clicks(this)
                                .map(VoidToUnit)
                                .throttleFirst(1,TimeUnit.SECONDS)
                                .subscribe {
                                    ui.owner.finish()
                                }
                    }.lparams(wrapContent,wrapContent) {
                        leftMargin = dip(15)

                        centerVertically()
                    }

                    textView {

                        // Only "reset" and "forget" set a title; any other type leaves the header
                        // text empty.
                        if (ui.owner.type == "reset") {
                            text = "设置密码"
                        } else if (ui.owner.type == "forget") {
                            text = "忘记密码"
                        }
                        textSize = 18f
                        textColor = Color.WHITE
                    }.lparams(wrapContent,wrapContent){
                        centerInParent()
                    }


                }.lparams(width = matchParent, height = dip(45))



            }.lparams(width = matchParent, height = wrapContent)

            if(ui.owner.type == "forget"){
                // The mobile row accepts digits only, capped at 11 characters by the length
                // filter.
                itemField(this,R.mipmap.ic_reset_mobile,"手机号码","请输入手机号码",{
                    editMap.put("手机号码",this)
                    inputType = InputType.TYPE_CLASS_NUMBER
                    filters = arrayOf(InputFilter.LengthFilter(11))
                }){

                }.lparams(width = matchParent, height = dip(55)) {
                    topMargin = dip(20)
                }
            }



            // The verification code row accepts up to 6 digits. Its custom block appends the send
            // button after the EditText, and because the EditText takes the leftover width, the
            // button ends up at the row's right edge.
            itemField(this,R.mipmap.ic_reset_code,"验证码","请输入验证码",{
                inputType = InputType.TYPE_CLASS_NUMBER
                filters = arrayOf(InputFilter.LengthFilter(6))
                editMap.put("验证码",this)
            }){
                /*自定义布局*/

                sendVcodeBtn = textView {
                    text = "发送验证码"
                    textSize = 16f
                    textColor = Color.WHITE
                    backgroundResource = R.drawable.btn_reset_pwd_send
                    verticalPadding = dip(5)
                    horizontalPadding = dip(15)
                }.lparams{
                    horizontalMargin = dip(5)
                }
            }.lparams(width = matchParent, height = dip(55)) {
                // verticalMargin puts 20dp both above and below this row, which also separates it
                // from the password rows.
                verticalMargin = dip(20)
            }

            // Each entry nests as label to (hint to icon). For the second entry, names.first is
            // "确认密码", names.second.first is its hint and names.second.second is
            // R.mipmap.ic_reset_confirm.
            val itemNames = arrayOf("设置密码" to("6-18位数字或字母" to R.mipmap.ic_reset_set),"确认密码" to("请再次输入您的新密码" to R.mipmap.ic_reset_confirm))

            for ((index,names) in itemNames.withIndex()){

                itemField(this,names.second.second,names.first,names.second.first,{

                    // Both password rows mask their text and accept at most 18 characters. The
                    // six-character minimum in the hint is not enforced here.
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    transformationMethod = PasswordTransformationMethod.getInstance()
                    filters = arrayOf(InputFilter.LengthFilter(18))
                    editMap.put(names.first,this)
                }){

                }.lparams(width = matchParent, height = dip(55)) {
                    // Index 0 gets no top margin and sits under the code row's 20dp bottom margin.
                    // Index 1 gets a 0.5dp gap, where the gray root background shows through as a
                    // thin divider.
                    if(index > 0){
                        topMargin = dip(0.5f)
                    }
                }
            }

            // No click handler is attached here; the view is exposed through confirmBtn.
            confirmBtn = textView { text="确认提交"
                textSize = 18f
                textColor = Color.WHITE
                backgroundResource = R.drawable.btn_reset_pwd_send
                verticalPadding = dip(10)
                horizontalPadding = dip(50)
            }.lparams{
                topMargin = dip(40)
            }


        }
    }

    /**
     * Adds one horizontal row to parent and returns it so the caller can apply lparams. custom
     * defaults to an empty block.
     */
    private fun itemField(parent: ViewManager, icoRes: Int, name: String,hintText:String, editDefine:EditText.()-> Unit,custom:_LinearLayout.()-> Unit ={}): View {
        return with(parent) {
            linearLayout {
                gravity = Gravity.CENTER_VERTICAL
                horizontalPadding = dip(10)
                backgroundColor = Color.WHITE
                imageView {
                    imageResource = icoRes 

                }.lparams{
                    horizontalMargin = dip(15)
                }
                textView {
                    text = "$name:"
                    textSize = 16f
                    textColor = Color.BLACK
                }

                editText {

                    textSize = 14f
                    textColor = Color.BLACK
                    hint = hintText
                    // Removing the background drops the default underline so the field blends into
                    // the white row.
                    setBackground(null)
                    setSingleLine(true)
                    ellipsize = TextUtils.TruncateAt.END
                    // editDefine runs last, so its settings override the defaults above. Inside
                    // it, this is the EditText, which is why the callers can store it in editMap.
                    editDefine()
                }.lparams(width = 0, height = wrapContent) {
                    weight = 1f
                }

                // custom runs inside this row, so the views it creates are appended after the
                // EditText.
                custom()

            }
        }
    }

}

/*
 * Builds the settings screen in code with Anko: a header with a back arrow and a title, then a
 * scrolling white list of ten rows and a logout button. Each row comes from a Triple of label, row
 * kind and initial value. itemField turns that Triple into a view and sends its clicks or toggles
 * to handlerEvent, which picks its action from the label string alone. Switch rows write their
 * state to PreferenceUtils, arrow rows start other activities, and the "text" row runs clearCache,
 * which shows a progress dialog while Glide's disk cache is cleared off the main thread. A label
 * must match its handlerEvent branch exactly, or the row does nothing.
 */
package com.pa.pianai.ui

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.Switch

import com.bumptech.glide.Glide
import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.widget.RxCompoundButton
import com.pa.pianai.R
import com.pa.pianai.app.activity.AboutActivity
import com.pa.pianai.app.activity.AgreementActivity
import com.pa.pianai.app.activity.MineInfoActivity
import com.pa.pianai.app.activity.SalesActivity
import com.pa.pianai.app.activity.SuggestionActivity
import com.pa.pianai.utils.DimenUtils
import com.pa.pianai.utils.PreferenceUtils

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.experimental.Deferred
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.delay
import kotlinx.coroutines.experimental.android.UI

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.gray
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.opaque
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.space
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.switch
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalMargin
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.coroutines.experimental.asReference
import org.jetbrains.anko.coroutines.experimental.bg

/**
 * Only builds views and wires listeners; it keeps no fields of its own, so all row state lives in
 * the views and in PreferenceUtils.
 */
class SettingActivityUI : AnkoComponent<Activity> {
    /**
     * The root fills the screen. The header is wrap-content, and the scroll view below it takes
     * the remaining height through its zero height and weight 1.
     */
    override fun createView(ui: AnkoContext<Activity>): View = with(ui) {
        verticalLayout {
            // Anko's Int.gray repeats the value in each RGB channel, and opaque sets alpha to
            // 0xFF, so this is a fully opaque gray.
            backgroundColor = 238.gray.opaque
            layoutParams = ViewGroup.LayoutParams(matchParent, matchParent)

            // The header block. Its background resource covers both the status-bar spacer and the
            // 45dp title bar.
            verticalLayout {
                backgroundResource = R.drawable.bg_primary

                // 状态栏占位view
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // On KITKAT and later, an empty frame exactly DimenUtils.statusBarHeight tall
                    // pushes the title bar below the status bar while the header background shows
                    // behind it. On older versions no spacer is added.
                    frameLayout {
                    }.lparams(width = matchParent, height = DimenUtils.statusBarHeight)
                }
                // 标题
                relativeLayout {
                    // 左侧返回按钮
                    imageView {
                        padding = dip(3)
                        imageResource = R.mipmap.ic_arrow_left
                        // throttleFirst passes the first click and drops any more clicks for one
                        // second, so a fast double tap calls finish on the owner activity only
                        // once. map(VoidToUnit) turns RxBinding's click events into Unit values.
                        RxView.clicks(this).map(VoidToUnit).throttleFirst(1, TimeUnit.SECONDS)
                                .subscribe {
                                    ui.owner.finish()
                                }
                    }.lparams {
                        leftMargin = dip(15)
                        centerVertically()
                    }
                    textView {
                        text = "设置"
                        textSize = 18f
                        textColor = Color.WHITE
                    }.lparams {
                        // centerInParent centres the title in the whole 45dp bar, independent of
                        // the back arrow's width.
                        centerInParent()
                    }
                }.lparams(width = matchParent, height = dip(45))
            }.lparams(width = matchParent, height = wrapContent)

            scrollView {
                verticalLayout {
                    // CENTER_HORIZONTAL centres the wrap-content logout button. The card above it
                    // is match-parent, so it still spans the full width.
                    gravity = Gravity.CENTER_HORIZONTAL
                    verticalLayout {
                        backgroundColor = Color.WHITE

                        // Row order on screen follows this array. The third element is only read
                        // for "switch" rows; for them, PreferenceUtils is read once here when the
                        // view is built.
                        arrayOf(
                                Triple("通知提醒", "switch", PreferenceUtils.notifiable),
                                Triple("吐槽", "arrow", null),
                                Triple("免责声明", "arrow", null),
                                Triple("个人资料", "arrow", null),
                                Triple("关于我们", "arrow", null),
                                Triple("常见问题", "arrow", null),
                                Triple("清理缓存", "text", null),
                                Triple("音效", "switch", PreferenceUtils.sounds),
                                Triple("活动相关", "arrow", null),
                                Triple("使用规范", "arrow", null)
                        ).forEachIndexed { index, (name, type, value) ->
                            if (index > 0) {
                                // 分割线
                                view {
                                    // Added before every row except the first, so ten rows get
                                    // nine 0.5dp dividers. Each divider is inset 10dp on the left
                                    // only.
                                    backgroundColor = 208.gray.opaque
                                }.lparams(width = matchParent, height = dip(0.5f)) {
                                    leftMargin = dip(10)
                                }
                            }
                            // Every row is 55dp tall whatever its kind. itemField returns the row,
                            // so lparams applies to it inside this card.
                            itemField(name, type, value).lparams(width = matchParent, height = dip(55))
                        }
                    }.lparams(width = matchParent, height = wrapContent) {
                        topMargin = dip(10)
                    }
                    textView {
                        text = "退出登录"
                        textSize = 16f
                        textColor = Color.WHITE
                        backgroundResource = R.drawable.btn_register_bg_solid
                        verticalPadding = dip(10)
                        horizontalPadding = dip(60)
                        // Clicks use the same one-second throttle as the back arrow. The logout
                        // handling itself is the subscriber built from ui and this component.
                        RxView.clicks(this).map(VoidToUnit).throttleFirst(1, TimeUnit.SECONDS)
                                .subscribe(SettingActivityUILogout(ui, this@SettingActivityUI))
                    }.lparams {
                        verticalMargin = dip(20)
                    }
                }.lparams(width = matchParent, height = wrapContent)
            }.lparams(width = matchParent, height = 0) {
                // With height 0, this weight gives the scroll view all the height the header does
                // not use, so only the list scrolls.
                weight = 1f
            }
        }
    }

    /**
     * Lays out one row: the label on the left, a weighted Space that pushes any control to the
     * right edge, then a control chosen by type. If type matches none of "switch", "text" or
     * "arrow", the row shows only its label and reacts to nothing.
     */
    private fun ViewManager.itemField(name: String, type: String, value: Any?): View {
        return linearLayout {
            gravity = Gravity.CENTER_VERTICAL
            horizontalPadding = dip(10)
            textView {
                text = name
                textSize = 16f
                textColor = Color.BLACK
            }.lparams(width = wrapContent, height = wrapContent)
            space().lparams(width = 0, height = matchParent) { weight = 1f }
            // Switch rows react to toggling the switch itself. "text" and "arrow" rows instead
            // listen for clicks on the whole row, the receiver linearLayout.
            when (type) {
                "switch" -> switch {
                    // If value is null or not a Boolean, the safe cast fails and the switch starts
                    // checked.
                    isChecked = value as? Boolean ?: true
                    // checkedChanges emits the switch's current state as soon as it is subscribed,
                    // so handlerEvent runs once at build time and writes the starting value back
                    // to its preference, then again on every toggle.
                    RxCompoundButton.checkedChanges(this).subscribe {
                        handlerEvent(name, this)
                    }
                }
                "text" -> {
                    // This TextView gets no text here. It is passed to handlerEvent only so
                    // clearCache can reach a Context through it.
                    val cacheText = textView {
                        textSize = 16f
                        textColor = 0xd1d1d1.opaque
                    }
                    RxView.clicks(this@linearLayout).map(VoidToUnit).throttleFirst(1, TimeUnit.SECONDS)
                            .subscribe {
                                handlerEvent(name, cacheText)
                            }
                }
                "arrow" -> {
                    // The row, not the arrow image, is both the click target and the view passed
                    // on; only its context is used later.
                    RxView.clicks(this@linearLayout).map(VoidToUnit).throttleFirst(1, TimeUnit.SECONDS)
                            .subscribe {
                                handlerEvent(name, this@linearLayout)
                            }
                    imageView {
                        imageResource = R.mipmap.ic_arrow_right
                    }
                }
            }
        }
    }

    /**
     * Returns Unit for every label except the cache row, which returns the Deferred from
     * clearCache. The subscribers that call this ignore the result.
     */
    internal fun handlerEvent(name: String, view: View): Any {
        val context = view.context
        // Each row label in the array above has a branch here, so renaming a label in one place
        // only silently disables that row. The three AgreementActivity branches pass the label as
        // "title" and a fixed text as "content"; SalesActivity gets only "title".
        when (name) {

            "个人资料" -> context.startActivity<MineInfoActivity>()

            "关于我们" -> context.startActivity<AboutActivity>()

            "吐槽" -> context.startActivity<SuggestionActivity>()

            "常见问题" -> context.startActivity<AgreementActivity>(
                    "title" to name,
                    "content" to """        1.	会员加入条款的接受
        一旦征友者向同城陌约会交友软件申请加入会员时，首先要“阅读并同意接受会员加入条款”，确认已经“阅读并同意接受会员加入条款”与同城陌约会交友软件达成协议，并接受所有的会员加入条款。
        2.	会员加入条件
        1.	申请加入同城陌约会交友软件的会员应同时满足下列全部条件：在加入之日以及此后使用同城陌约会交友软件服务期间必须以纯净的交友为目的； 在加入之日以及此后使用同城陌约会交友软件服务期间必须是单身状态，包括未婚、离异或是丧偶； 在加入之日必须年满18 周岁以上。
        2.	为更好的享有同城陌约会交友软件提供的服务，会员应： 向同城陌约会交友软件提供本人真实、正确、最新及完整的资料； 随时更新登记资料，保持其真实性及有效性； 提供真实有效的个人资料； 征友过程中，务必保持征友信息的唯一性。
        3.	若会员提供任何错误、不实或不完整的资料，或同城陌约会交友软件有理由怀疑资料为错误、不实或不完整及违反会员加入条款的，或同城陌约会交友软件有理由怀疑其会员资料、言行等有悖于“严肃纯净的交友目的”主题的，同城陌约会交友软件有权修改会员的昵称、独白等，或暂停或终止提供同城陌约会交友软件提供的全部或部分服务。在上述情形下，同城陌约会交友软件有权视情况决定是否退还会员购买的同城陌约会交友软件服务，无论是否剩余及到期。
        3.	会员信息安全
        1.	在完成会员加入程序之后，会员将收到一个会员号。会员有义务保证同城陌约会交友软件的安全。 会员应对利用该会员号所进行的一切活动负全部责任，包括任何经由同城陌约会交友软件以上载、张贴、发送电子邮件或任何其它方式传送的资讯、资料、文字、软件、音乐、 音讯、照片、图形、视讯、信息或其它资料，无论系公开还是私下传送，均由内容提供者承担责任。
        2.	会员的信息遭到未获授权的使用，或者发生其它任何安全问题时，会员应立即通知同城陌约会交友软件。 由于会员使用不当导致个人信息泄漏，由会员承担其不利后果，同城陌约会交友软件不承担责任。
        4.	服务说明
        1.	同城陌约会交友软件通过国际互联网、移动互联网为会员提供网络服务，并包括线上线下的相关业务。 为使用线上服务，会员应自行配备进入国际互联网所必需的设备， 包括计算机、数据机、手机或其它存取装置，并自行支付登陆国际互联网、移动互相网所需要的费用。
        2.	同城陌约会交友软件在提供网络服务时，可能会对部分网络服务收取一定的费用，在此情况下，会在相关环节做明确的提示。 如会员拒绝支付该费用，则不能使用相关的线上服务。付费业务将在会员加入条款的基础上另行规定服务条款， 以规范付费业务的内容和双方的权利义务，会员应认真阅读，如会员购买付费业务，则视为接受付费业务的服务条款。
        3.	无论是付费业务还是同城陌约会交友软件免费提供的服务等，上述服务均有有效期，有效期结束后服务将自动终止，且有效期不可中断或延期。 除非本会员加入条款另有规定，所有付费业务均不退费。
        4.	对于利用同城陌约会交友软件服务进行非法活动，或其言行（无论线上或者线下的）背离同城陌约会交友软件纯净交友目的的， 同城陌约会交友软件将严肃处理，包括将其列入黑名单、将其被投诉的情形公之于众、删除会员信息等处罚措施。
        5.	同城陌约会交友软件有权向其会员发送广告信，或为组织线下活动等目的，向其会员发送电子邮件、短信或电话通知。
        6.	为提高同城陌约会交友软件会员的交友的成功率和效率的目的，同城陌约会交友软件有权将同城陌约会交友软件会员的交友信息在同城陌约会交友软件的相关线上渠道进行展示或其他类似行为。
        5.	会员权利
        会员对于自己的个人资料享有以下权利：
        1.	随时查询及请求阅览，但因极少数特殊情况（如被加入黑名单等）无法查询及提供阅览的除外；
        2.	随时请求补充或更正，但因极少数特殊情况（如同城陌约会交友软件或有关机关为司法程序保全证据等）无法补充或更正的除外；
        3.	随时请求关闭会员号。
        6.	会员应遵守以下法律法规
        1.	同城陌约会交友软件提醒会员在使用同城陌约会交友软件服务时，遵守《中华人民共和国合同法》、《中华人民共和国著作权法》、《全国人民代表大会常务委员会关于维护互联网安全的决定》、《中华人民共和国保守国家秘密法》、《中华人民共和国电信条例》、《中华人民共和国计算机信息系统安全保护条例》、《中华人民共和国计算机信息网络国际联网管理暂行规定》及其实施办法、《计算机信息系统国际联网保密管理规定》、《互联网信息服务管理办法》、《计算机信息网络 国际联网安全保护管理办法》、《互联网电子公告服务管理规定》等相关中国法律法规的规定。
        2.	在任何情况下，如果同城陌约会交友软件有理由认为会员使用同城陌约会交友软件服务过程中的任何行为，包括但不限于会员的任何言论和其它行为违反或可能违反上述法律和法规的任何规定，同城陌约会交友软件可在任何时候不事先通知终止向该会员提供服务。
        7.	禁止会员从事下列行为
        1.	发布信息或者利用同城陌约会交友软件的服务时在同城陌约会交友软件或者利用同城陌约会交友软件的服务制作、复制、发布、传播以下信息：反对宪法所确定的基本原则的；危害国家安全，泄露国家秘密，颠覆国家政权，破坏国家统一的；损害国家荣誉和利益的；煽动民族仇恨、民族歧视、破坏民族团结的；破坏国家宗教政策，宣扬邪教和封建迷信的；散布谣言，扰乱社会秩序，破坏社会稳定的；散布淫秽、色情、赌博、暴力、凶杀、恐怖或者教唆犯罪的；侮辱或者诽谤他 人，侵害他人合法权利的；含有虚假、有害、胁迫、侵害他人隐私、骚扰、侵害、中伤、粗俗、猥亵、或其它有悖道德、令人反感的内容； 含有中国法律、法规、规章、条例以及任何具有法律效力的规范所限制或禁止的其它内容的。
        2.	使用同城陌约会交友软件服务的过程中，以任何方式危害未成年人的利益的。
        3.	冒充任何人或机构，包含但不限于冒充同城陌约会交友软件工作人员，或以虚伪不实的方式陈述或谎称与任何人或机构有关的。
        4.	将侵犯任何人的肖像权、名誉权、隐私权、专利权、商标权、著作权、商业秘密或其它专属权利的内容上载、张贴、发送电子邮件 或以其它方式传送的。
        5.	将病毒或其它计算机代码、档案和程序，加以上载、张贴、发送电子邮件或以其它方式传送的。
        6.	跟踪或以其它方式骚扰其他会员的。
        7.	未经合法授权而截获、篡改、收集、储存或删除他人个人信息、电子邮件或其它数据资料，或将获知的此类资料用于任何非法或不正当目的。
        8.	以任何方式干扰同城陌约会交友软件服务的。
        8.	隐私权
        1.	本注册条款所涉及的隐私是指： 在会员加入同城陌约会交友软件时，并使用同城陌约会交友软件服务时，或参加任何形式的会员活动时， 13交友平台收集的会员的个人身份识别资料，包括会员的姓名、昵称、电邮地址、出生日期、性别、职业、所在行业、个人收入等。 同城陌约会交友软件自动接收并记录会员的浏览器和服务器日志上的信息，包括但不限于会员的IP地址、在线、无线信息、信件等资料。
        2.	同城陌约会交友软件收集上述信息将用于：提供网络服务、改进线上内容，满足会员对某种服务、活动的需求、通知会员最新服务、活动信息、 根据法律法规要求的用途。
        3.	会员的同城陌约会交友软件会员号具有密码保护功能，以确保会员的隐私和信息安全。在某些情况下，同城陌约会交友软件使用标准的保密系统， 确保资料传送的安全性。
        4.	同城陌约会交友软件可能利用工具，为合作伙伴的网站进行数据搜集工作，有关数据也会作统计用途。网站会将所记录的同城陌约会交友软件会员数据整合起来，以综合数据形式供合作伙伴参考。 综合数据会包括人数统计和使用情况等资料，但不会包含任何可以识别个人身份的数据。当同城陌约会交友软件为合作伙伴进行数据搜集时， 同城陌约会交友软件将和合作伙伴同时在网站或者是网页上告知会员。
        5.	会员的个人识别信息不会被出租、出售或以任何方式透露给给任何第三方，但以下情况除外： 会员明确同意让第三方共享资料； 透露会员的个人资料是提供会员所要求的产品和服务的必要条件； 为保护同城陌约会交友软件会员及社会公众的权利、财产或人身安全； 根据法律法规的规定，向司法机关提供； 受到黑客攻击导致会员信息泄漏的； 被搜索引擎在搜索结果中显示； 同城陌约会交友软件认为有必要的其他情况。
        9.	关于会员在同城陌约会交友软件的网络上传或张贴的内容
        1.	会员在同城陌约会交友软件上传或张贴的内容（包括照片、文字、交友成功会员的成功故事等），视为会员授予同城陌约会交友软件免费、非独家的使用权， 同城陌约会交友软件有权为展示、传播及推广前述张贴内容的目的，对上述内容进行复制、修改、出版等。该使用权持续至会员书面通知同城陌约会交友软件不得继续使用， 至同城陌约会交友软件实际收到该书面通知时止。同城陌约会交友软件合作伙伴使用或在现场活动中使用，同城陌约会交友软件将事先征得会员的同意，但在同城陌约会交友软件内使用不受此限。
        2.	因会员进行上述上传或张贴，而导致任何第三方提出侵权或索赔要求的，会员承担全部责任。
        3.	任何第三方对于会员在同城陌约会交友软件公开使用范围张贴的内容进行复制、修改、编辑、传播等行为的，该行为产生的法律后果和责任均由行为人承担，与同城陌约会交友软件无关。""")

            "使用规范" -> context.startActivity<AgreementActivity>(
                    "title" to name,
                    "content" to """        封号
        
        以下情况可能会导致账号被封禁。
        
        盗图
        
        盗图，包括在【同城陌约会】内发布盗版的图像,将【同城陌约会】内的作品未经作者授权地泄露到其他地方。
        
        说盗图大家都知道，我们来说说什么样的非原创内容可以在【同城陌约会】里发：
        
        不能收费，若收费则意味着发布者获得了版权方的商业授权，而这几乎不可能。只要看到了收费的非原创内容立刻封号。非商业的情况，需要原作者拥有作品的【发表权】，即作品允许被转载。若原作者保留了【署名权】则必须署名原作者是谁。
        
        组织卖淫
        
        对于所谓的【线下】，【同城陌约会】态度十分明确，那就是禁止。任何在【同城陌约会】内发布卖淫信息的作者将受到最低7天，最高永久的封号处理。
        
        多次发布违规内容
        
        在对社区审查规则知情的情况下，恶意发布违规内容，扰乱社区秩序的作者将受到最低7天，最高永久的封号处理。

        和谐的尺度
        
        根据【互联网禁止传播淫秽，色情等不良信息自律规范】（以后简称规范），以下内容会被和谐：
        
        淫亵性地具体描写性行为，性交及其心理感受宣扬色情淫秽形象淫亵性地描述或者传授性技巧具体描写乱伦，强奸及其他性犯罪的手段，过程或者细节，可能诱发犯罪的具体描写少年儿童的性行为淫亵性地具体描写同性恋的性行为或者其他性变态行为，以及具体描写与性变态有关的暴力，虐待，侮辱行为其他令普通人不能容忍的对性行为淫亵性描写我们认为这套标准的许多条例十分主观。中东人与荷兰人对待色情的标准不一样，中国人与中国人之间对待色情的标准也不一样。因此，我们根据【规范】制订了以下【同城陌约会】运营中真正执行的标准，【同城陌约会】的运营同事按照此标准进行尺度审查，也欢迎大家提意见，共同完善一套较为客观的审查标准：
        
        露点以及半透明的遮挡乳晕，露毛以及半透明的遮挡跳蛋，按摩棒，乳夹等性爱玩具与人体接触的画面对性行为的描述，比如两人摆出交媾的姿势（包括但不限于口交，后入等），小视频里的叫床声，任何形式的自慰画面过于低俗的内容，比如放尿与姨妈主要内容为刻意展现隐私部位违背他人意愿，侵犯他人肖像权的内容，比如【能分辨出是谁的】偷拍原创作品中的非原创内容（比如用各大社交平台上的用户照片，作为自己的头像。）被和谐后的内容即使购买，购买后收藏，也是不能看到。""")

            "免责声明" -> context.startActivity<AgreementActivity>(
                    "title" to name,
                    "content" to """        1.	同城陌约会交友软件不保证其提供的服务一定能满足会员的要求和期望，也不保证服务不会中断，对服务的及时性、安全性、准确性都不作保证。
        2.	对于会员通过同城陌约会交友软件提供的服务传送的内容，同城陌约会交友软件会尽合理努力按照国家有关规定严格审查， 但无法完全控制经由线上服务传送的内容，不保证内容的正确性、完整性或品质。因此会员在使用同城陌约会交友软件服务时， 可能会接触到令人不快、不适当或令人厌恶的内容。在任何情况下，同城陌约会交友软件均不为会员经由线上服务以张贴、 发送电子邮件或其它方式传送的任何内容负责。但同城陌约会交友软件有权依法停止传输任何前述内容并采取相应行动， 包括但不限于暂停会员使用同城陌约会交友软件服务的全部或部分记录，并根据国家法律法规、 相关政策在必要时向有关机关报告并配合有关机关的行动。
        3.	对于同城陌约会交友软件提供的各种广告信息、链接、资讯等，同城陌约会交友软件不保证其内容的正确性、合法性或可靠性， 相关责任由广告商承担；并且，对于会员经由同城陌约会交友软件服务与广告商进行联系或商业往来，完全属于会员和广告商之间的行为， 与同城陌约会交友软件无关。对于前述商业往来所产生的任何损害或损失，同城陌约会交友软件不承担任何责任。
        4.	对于会员上传的照片、资料、证件等，同城陌约会交友软件已采用相关措施并已尽合理努力进行审核，但不保证其内容的正确性、合法性或可靠性， 相关责任由上传上述内容的会员负责。
        5.	会员以自己的独立判断从事与交友相关的行为，并独立承担可能产生的不利后果和责任，同城陌约会交友软件不承担任何法律责任。
        6.	是否使用线上服务下载或取得任何资料应由会员自行考虑并自负风险， 因任何资料的下载而导致的会员个人网络系统的任何损坏或数据丢失等后果，同城陌约会交友软件不承担任何责任。
        7.	同城陌约会交友软件对所有会员自发组织的活动、自发成立的组织不负责任。
        8.	对于由同城陌约会交友软件策划、发起、组织或是承办的任何会员活动（包括但不限于收取费用以及完全公益的活动）， 同城陌约会交友软件不对上述活动的效果向会员作出任何保证或承诺，也不担保活动期间会员自身行为的合法性、合理性。 由此产生的任何对于会员个人或者他人的人身或者是名誉以及其他损害，同城陌约会交友软件不承担任何责任。
        9.	对于会员的投诉，同城陌约会交友软件将尽合理努力认真核实，但不保证最终公之于众的投诉的真实性、合法性， 对于投诉内容侵犯会员隐私权、名誉权等合法权利的，所有法律责任由投诉者承担，与同城陌约会交友软件无关。
        10.	对于会员购买同城陌约会交友软件服务，涉及上门送货和收款的，由于同城陌约会交友软件快递服务提供商造成的延误，同城陌约会交友软件不承担责任。
        11.	同城陌约会交友软件虽已采取相应的技术保障措施，但会员仍有可能收到各类的广告信（同城陌约会交友软件发送的广告信除外）或其他不以交友为目的邮件， 同城陌约会交友软件不责任。
        12.	同城陌约会交友软件未授权任何第三方销售任何同城陌约会交友软件的线上服务。 任何第三方（包括但不限于淘宝等购物网站上的商铺等）出售同城陌约会交友软件线上服务的， 均可能属于非法的销售行为，同城陌约会交友软件均不保证提供相应的服务。""")

            "通知提醒" -> PreferenceUtils.notifiable = (view as Switch).isChecked

            "音效" -> PreferenceUtils.sounds = (view as Switch).isChecked

            "清理缓存" -> return clearCache(view)

            "活动相关" -> context.startActivity<SalesActivity>("title" to name)
        }
        // Reached by every branch except the cache row, including a label that matches no branch.
        return Unit
    }

    /**
     * Only the view's context is used. The returned Deferred completes once the disk cache is
     * cleared and the dialog is dismissed.
     */
    private fun clearCache(view: View): Deferred<Unit> {
        val context = view.context
        // asReference wraps the dialog in Anko's weak reference, so the suspended coroutine does
        // not keep the dialog and its activity alive while the cache is cleared.
        val progressRef = context.indeterminateProgressDialog("清除缓存") {
        }.asReference()
        // The coroutine starts on the main thread, so showing and dismissing the dialog both
        // happen on the thread that owns the views.
        return async(UI) {
            // Keeps the dialog on screen for at least one second, even when clearing takes almost
            // no time.
            delay(1000)
            // Glide's clearDiskCache must not run on the main thread, so bg runs it on a
            // background pool. await suspends this coroutine, not the main thread, until it
            // finishes.
            bg { Glide.get(context).clearDiskCache() }.await()
            // Calling the reference gets the dialog back only if it still exists.
            progressRef().dismiss()
        }
    }
}

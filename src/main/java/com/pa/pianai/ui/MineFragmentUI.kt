/*
 * Builds the profile ("mine") screen for MineFragment with Anko. The screen has a cover-and-avatar
 * header, a grid of menu cells that open activities, and a floating bar of three counters.
 * createView must run before apply, because apply writes into the lateinit views and the _barViews
 * list that layout fills. Tapping the cover or avatar runs a runtime permission request, then a
 * camera/album selector, then PictureSelector, which returns to the owner fragment with an upload
 * request code. Grid cells dispatch by their label text to handleClick, and counter cells pass
 * their label to onBarItemClick.
 */
package com.pa.pianai.ui

import android.Manifest
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewManager
import android.view.ViewOutlineProvider
import android.widget.TextView
import android.widget.Toast

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.pa.pianai.R
import com.pa.pianai.anko.imageURI
import com.pa.pianai.anko.setPlaceholderImageResource
import com.pa.pianai.app.activity.AccountActivity
import com.pa.pianai.app.activity.AuthActivity
import com.pa.pianai.app.activity.ChargeActivity
import com.pa.pianai.app.activity.MyRedEnvelopeActivity
import com.pa.pianai.app.activity.SettingActivity
import com.pa.pianai.app.activity.VisitorActivity
import com.pa.pianai.app.fragment.MineFragment
import com.pa.pianai.model.bean.User
import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.utils.DimenUtils
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.PermissionListener

import java.util.concurrent.TimeUnit

import org.jetbrains.anko.*
import org.jetbrains.anko.custom.ankoView

/**
 * Holds references to views captured while createView builds the layout, so that apply can later
 * refresh them from a User without searching the view tree.
 */
class MineFragmentUI : AnkoComponent<MineFragment>,AnkoLogger {
    /**
     * All lateinit view fields are assigned only inside createView; reading any of them earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var _idView: TextView
    private lateinit var _nameView: TextView
    private lateinit var _vipView: View
    private lateinit var _vipIco: View
    /**
     * Passed straight to lparams, so this is one raw pixel rather than 1dp, whatever the screen
     * density.
     */
    private val DIVIDER_WIDTH = 1
    private lateinit var _avatarView: SimpleDraweeView
    private lateinit var _coverView: SimpleDraweeView

    /**
     * Receives the label of the tapped counter cell ("照片", "动态" or "余额"); the default does
     * nothing, so taps are dropped until the owner assigns a handler.
     */
    var onBarItemClick: (String) -> Unit = {}


    /**
     * Filled in bar-label order, so index 0 is the photo count, 1 the moment count and 2 the
     * balance; apply depends on that order and on all three entries existing.
     */
    private val _barViews = arrayListOf<TextView>()

    override fun createView(ui: AnkoContext<MineFragment>): View = with(ui){
        relativeLayout {
            backgroundColor = Color.WHITE
            verticalLayout {
                relativeLayout {
                    // The cover fills the whole 280dp header; siblings added later in the same
                    // relativeLayout are drawn on top of it.
                    _coverView = ankoView({ SimpleDraweeView(it) }, theme = 0) {
                        hierarchy = hierarchy.apply {
                            actualImageScaleType=ScalingUtils.ScaleType.CENTER_CROP
                            setPlaceholderImageResource(R.mipmap.img_mine)
                        }
                        // throttleFirst passes only the first click in each one-second window, so
                        // a quick double tap starts a single permission request.
                        RxView.clicks(this).map(VoidToUnit)
                                .throttleFirst(1, TimeUnit.SECONDS)
                                .subscribe {
                                    // The request code is how the permission callback later tells
                                    // a cover change from an avatar change.
                                    checkImagePickerPermissions(owner.PERMISSION_COVER_REQUEST)
                                }
                    }.lparams(matchParent, matchParent)

                    verticalLayout {
                        gravity = Gravity.CENTER_HORIZONTAL
                        // On KitKat and later, a spacer the height of DimenUtils.statusBarHeight
                        // sits above the title row; on older versions the title starts at the top.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            space().lparams(matchParent, DimenUtils.statusBarHeight)
                        }
                        relativeLayout {
                            textView {
                                text = "我的"
                                textSize=16f
                                textColor= Color.WHITE
                            }.lparams {
                                centerInParent()
                            }
                            textView{
                                // GONE, so this label takes no space and the title stays centered
                                // in the row.
                                visibility= View.GONE
                                text = "添加录音"
                                textSize=14f
                                textColor= Color.WHITE
                            }.lparams {
                                centerVertically()
                                alignParentRight()
                                rightMargin=dip(10)
                            }
                        }.lparams(wrapContent, wrapContent) {
                            width = matchParent
                            height = wrapContent
                            topMargin = dip(20)
                        }
                        relativeLayout {
                            // The avatar is a circle with a 1dp white border inside an 80dp box;
                            // _vipIco is then overlaid at the box's bottom-right corner.
                            _avatarView = ankoView({ SimpleDraweeView(it) }, theme = 0) {
                                hierarchy = hierarchy.apply {
                                    actualImageScaleType=ScalingUtils.ScaleType.CENTER_CROP
                                    roundingParams= RoundingParams.asCircle().apply {
                                        setBorderWidth(dip(1).toFloat())
                                        setBorderColor(Color.WHITE)
                                    }
                                    setPlaceholderImageResource(R.mipmap.ic_avatar_default)
                                }
                                RxView.clicks(this).map(VoidToUnit)
                                        .throttleFirst(1, TimeUnit.SECONDS)
                                        .subscribe {
                                            checkImagePickerPermissions(owner.PERMISSION_AVATAR_REQUEST)
                                        }
                            }.lparams(matchParent, matchParent)
                            _vipIco = imageView {
                                // Starts GONE, but apply only ever switches it between VISIBLE and
                                // INVISIBLE.
                                visibility=View.GONE
                                imageResource=R.mipmap.ic_mine_v
                            }.lparams(width = dip(25), height = dip(25)){
                                alignParentRight()
                                alignParentBottom()
                            }
                        }.lparams {
                            width = dip(80)
                            height = dip(80)
                            topMargin = dip(30)
                        }
                        // The left badge is always INVISIBLE but still takes space. It mirrors
                        // _vipView on the right, so the name stays centered whether or not the VIP
                        // badge shows.
                        linearLayout {
                            gravity=Gravity.CENTER_VERTICAL
                            textView {
                                text = "会员"
                                visibility=View.INVISIBLE
                                textSize=12f
                                textColor= Color.WHITE
                                horizontalPadding = dip(4)
                                backgroundResource=R.drawable.bg_mine_vip
                            }.lparams {
                                rightMargin=dip(7)
                            }
                            _nameView = textView {
                                text = "昵称"
                                textSize=18f
                                textColor = Color.WHITE
                            }.lparams()
                            _vipView = textView {
                                visibility=View.INVISIBLE
                                text = "会员"
                                textSize=12f
                                textColor= Color.WHITE
                                horizontalPadding = dip(4)
                                backgroundResource=R.drawable.bg_mine_vip
                            }.lparams {
                                leftMargin=dip(7)
                            }
                        }
                        .lparams{
                            topMargin=dip(10)
                        }
                        _idView = textView {
                            text = "ID:"
                            textSize = 14f
                            textColor = Color.WHITE
                        }.lparams {
                            topMargin = dip(5)
                        }
                    }.lparams(matchParent, matchParent)
                }.lparams(matchParent, dip(280))

                // Menu grid below the header.
                verticalLayout {
                    horizontalPadding = dip(10)
                    var items = arrayOf(
                            Pair("认证任务", R.mipmap.ic_mine_auth),
                            Pair("充值VIP", R.mipmap.ic_mine_vip),
                            Pair("账号安全", R.mipmap.ic_mine_binding),
                            Pair("红包", R.mipmap.ic_mine_red_envelope),
                            Pair("最近来访", R.mipmap.ic_mine_customer),
                            Pair("设置", R.mipmap.ic_mine_setting)
                    )
                    // Female users get the list without the VIP charge cell. Gender is read once
                    // here, so a later change to AppUtils.me does not rebuild the grid.
                    if (AppUtils.me?.gender == Gender.Female) {
                        items = arrayOf(
                                Pair("认证任务", R.mipmap.ic_mine_auth),
                                Pair("账号安全", R.mipmap.ic_mine_binding),
                                Pair("红包", R.mipmap.ic_mine_red_envelope),
                                Pair("最近来访", R.mipmap.ic_mine_customer),
                                Pair("设置", R.mipmap.ic_mine_setting)
                        )
                    }

                    // three items per row, the last row padded with empty cells
                    var rows=items.size / 3 + if ((items.size % 3) > 0) 1 else 0
                    // Ceiling division: 6 items give 6/3 + 0 = 2 rows; 5 items give 5/3 + 1 = 2
                    // rows, where the sixth slot becomes an empty cell.
                    for (i in 0 until rows) {
                        // A horizontal divider goes between rows, never above the first row.
                        if (i > 0) {
                            view {
                                backgroundColor = 0xd0.gray.opaque
                            }.lparams(matchParent, DIVIDER_WIDTH)
                        }
                        linearLayout {
                            gravity = Gravity.CENTER_VERTICAL

                            // Row i covers item indices i*3 through i*3+2; for row 1 that is 3, 4
                            // and 5.
                            for(j in i*3+0 until (i*3+0)+3){
                                // Only the second and third cells get a vertical divider before
                                // them, so a row has dividers between cells and none at its edges.
                                if((j%3>0)){
                                    view {
                                        backgroundColor = 0xd0.gray.opaque
                                    }.lparams(DIVIDER_WIDTH,matchParent)
                                }
                                // getOrNull gives null past the end of the array. That slot gets a
                                // blank view, so the last row still splits into three equal
                                // widths.
                                val item=items.getOrNull(j)
                                val cell=if(item==null){
                                    view()
                                }else{
                                    mineItem(item.first, item.second)
                                }
                                // Width 0 with weight 1 makes the three cells in a row share the
                                // row width equally, whatever their content.
                                cell.lparams(wrapContent,wrapContent){
                                    weight=1f
                                    width=0
                                }
                            }

                        }.lparams(matchParent, 0) {
                            // Every row has weight 1 inside the grid, so the rows split the grid's
                            // height evenly.
                            weight=1f
                        }
                    }

                }.lparams(wrapContent, wrapContent) {
                    // Height 0 with weight 1 lets the grid take all height left below the 280dp
                    // header and its own 20dp top margin.
                    height = 0
                    width = matchParent
                    weight = 1f
                    topMargin=dip(20)
                }
            }.lparams(wrapContent, wrapContent) {
                width = matchParent
                height = matchParent
            }
            // The counter bar is a sibling of the whole column and is added after it, so it is
            // drawn on top. It spans 250dp to 310dp from the top, across the header's bottom edge
            // at 280dp.
            linearLayout {
                backgroundResource=R.drawable.bg_mine_mid
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // On Lollipop and later, a 5dp elevation with a bounds outline casts the
                    // shadow; earlier versions show only the background drawable.
                    elevation =dip(5).toFloat()
                    outlineProvider = ViewOutlineProvider.BOUNDS //设置投影范围

                }
                var items= arrayOf("照片","动态","余额")
                // Each iteration captures its own label s, which the click handler passes to
                // onBarItemClick.
                for(s in items){
                    relativeLayout {
                        RxView.clicks(this).map(VoidToUnit)
                                .throttleFirst(1, TimeUnit.SECONDS)
                                .subscribe{
                                    onBarItemClick(s)
                                }
                        verticalLayout {
                            gravity=Gravity.CENTER_HORIZONTAL
                            textView {
                                text="0"
                                textSize=18f
                                textColor= Color.BLACK
                                paint.isFakeBoldText = true
                                // Only the number views are collected, in loop order, giving the
                                // index mapping that apply uses.
                                _barViews += this
                            }.lparams(wrapContent, wrapContent)
                            textView {
                                text=s
                                textSize=14f
                                textColor= Color.BLACK
                            }.lparams()
                        }.lparams(wrapContent, wrapContent){
                            width= wrapContent
                            height=wrapContent
                            centerInParent()
                        }
                    }.lparams{
                        width=0
                        height=matchParent
                        weight=1f
                    }
                }
            }.lparams(){
                width=matchParent
                height= dip(60)
                topMargin= dip(250)
                horizontalMargin= dip(20)
                centerHorizontally()
            }
        }
    }

    /**
     * An extension on ViewManager so it can be called inside the row DSL. It returns the cell, and
     * the caller applies the equal-weight lparams.
     */
    private fun ViewManager.mineItem(name: String,icoRes:Int): View {
        return verticalLayout {
            gravity = Gravity.CENTER_HORIZONTAL
            verticalPadding = dip(20)
            RxView.clicks(this).map(VoidToUnit)
                    .throttleFirst(1, TimeUnit.SECONDS)
                    .subscribe{
                        // Dispatch goes by the displayed name, so a label in the items arrays must
                        // match a branch in handleClick exactly, or the tap does nothing.
                        handleClick(context,name)
                    }
            imageView() {
                imageResource = icoRes
            }.lparams(dip(30), dip(30))
            textView {
                text = name
                textSize=16f
                textColor = Color.GRAY
            }.lparams(wrapContent, wrapContent) {
                width = wrapContent
                height = wrapContent
                topMargin = dip(10)
            }
        }
    }

    /**
     * Maps a grid label to the activity it opens. Any unmatched name falls through to the empty
     * else branch. ChargeActivity is the only one started with an extra: "index" set to 1.
     */
    internal fun handleClick(context: Context,name: String){
        when(name) {
            "认证任务"->{
                context.startActivity<AuthActivity>()
            }
            "充值VIP"->{
                context.startActivity<ChargeActivity>("index" to 1)
            }
            "账号安全"->{
                context.startActivity<AccountActivity>()
            }
            "红包"->{
                context.startActivity<MyRedEnvelopeActivity>()
            }
            "最近来访"->{
                context.startActivity<VisitorActivity>()
            }
            "设置"->{
                context.startActivity<SettingActivity>()
            }
            else -> {
            }
        }
    }

    /**
     * Asks for camera and both storage permissions under the given code. A rationale dialog
     * appears when the library requests one. On success the permission code is translated into the
     * matching upload code for showImagePicker.
     */
    internal fun AnkoContext<MineFragment>.checkImagePickerPermissions(permissionCode:Int){
        AndPermission.with(owner)
                .permission(Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .requestCode(permissionCode)
                .rationale { _, rationale ->
                    AndPermission.rationaleDialog(ctx, rationale).show()
                }.callback(object :PermissionListener{
                    override fun onFailed(requestCode: Int, deniedPermissions: MutableList<String>) {
                        // The message is chosen from the captured permissionCode, not the
                        // callback's requestCode: the cover code gets the cover wording, and any
                        // other code gets the avatar wording.
                        Toast.makeText(ctx, if (permissionCode == owner.PERMISSION_COVER_REQUEST) "相关权限被禁止,无法设置封面" else "相关权限被禁止,无法设置头像", Toast.LENGTH_SHORT).show()
                    }

                    override fun onSucceed(requestCode: Int, grantedPermissions: MutableList<String>) {
                        if(requestCode==owner.PERMISSION_AVATAR_REQUEST){
                            // The picker opens only if all three permissions are in the granted
                            // list. A partial grant reaches neither branch and shows no message.
                            if(grantedPermissions.containsAll((arrayListOf(Manifest.permission.CAMERA,
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE)))){
                                showImagePicker(owner.UPLOAD_AVATAR_REQUEST)
                            }
                        }else if(requestCode==owner.PERMISSION_COVER_REQUEST
                                &&grantedPermissions.containsAll((arrayListOf(Manifest.permission.CAMERA,
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE)))){
                            showImagePicker(owner.UPLOAD_COVER_REQUEST)
                        }

                    }
                }).start()
    }

    /**
     * Shows a two-option selector: index 0 opens the camera, index 1 opens the gallery. Both paths
     * produce a single image, cropped 1:1 and compressed. Avatars are cropped to 512x512 and
     * covers to 1024x1024, and the result goes back to the owner with requestCode.
     */
    internal fun AnkoContext<MineFragment>.showImagePicker(requestCode: Int){
        val items= arrayListOf("拍照","从相册选取")
        ctx.selector(items = items, onClick = { _, i ->
            when (i) {
                0 -> {
                    // A requestCode that matches neither upload code opens nothing, in either
                    // branch.
                    if (requestCode == owner.UPLOAD_AVATAR_REQUEST) {
                        PictureSelector.create(owner)
                                .openCamera(PictureMimeType.ofImage())
                                .enableCrop(true)
                                .compress(true)
                                .cropWH(512, 512)
                                .selectionMode(PictureConfig.SINGLE)
                                .withAspectRatio(1, 1)
                                .forResult(requestCode)
                    }else if(requestCode == owner.UPLOAD_COVER_REQUEST){
                        PictureSelector.create(owner)
                                .openCamera(PictureMimeType.ofImage())
                                .compress(true)
                                .enableCrop(true)
                                .cropWH(1024,1024)
                                .withAspectRatio(1,1)
                                .selectionMode(PictureConfig.SINGLE)
                                .forResult(requestCode)
                    }
                }
                1 -> {
                    if (requestCode == owner.UPLOAD_AVATAR_REQUEST) {
                        PictureSelector.create(owner)
                                .openGallery(PictureMimeType.ofImage())
                                .enableCrop(true)
                                .compress(true)
                                .cropWH(512, 512)
                                .selectionMode(PictureConfig.SINGLE)
                                .withAspectRatio(1, 1)
                                .forResult(requestCode)
                    }else if(requestCode == owner.UPLOAD_COVER_REQUEST){
                        PictureSelector.create(owner)
                                .openGallery(PictureMimeType.ofImage())
                                .compress(true)
                                .enableCrop(true)
                                .cropWH(1024,1024)
                                .withAspectRatio(1,1)
                                .selectionMode(PictureConfig.SINGLE)
                                .forResult(requestCode)
                    }
                }
            }
        })
    }

    /**
     * Copies a User into the views built by createView, so it must be called after layout. Calling
     * it again overwrites every field, including clearing images when URLs are empty.
     */
    fun apply(user: User) {
        _idView.text = "ID:${user.id}"
        _nameView.text = user.name
        if (!user.avatar.isNullOrEmpty()) {
            // The avatar uses its own controller with ResizeOptions of 100x100 so the decoded
            // bitmap stays small. Passing the old controller lets Fresco reuse it instead of
            // building a fresh one each call.
            _avatarView.controller = Fresco.newDraweeControllerBuilder().apply {
                setOldController(_avatarView.controller)
                setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(user.avatar))
                        .setResizeOptions(ResizeOptions(100, 100))
                        .build())
            }.build()
        } else {
            // With no avatar URL the image is cleared, and the hierarchy's default-avatar
            // placeholder shows again.
            _avatarView.imageURI = null
        }

        if(!user.cover.isNullOrEmpty()){
            // The cover is loaded at full size through imageURI, without the resize options the
            // avatar uses.
            _coverView.imageURI = Uri.parse(user.cover)
        }else{
            _coverView.imageURI = null
        }
        // Any vipState above 0 shows both the badge and the icon; 0 or a negative value hides
        // them.
        _vipView.visibility= if(user.vipState>0 ) View.VISIBLE else View.INVISIBLE
        _vipIco.visibility= if(user.vipState>0) View.VISIBLE else View.INVISIBLE
        // Only the first two counters come from this list; the third one, at index 2, is set below
        // depending on gender and VIP level.
        val values= listOf(user.photoCount,user.momentCount)


        for((index, value) in values.withIndex()){
            _barViews[index].text="$value"
        }
        // parent.parent of the balance number is its relativeLayout cell (number, then
        // verticalLayout, then relativeLayout). Making that cell GONE lets the two remaining cells
        // share the bar width by weight.
        if(AppUtils.me?.gender==Gender.Female){
            (_barViews[2].parent.parent as? View)?.visibility=View.GONE
        } else {
            (_barViews[2].parent.parent as? View)?.visibility=View.VISIBLE
            // vipState 2 or higher shows the "unlimited" text; vipState 0 or 1 shows the lollipop
            // count instead.
            if(user.vipState>1) {
                _barViews[2].text="无限"
            }else{
                _barViews[2].text="${user.lollipop}"
            }
        }
    }
}

// Stand-in for Anko (not served by any registry): view DSL functions (0.10.x API). Each creates the view
// (theme != 0 wraps the context in a ContextThemeWrapper), runs init, then adds it to the parent
// (ViewManager.addView; on an Activity it becomes the content view).
package org.jetbrains.anko

import android.app.Activity
import android.view.View
import android.view.ViewManager
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.Space
import android.widget.Switch
import android.widget.TabWidget
import android.widget.TextView
import android.widget.VideoView
import org.jetbrains.anko.custom.ankoView

inline fun ViewManager.view(): View = view() {}
inline fun ViewManager.view(init: View.() -> Unit): View = ankoView({ View(it) }, 0, init)

inline fun ViewManager.space(): Space = space() {}
inline fun ViewManager.space(init: Space.() -> Unit): Space = ankoView({ Space(it) }, 0, init)

inline fun ViewManager.textView(): TextView = textView() {}
inline fun ViewManager.textView(init: TextView.() -> Unit): TextView = ankoView({ TextView(it) }, 0, init)

inline fun ViewManager.editText(): EditText = editText() {}
inline fun ViewManager.editText(init: EditText.() -> Unit): EditText = ankoView({ EditText(it) }, 0, init)

inline fun ViewManager.button(): Button = button() {}
inline fun ViewManager.button(init: Button.() -> Unit): Button = ankoView({ Button(it) }, 0, init)

inline fun ViewManager.imageView(): ImageView = imageView() {}
inline fun ViewManager.imageView(init: ImageView.() -> Unit): ImageView = ankoView({ ImageView(it) }, 0, init)

inline fun ViewManager.progressBar(): ProgressBar = progressBar() {}
inline fun ViewManager.progressBar(init: ProgressBar.() -> Unit): ProgressBar = ankoView({ ProgressBar(it) }, 0, init)

inline fun ViewManager.switch(): Switch = switch() {}
inline fun ViewManager.switch(init: Switch.() -> Unit): Switch = ankoView({ Switch(it) }, 0, init)

inline fun ViewManager.radioButton(): RadioButton = radioButton() {}
inline fun ViewManager.radioButton(init: RadioButton.() -> Unit): RadioButton = ankoView({ RadioButton(it) }, 0, init)

inline fun ViewManager.listView(): ListView = listView() {}
inline fun ViewManager.listView(init: ListView.() -> Unit): ListView = ankoView({ ListView(it) }, 0, init)

inline fun ViewManager.webView(): WebView = webView() {}
inline fun ViewManager.webView(init: WebView.() -> Unit): WebView = ankoView({ WebView(it) }, 0, init)

inline fun ViewManager.videoView(): VideoView = videoView() {}
inline fun ViewManager.videoView(init: VideoView.() -> Unit): VideoView = ankoView({ VideoView(it) }, 0, init)

inline fun ViewManager.tabWidget(): TabWidget = tabWidget() {}
inline fun ViewManager.tabWidget(init: TabWidget.() -> Unit): TabWidget = ankoView({ TabWidget(it) }, 0, init)

/**
 * Anko also has textView(text: Int) and button(text: Int), which take a string resource id. Here
 * text must be a CharSequence, so an Int argument does not compile.
 */
inline fun ViewManager.textView(text: CharSequence?): TextView = ankoView({ TextView(it) }, 0) { setText(text) }
inline fun ViewManager.textView(text: CharSequence?, init: TextView.() -> Unit): TextView = ankoView({ TextView(it) }, 0) {
    setText(text)
    init()
}

inline fun ViewManager.button(text: CharSequence?): Button = ankoView({ Button(it) }, 0) { setText(text) }
inline fun ViewManager.button(text: CharSequence?, init: Button.() -> Unit): Button = ankoView({ Button(it) }, 0) {
    setText(text)
    init()
}

inline fun ViewManager.imageView(imageResource: Int): ImageView = ankoView({ ImageView(it) }, 0) { setImageResource(imageResource) }
inline fun ViewManager.imageView(imageResource: Int, init: ImageView.() -> Unit): ImageView = ankoView({ ImageView(it) }, 0) {
    setImageResource(imageResource)
    init()
}

inline fun ViewManager.verticalLayout(theme: Int = 0): _LinearLayout = verticalLayout(theme) {}
inline fun ViewManager.verticalLayout(theme: Int = 0, init: _LinearLayout.() -> Unit): _LinearLayout = ankoView({ _LinearLayout(it).apply { orientation = LinearLayout.VERTICAL } }, theme, init)
inline fun Activity.verticalLayout(theme: Int = 0): _LinearLayout = verticalLayout(theme) {}
inline fun Activity.verticalLayout(theme: Int = 0, init: _LinearLayout.() -> Unit): _LinearLayout = ankoView({ _LinearLayout(it).apply { orientation = LinearLayout.VERTICAL } }, theme, init)

inline fun ViewManager.linearLayout(theme: Int = 0): _LinearLayout = linearLayout(theme) {}
inline fun ViewManager.linearLayout(theme: Int = 0, init: _LinearLayout.() -> Unit): _LinearLayout = ankoView({ _LinearLayout(it) }, theme, init)

inline fun ViewManager.relativeLayout(theme: Int = 0): _RelativeLayout = relativeLayout(theme) {}
inline fun ViewManager.relativeLayout(theme: Int = 0, init: _RelativeLayout.() -> Unit): _RelativeLayout = ankoView({ _RelativeLayout(it) }, theme, init)

inline fun ViewManager.frameLayout(theme: Int = 0): _FrameLayout = frameLayout(theme) {}
inline fun ViewManager.frameLayout(theme: Int = 0, init: _FrameLayout.() -> Unit): _FrameLayout = ankoView({ _FrameLayout(it) }, theme, init)

inline fun ViewManager.scrollView(theme: Int = 0): _ScrollView = scrollView(theme) {}
inline fun ViewManager.scrollView(theme: Int = 0, init: _ScrollView.() -> Unit): _ScrollView = ankoView({ _ScrollView(it) }, theme, init)

inline fun ViewManager.radioGroup(theme: Int = 0): _RadioGroup = radioGroup(theme) {}
inline fun ViewManager.radioGroup(theme: Int = 0, init: _RadioGroup.() -> Unit): _RadioGroup = ankoView({ _RadioGroup(it) }, theme, init)

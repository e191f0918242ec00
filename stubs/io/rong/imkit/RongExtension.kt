// Stand-in for the IM kit (RongCloud-style IMKit 2.x API; not served by any registry): the conversation's input
// bar: an EditText with a send button, and a "+" button (extension styles only) that ConversationFragment
// turns into "send an image".
package io.rong.imkit

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

class RongExtension @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val input: EditText
    private val plugin: Button
    private var style = InputBar.Style.STYLE_SWITCH_CONTAINER_EXTENSION

    /** Called with the trimmed, non-empty text when send is tapped. */
    var onSendText: ((String) -> Unit)? = null
    var onPluginClick: (() -> Unit)? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(0xFFFAFAFA.toInt())
        View.inflate(context, R.layout.rc_ext_extension_bar, this)
        input = findViewById(R.id.rc_edit_text)!!
        plugin = findViewById(R.id.rc_plugin_toggle)!!
        findViewById<Button>(R.id.rc_send_toggle)!!.setOnClickListener {
            val text = input.text.toString().trim()
            if (text.isNotEmpty()) {
                input.setText("")
                onSendText?.invoke(text)
            }
        }
        plugin.setOnClickListener { onPluginClick?.invoke() }
        setInputBarStyle(style)
    }

    fun setInputBarStyle(style: InputBar.Style) {
        this.style = style
        plugin.visibility = if (style.hasExtension) View.VISIBLE else View.GONE
    }

    fun getInputBarStyle(): InputBar.Style = style
}

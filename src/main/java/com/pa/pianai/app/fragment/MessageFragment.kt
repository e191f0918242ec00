/*
 * Builds the message screen only once and places a conversation list fragment inside it,
 * configured by a URI.
 */
package com.pa.pianai.app.fragment

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.pa.pianai.R
import com.pa.pianai.im.ConversationListFragment
import com.pa.pianai.ui.MessageFragmentUI

import io.rong.imlib.model.Conversation

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.AnkoLogger

class MessageFragment : BaseFragment(), AnkoLogger {
	private val _ui by lazy {
		MessageFragmentUI()
	}

	private val _ankoContext by lazy {
		AnkoContext.create(activity!!, this@MessageFragment)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		try {
			// Reading the view before one is set throws IllegalStateException. The first call
			// therefore falls through and builds it, while later calls reuse that view and skip
			// adding a second list.
			return _ankoContext.view
		} catch (e: IllegalStateException) {
			val view = _ui.createView(_ankoContext)

			val fragmentManager = fragmentManager
			if (fragmentManager != null) {
				val transaction = fragmentManager.beginTransaction()
				if (transaction != null) {
					val fragment = ConversationListFragment()
					// Each of the three conversation types is added to the list's URI as a query
					// parameter with the value "false".
					val uri = Uri.parse("rong://com.momyuan.meyai").buildUpon()
							.appendPath("conversationlist")
							.appendQueryParameter(Conversation.ConversationType.PRIVATE.getName(), "false")
							.appendQueryParameter(Conversation.ConversationType.GROUP.getName(), "false")
							.appendQueryParameter(Conversation.ConversationType.SYSTEM.getName(), "false")
							.build()
					fragment.setUri(uri)
					// The container with id conversation_list comes from the layout just built;
					// commit schedules the add rather than running it at once.
					transaction.add(R.id.conversation_list, fragment)
					transaction.commit()
				}
			}
			return view
		}
	}
}

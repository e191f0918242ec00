package com.pa.pianai.im

/**
 * The app's conversation list: the IM kit's own list, embedded by MessageFragment (which sets its uri).
 */
class ConversationListFragment : io.rong.imkit.fragment.ConversationListFragment()

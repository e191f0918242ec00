package com.pa.pianai.app.fragment

import android.support.v4.app.Fragment
import io.reactivex.disposables.CompositeDisposable

abstract class BaseFragment : Fragment() {
    /** Requests added here are dropped when the fragment is destroyed: their callbacks need the activity. */
    protected val _disposables = CompositeDisposable()

    override fun onDestroy() {
        _disposables.clear()
        super.onDestroy()
    }
}

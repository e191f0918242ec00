package com.pa.pianai.app.fragment

import android.support.v4.app.Fragment

abstract class BaseFragment : Fragment()

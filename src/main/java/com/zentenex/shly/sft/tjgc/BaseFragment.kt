package com.zentenex.shly.sft.tjgc

import androidx.fragment.app.Fragment

open class BaseFragment : Fragment()

package com.galtavik.opentokdemo.presentation.screen.pickavatar

import androidx.fragment.app.Fragment
import com.galtavik.opentokdemo.R

/**
 * The avatar picker's destination; it shows its title and back returns to the join screen.
 */
class PickMyAvatarFragment : Fragment(R.layout.fragment_pick_my_avatar)

package blue.stan.taken

import android.view.View

/** Pads the view by the system bars' insets, so that content stays clear of them. */
@Suppress("DEPRECATION")
fun View.padForSystemBars() = setOnApplyWindowInsetsListener { v, insets ->
    v.setPadding(insets.systemWindowInsetLeft, insets.systemWindowInsetTop, insets.systemWindowInsetRight, insets.systemWindowInsetBottom)
    insets
}

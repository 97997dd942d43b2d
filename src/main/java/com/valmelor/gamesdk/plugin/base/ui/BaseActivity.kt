/*
 * A FragmentActivity base that the plug-in screens extend; it adds no members of its own.
 */
package com.valmelor.gamesdk.plugin.base.ui

import android.support.v4.app.FragmentActivity

open class BaseActivity : FragmentActivity()

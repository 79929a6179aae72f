/*
 * Stand-ins for the React Native host, which cannot run here: a runtime that answers the bundle it
 * runs and the activity it is shown in, and a root view that answers its runtime without a
 * ReactInstanceManager and measures as a plain view, with no React layout. They let the library's recovery code run under Robolectric.
 */
package com.dordaren.stubs

import android.app.Activity
import android.content.Context
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.ReactContext

class StandInReactContext(
    context: Context,
    private val sourceURL: String?,
    var activity: Activity? = null,
) : BridgeReactContext(context) {
    override fun getSourceURL(): String? = sourceURL

    override fun getCurrentActivity(): Activity? = activity
}

class StandInReactRootView(
    context: Context,
    rootTag: Int,
    private val runtime: ReactContext?,
) : ReactRootView(context) {
    init {
        rootViewTag = rootTag
    }

    override fun getCurrentReactContext(): ReactContext? = runtime

    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int,
    ) = setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec))
}

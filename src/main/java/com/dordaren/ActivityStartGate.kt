/*
 * Decides whether the process or an activity has reached the started state, finds ReactRootView
 * instances in a window's view tree, and watches layout and focus changes. Lifecycle checks that
 * throw count as not started. Activities that are not a LifecycleOwner are judged by whether their
 * decor view is attached and visible. The caller must invoke the closure returned by
 * watchGlobalLayout to detach both listeners.
 */
package com.dordaren

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.facebook.react.ReactRootView

// 활동 시작 상태 확인
internal fun hasStartedActivity(): Boolean =
  runCatching {
    ProcessLifecycleOwner
      .get()
      .lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
  }.getOrDefault(false)

// 활동 시작 계산/판단
internal fun isActivityStarted(
  activity: Activity,
  windowShown: (Activity) -> Boolean = Activity::isWindowShown,
): Boolean {
  // A finishing or destroyed activity counts as not started, whatever its lifecycle state reports.
  return if (activity.isFinishing || activity.isDestroyed) {
    false
  } else {
    when (activity) {
      is LifecycleOwner ->
        runCatching {
          activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        }.getOrDefault(false)

      else -> windowShown(activity)
    }
  }
}

// 창의 장식 뷰가 붙어 있고 보이는 상태인지 확인
private fun Activity.isWindowShown(): Boolean {
  // peekDecorView does not create the decor view, so a window without one yet counts as not shown.
  val decorView = window?.peekDecorView() ?: return false
  return decorView.isAttachedToWindow && decorView.windowVisibility == View.VISIBLE
}

// 창에 ReactRootView가 있는지 확인
internal fun Activity.hasReactRootView(): Boolean {
  val decorView = window?.peekDecorView() ?: return false
  return decorView.containsReactRootView()
}

// 뷰 트리에서 ReactRootView를 재귀적으로 찾음
private fun View.containsReactRootView(): Boolean =
  when (this) {
    is ReactRootView -> true
    is ViewGroup ->
      (0 until childCount).any { index ->
        getChildAt(index).containsReactRootView()
      }

    else -> false
  }

// 뷰 트리의 ReactRootView들
internal fun View.rootViewsIn(): List<ReactRootView> =
  when (this) {
    is ReactRootView -> listOf(this)
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).rootViewsIn() }
    else -> emptyList()
  }

// 레이아웃/포커스 변화를 관찰하고, 리스너를 해제하는 함수를 반환
internal fun Activity.watchGlobalLayout(onLayout: () -> Unit): () -> Unit {
  // Unlike the checks above, this reads decorView, which creates the view if needed; with no
  // window, the returned remover does nothing.
  val decorView = window?.decorView ?: return {}
  val layoutListener =
    ViewTreeObserver.OnGlobalLayoutListener {
      onLayout()
    }
  val focusListener =
    ViewTreeObserver.OnWindowFocusChangeListener {
      onLayout()
    }

  decorView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
  decorView.viewTreeObserver.addOnWindowFocusChangeListener(focusListener)

  return {
    // Each removal is wrapped on its own, so if the first throws, the second is still attempted.
    runCatching { decorView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener) }
    runCatching { decorView.viewTreeObserver.removeOnWindowFocusChangeListener(focusListener) }
  }
}

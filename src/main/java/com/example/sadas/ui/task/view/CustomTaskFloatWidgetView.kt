/*
 * Floating, draggable widget that tracks progress toward the next reward node in either the
 * story-listening or short-video scene, picked by the scene attribute. Setup reads a stored
 * per-scene switch that decides visibility and wires the close button to turn that switch off. It
 * then asks TaskCommonApiHelper for the current node, hiding the widget when the node is complete
 * or the request fails. When the progress view reports a finished load it plays the gold animation
 * and fetches the next node, and completeCurListenBookTaskNode does the same when called from
 * outside. Touches drag the widget and snap it to the nearer side on release, and a quick tap
 * opens the welfare page or the login page.
 */
package com.example.sadas.ui.task.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AnimationUtils
import androidx.constraintlayout.widget.ConstraintLayout
import com.example.sadas.R
import com.example.sadas.ext.screenHeight
import com.example.sadas.ext.screenWidth
import com.example.sadas.ext.singleClick
import com.example.sadas.store.isLogin
import com.example.sadas.ui.login.QuickLoginActivity
import com.example.sadas.ui.task.TaskCommonApiHelper
import com.example.sadas.ui.task.TaskWelfareActivity
import com.example.sadas.utils.LogHelper
import com.example.sadas.utils.getSpValue
import com.example.sadas.utils.putSpValue
import kotlinx.android.synthetic.main.view_float_task_get_points.view.*

/**
 * 任务小组件
 */
class CustomTaskFloatWidgetView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr)  {

    private val TAG = "CustomTaskFloatWidgetView"

    //4.听故事 5.听短视频
    private var mSceneType = LISTEN_STORY

    // Raw screen coordinates of the last touch, overwritten on every move so each move applies
    // only the step since the previous event; mDownTime is set only on press.
    private var mDownX = 0
    private var mDownY = 0
    private var mDownTime = 0L

    private var mScreenWidth = 0

    // Copy of the stored switch, checked by getCurNodeInfo so that a server result never shows a
    // widget the user has closed.
    private var mSpVisible = false

    init {
        inflate(context, R.layout.view_float_task_get_points, this)

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomTaskFloatWidgetView)
        // If the scene attribute is absent the scene stays LISTEN_STORY.
        mSceneType = typedArray.getInteger(R.styleable.CustomTaskFloatWidgetView_scene, mSceneType)
        typedArray.recycle()

        mScreenWidth = context.screenWidth
        mSpVisible = getSpValue(if (mSceneType == LISTEN_STORY) "listen_story_switch_key" else "short_video_switch_key", true)
        visibility = if (mSpVisible) View.VISIBLE else View.GONE

        // Closing persists false for this scene's key, so new widgets of the same scene start
        // hidden.
        ivClose.singleClick {
            putSpValue(if (mSceneType == LISTEN_STORY) "listen_story_switch_key" else "short_video_switch_key", false)
            mSpVisible = false
            visibility = View.GONE
        }
        apvProgress.setSceneType(mSceneType)
        apvProgress.setMOnLoadFinishListener {
            // A value of -1 skips the reward display, while any other value is shown as "+value".
            // The node is fetched again in both cases.
            if (it != -1) {
                ivRedpack.visibility = View.GONE
                tvGetGolds.text = "+$it"
                gpGet.visibility = View.VISIBLE
                tvGetGolds.startAnimation(AnimationUtils.loadAnimation(context, R.anim.scale_in_anim))
                lavComplete.playAnimation()
                // Old listeners are removed before adding one, so repeated completions don't stack
                // end callbacks.
                lavComplete.removeAllAnimatorListeners()
                lavComplete.addAnimatorListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        gpGet.visibility = View.INVISIBLE
                        ivRedpack.visibility = View.VISIBLE
                    }
                })
            }
            getCurNodeInfo()
        }

        if (mSceneType == LISTEN_STORY && visibility == VISIBLE) {
            // Runs once after the first layout, when the parent height is known, and then removes
            // itself so later layouts keep a dragged position. With a 2000px parent the top margin
            // becomes 920.
            apvProgress?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener{
                override fun onGlobalLayout() {
                    apvProgress?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                    val parentHeight = (parent as? ViewGroup)?.height ?: context.screenHeight
                    val topMargin = (parentHeight * 0.46).toInt()
                    val layoutParam = layoutParams as MarginLayoutParams
                    layoutParam.topMargin = topMargin
                    layoutParams = layoutParam
                }
            })
        }
        // Initial fetch. It does nothing while logged out, so the widget then keeps the visibility
        // the switch gave it.
        getCurNodeInfo()
    }

    private var fromPageId: String = "0"
    private var fromContentId: String = "0"

    fun setFromId(contentId: String, fromPageId: String) {
        this.fromContentId = contentId
        this.fromPageId = fromPageId
    }

    // The login hint is rechecked whenever the window regains focus, because the login state may
    // have changed on another screen.
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        LogHelper.d(TAG, "onWindowFocusChanged $hasWindowFocus")
        super.onWindowFocusChanged(hasWindowFocus)
        if (hasWindowFocus && visibility == VISIBLE) {
            tvWidgetText.visibility = if (isLogin()) View.GONE else View.VISIBLE
        }
    }

    fun getCurNodeInfo() {
        if (!isLogin()) return
        TaskCommonApiHelper.getNextNodeInfoByType(mSceneType, {
            // Visible only if the node is still open and the user hasn't closed the widget.
            visibility = if (it.complete || !mSpVisible) View.GONE else View.VISIBLE
            if (!it.complete) {
                apvProgress.setNextNode(it.totalDuration, it.playDuration)
            }
        }, {
            visibility = View.GONE
        })
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        LogHelper.d(TAG, "onTouchEvent")
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                mDownX = event.rawX.toInt()
                mDownY = event.rawY.toInt()
                mDownTime = System.currentTimeMillis()
            }

            MotionEvent.ACTION_MOVE -> {
                val moveX = event.rawX.toInt()
                val moveY = event.rawY.toInt()
                val deltaX = moveX - mDownX
                val deltaY = moveY - mDownY
                mDownX = moveX
                mDownY = moveY
                // layout moves the view at once, and updateLayoutParams stores the same position
                // as margins so the next layout pass doesn't put it back.
                layout(left + deltaX, top + deltaY, right + deltaX, bottom + deltaY)
                updateLayoutParams()
            }

            MotionEvent.ACTION_UP -> {
                val delta = System.currentTimeMillis() - mDownTime
                // A press shorter than 200 ms counts as a tap even if the finger moved. The
                // snapping below still runs afterwards.
                if (delta < 200) {
                    onClick()
                }

                val touchX = event.rawX.toInt()
                var newLeft: Int
                var newTop: Int
                // With a 1080px screen, a release at x=700 is past 540, so the widget's left edge
                // goes to 1080 minus its width; at x=300 it goes to 0.
                newLeft = if (touchX > mScreenWidth / 2) {
                    mScreenWidth - width//如果触摸位置在屏幕右侧，则将图标放置在屏幕右侧
                } else { 0 }//如果触摸位置在屏幕左侧，则将图标放置在屏幕左侧
                val parentHeight = (parent as? ViewGroup)?.height ?: context.screenHeight
                LogHelper.d(TAG, "screenHeight $parentHeight")
                // Clamped inside the parent vertically. With a 2000px parent and a 200px widget,
                // top 1900 becomes 1800, and a negative top becomes 0.
                newTop = if (top >= 0) {
                    if (top > parentHeight - height) parentHeight - height else top //超出父布局底部时贴底
                } else { 0 }
                //将图标移动到计算出的新位置
                layout(newLeft, newTop, newLeft + right - left, newTop + bottom - top)
                updateLayoutParams()
            }
        }

        return true
    }

    private fun updateLayoutParams() {
        val parentHeight = (parent as? ViewGroup)?.height ?: context.screenHeight
        val layoutParam = layoutParams as MarginLayoutParams
        // Position is kept as a right and top margin. A widget whose right edge is 1080 on a
        // 1080px screen gets rightMargin 0.
        layoutParam.rightMargin = mScreenWidth - right
        layoutParam.topMargin = top
        layoutParams = layoutParam
    }

    fun pauseOrRestartProgress(isPause: Boolean) {
        apvProgress.pauseOrRestartCount(isPause)
    }

    fun completeCurListenBookTaskNode(golds: Int) {
        ivRedpack.visibility = View.GONE
        tvGetGolds.text = "+$golds"
        gpGet.visibility = View.VISIBLE
        tvGetGolds.startAnimation(AnimationUtils.loadAnimation(context, R.anim.scale_in_anim))
        lavComplete.playAnimation()
        lavComplete.removeAllAnimatorListeners()
        lavComplete.addAnimatorListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                gpGet.visibility = View.INVISIBLE
                ivRedpack.visibility = View.VISIBLE
            }
        })
        getCurNodeInfo()
    }

    private fun onClick() {
        if (isLogin()) {
            // The content id is passed only in the slot matching the scene, and the other slot
            // gets null.
            val fromAudioId = if (mSceneType == LISTEN_STORY) fromContentId else null
            val fromVideoId = if (mSceneType == SHORT_VIDEO) fromContentId else null
            TaskWelfareActivity.startActivity(context, true, fromPageId, null, fromAudioId, fromVideoId)
        } else {
            QuickLoginActivity.startActivity(context)
        }
    }

    companion object {
        const val LISTEN_STORY = 4
        const val SHORT_VIDEO = 5
    }
}

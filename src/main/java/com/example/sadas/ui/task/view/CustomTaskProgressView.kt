/*
 * A task progress card with a title, a progress bar, a row of task nodes from a list adapter, a
 * total points label and one action button. The init block applies the title, button text and node
 * count from XML attributes, sets up the bar and adapter, and routes button clicks to a callback
 * set through setDoGoSomewhereEvent. setTaskInfo then replaces the node count with the list size
 * and derives the bar progress from the completed nodes. It also refills the adapter and switches
 * the button between its attribute text and a completed state.
 */
package com.example.sadas.ui.task.view

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.api.domain.TaskNodeInfo
import com.example.sadas.ext.getStringCompat
import com.example.sadas.ext.singleClick
import com.example.sadas.view.ReverseGridLayoutManager
import kotlinx.android.synthetic.main.item_task_points.view.*
import kotlinx.android.synthetic.main.view_points_task_progress_custom.view.*

class CustomTaskProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * 任务规定的组数
     */
    private var mTaskNum = 5

    /**
     * The button's text from the goText attribute, shown while nodes are left.
     */
    private var mGoText: CharSequence? = null

    // Invoked by the button's click handler set in init; while it is null a click does nothing,
    // and setting it again replaces the previous callback.
    private var doGoSomewhereEvent: (() -> Unit)? = null

    fun setDoGoSomewhereEvent(event: () -> Unit) {
        doGoSomewhereEvent = event
    }

    /**
     * 任务介绍adapter
     */
    private val mTaskInfoAdapter by lazy {
        // Built on first use, which is the init block's assignment to rvTask, after the layout has
        // been inflated.
        object :
            BaseQuickAdapter<TaskNodeInfo, BaseViewHolder>(R.layout.item_task_points) {
            override fun convert(holder: BaseViewHolder, item: TaskNodeInfo) {
                holder.itemView.apply {
                    // A completed node disables its point view and shows the already_received
                    // string in place of its node name.
                    tvPoint.isEnabled = !item.complete
                    tvPointsNum.text = item.points
                    tvTaskName.setText(if (item.complete) context.getStringCompat(R.string.already_received) else item.node)
                }
            }

        }
    }

    init {
        inflate(context, R.layout.view_points_task_progress_custom, this)
        // Attributes are read by index into R.styleable.CustomTaskProgressView. A missing text
        // attribute leaves its text empty.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomTaskProgressView)
        tvTitle.text = typedArray.getText(R.styleable.CustomTaskProgressView_taskTitle)
        mGoText = typedArray.getText(R.styleable.CustomTaskProgressView_goText)
        tvGoSomewhere.text = mGoText
        mTaskNum = typedArray.getInteger(R.styleable.CustomTaskProgressView_taskNum, mTaskNum)
        typedArray.recycle()
        // The bar has two steps per node, so progress can stop halfway between two node positions;
        // 5 nodes give a maximum of 10.
        pbTask.max = mTaskNum * 2
        rvTask.adapter = mTaskInfoAdapter
        tvGoSomewhere.singleClick {
            doGoSomewhereEvent?.invoke()
        }
    }

    fun setTaskInfo(taskList: List<TaskNodeInfo>?, totalNum: Int) {
        // A null or empty list hides the whole card and leaves the bar, list and button as they
        // were.
        if (null == taskList || taskList.isEmpty()) {
            visibility = View.GONE
            return
        }
        visibility = View.VISIBLE
        // The list size overrides the taskNum attribute from here on.
        mTaskNum = taskList.size
        pbTask.max = mTaskNum * 2
        val receiveList =
            taskList.filter { taskNodeInfo -> taskNodeInfo.complete }

        val receiveListSize = receiveList.size
        // While nodes are left, progress stops one step short of the last completed node's full
        // step: 5 nodes with 2 complete give max 10 and progress 3. With all 5 complete, progress
        // is 10.
        pbTask.progress =
            if (receiveListSize < mTaskNum) receiveListSize * 2 - 1 else receiveListSize * 2
        // The layout manager is replaced on every call and is given the node count as its second
        // argument.
        rvTask.layoutManager = ReverseGridLayoutManager(context, mTaskNum)
        tvTotalPoints.text = totalNum.toString()
        mTaskInfoAdapter.setList(taskList)
        // Once every node is complete, the button is disabled and its text is replaced. While
        // nodes are left it shows its own text again.
        tvGoSomewhere.isEnabled = receiveListSize < mTaskNum
        if (!tvGoSomewhere.isEnabled) {
            tvGoSomewhere.text = context.getStringCompat(R.string.already_complete)
        } else {
            tvGoSomewhere.text = mGoText
        }
    }
}

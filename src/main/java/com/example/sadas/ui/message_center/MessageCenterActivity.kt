/*
 * Shows a tabbed message centre. A ViewPager holds one MessageCenterTypeFragment per
 * MessageCenterTypeFragment.MessageType entry, and a SmartTabLayout shows their titles. The
 * pager's adapter must be built before the tab strip is attached.
 */
package com.example.sadas.ui.message_center

import android.content.Context
import android.content.Intent
import androidx.viewpager.widget.ViewPager
import com.example.sadas.R
import com.example.sadas.base.BaseFragmentPagerAdapter
import com.example.sadas.base.BaseViewModel
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.ext.initTitleBar
import com.ogaclejapan.smarttablayout.SmartTabLayout

/** The message centre: one tab per message type (system, interactive, subscribe, recommend). */
class MessageCenterActivity : BaseVmActivity<BaseViewModel>() {
    override fun layoutRes() = R.layout.activity_message_center

    override fun viewModelClass() = BaseViewModel::class.java

    override fun initView() {
        initTitleBar(R.string.message_center_text)
        val titles = listOf(R.string.message_system_text, R.string.message_interactive_text, R.string.message_subscribe_text, R.string.message_recommend_text)
        val pager = findViewById<ViewPager>(R.id.vpMessage)
        // The limit equals the page count (4), so every tab's fragment stays alive while the user
        // switches tabs.
        pager.offscreenPageLimit = titles.size
        // Titles are matched to MessageType.values() by position, so adding or reordering an enum
        // entry needs a matching title in the list above.
        pager.adapter = BaseFragmentPagerAdapter(
            supportFragmentManager,
            MessageCenterTypeFragment.MessageType.values().map { MessageCenterTypeFragment.newInstance(it.type) },
            titles.map(::getString)
        )
        // The tab strip builds its tabs from the pager's adapter, so this call must come after the
        // adapter is set.
        findViewById<SmartTabLayout>(R.id.stlMessageTab).setViewPager(pager)
    }

    companion object {
        fun startActivity(context: Context?) {
            context?.startActivity(Intent(context, MessageCenterActivity::class.java))
        }
    }
}

/*
 * Lists the user's paid orders. initData asks UserViewModel for the records, and the observer
 * replaces the adapter's list. The recycler view also acts as the container for the loading,
 * empty, not-logged-in and error states that fetchPayRecords sets.
 */
package com.example.sadas.ui.pay_record

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.api.domain.PayRecordInfo
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.ext.initTitleBar
import com.example.sadas.ui.user.UserViewModel

/** The user's paid orders, newest first. */
class PayRecordActivity : BaseVmActivity<UserViewModel>() {
    /**
     * Each row shows the name, the creation time and the amount, with the amount formatted through
     * the vip_price string.
     */
    private val adapter = object : BaseQuickAdapter<PayRecordInfo, BaseViewHolder>(R.layout.item_pay_record) {
        override fun convert(holder: BaseViewHolder, item: PayRecordInfo) {
            holder.setText(R.id.tvName, item.name).setText(R.id.tvTime, item.createTime).setText(R.id.tvMoney, getString(R.string.vip_price, item.money))
        }
    }

    override fun layoutRes() = R.layout.activity_pay_record

    override fun viewModelClass() = UserViewModel::class.java

    override fun initView() {
        initTitleBar(R.string.pay_record_text)
        findViewById<RecyclerView>(R.id.rvPayRecord).adapter = adapter
    }

    override fun initObserver() {
        // Each emission replaces the whole list.
        mViewModel.payRecords.observe(this) { adapter.setList(it) }
    }

    override fun initData() = mViewModel.fetchPayRecords()

    override fun providePageStateContainer(): View = findViewById(R.id.rvPayRecord)

    /**
     * Retry simply fetches the records again.
     */
    override fun pageStateErrorRetryAction() = initData()

    companion object {
        fun startActivity(context: Context?) {
            context?.startActivity(Intent(context, PayRecordActivity::class.java))
        }
    }
}

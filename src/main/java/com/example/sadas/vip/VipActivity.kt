/*
 * Lists VIP packages from the view model, keeps one selected and, on pay, asks the server for an
 * order that is then passed to payByWeChat. The selected id comes from the intent; if the loaded
 * list lacks it, the first package takes its place. Each tap stores the new id and refreshes the
 * whole adapter so every row redraws its selected state. Guests tapping pay are sent to quick
 * login instead.
 */
package com.example.sadas.vip

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.entity.VipPackageInfo
import com.example.sadas.ext.payByWeChat
import com.example.sadas.ext.singleClick
import com.example.sadas.store.isLogin
import com.example.sadas.ui.login.QuickLoginActivity

/** The VIP packages; paying creates an order on the server and hands it to WeChat Pay. */
class VipActivity : BaseVmActivity<VipViewModel>() {
    /**
     * -1 stands for no package; with an empty list it is what createOrder would receive.
     */
    private var selectedId = -1
    private val adapter = object : BaseQuickAdapter<VipPackageInfo, BaseViewHolder>(R.layout.item_vip_package) {
        override fun convert(holder: BaseViewHolder, item: VipPackageInfo) {
            holder.setText(R.id.tvVipPackageName, item.name).setText(R.id.tvPrice, getString(R.string.vip_price, item.money))
            // Selection is shown through the row view's selected state, read from selectedId at
            // bind time.
            holder.itemView.isSelected = item.id == selectedId
        }
    }

    override fun layoutRes() = R.layout.activity_vip

    override fun viewModelClass() = VipViewModel::class.java

    override fun initView() {
        changeStatusBarDarkMode(true)
        selectedId = intent.getIntExtra(VIP_PACKAGE_ID_KEY, -1)
        findViewById<RecyclerView>(R.id.rvVipPackage).adapter = adapter
    }

    override fun initListener() {
        findViewById<View>(R.id.ivBack).singleClick { finish() }
        adapter.setOnItemClickListener { _, _, position ->
            selectedId = adapter.data[position].id
            // A full refresh clears the old row's selected state as well as setting the new one.
            adapter.notifyDataSetChanged()
        }
        findViewById<View>(R.id.tvPay).singleClick {
            // Only logged-in users reach order creation.
            if (isLogin()) mViewModel.createOrder(selectedId) else QuickLoginActivity.startActivity(this)
        }
    }

    override fun initObserver() {
        // selectedId is corrected before setList, because binding reads it: a missing id falls
        // back to the first package, or -1 when the list is empty.
        mViewModel.vipPackages.observe(this) { list ->
            if (list.none { it.id == selectedId }) selectedId = list.firstOrNull()?.id ?: -1
            adapter.setList(list)
        }
        // Each new order starts WeChat Pay with the same "1" that createOrder sends.
        mViewModel.order.observe(this) { payByWeChat(it, "1") }
    }

    override fun initData() {
        mViewModel.getVipPackages()
    }

    override fun providePageStateContainer(): View = findViewById(R.id.rvVipPackage)

    /**
     * Retrying after a page error reloads the package list.
     */
    override fun pageStateErrorRetryAction() = initData()

    companion object {
        private const val VIP_PACKAGE_ID_KEY = "vip_package_id_key"

        /** Opens on package [vipPackageId] (-1: the first); the page and order marks after it are not used here. */
        fun startActivity(
            context: Context?, vipPackageId: Int, fromPageId: String,
            fromEventId: String?, mediaId: String?, from: String, subEpisodeId: String, payType: String
        ) {
            context?.startActivity(Intent(context, VipActivity::class.java).putExtra(VIP_PACKAGE_ID_KEY, vipPackageId))
        }
    }
}

/*
 * Shows one category of the message center as a paged list, with the category picked by an integer
 * type that onCreate reads from the fragment arguments. That type picks the row layout, the
 * binding branch in convert, and the list the view model fetches. initData asks for page 1; the
 * observers replace the list with first-page data and append later pages, and load-more asks for
 * the view model's current page plus one. Tapping a row calls jumpTo, which either runs a
 * per-category default or parses jump_value and opens the matching screen.
 */
package com.example.sadas.ui.message_center

import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.a_audio_book.ui.PlayActivity
import com.example.sadas.a_novel.ui.ReadActivity
import com.example.sadas.a_short_video.ui.ShortVideoDetailActivity
import com.example.sadas.base.BaseVmFragment
import com.example.sadas.brvah.SimpleBaseQuickAdapter
import com.example.sadas.dialog.UpdateDialogFragment
import com.example.sadas.entity.MessageInfo
import com.example.sadas.ext.setLoadMoreStatus
import com.example.sadas.ext.openBrowserWithUrl
import com.example.sadas.ext.singleClick
import com.example.sadas.ui.task.TaskWelfareActivity
import com.example.sadas.ui.web.WebActivity
import com.example.sadas.utils.Bus
import com.example.sadas.utils.dpToPx
import com.example.sadas.utils.ImageOptions
import com.example.sadas.utils.getMD
import com.example.sadas.utils.getYMD
import com.example.sadas.utils.isBeforeYesterday
import com.example.sadas.utils.isThisYear
import com.example.sadas.utils.isToday
import com.example.sadas.utils.isYesterday
import com.example.sadas.utils.loadImage
import com.example.sadas.vip.VipActivity
import kotlinx.android.synthetic.main.fragment_message_center_type_layout.*
import kotlinx.android.synthetic.main.item_four_message.view.*
import kotlinx.android.synthetic.main.item_one_message.view.*
import kotlinx.android.synthetic.main.item_three_message.view.*
import kotlinx.android.synthetic.main.item_two_message.view.*

class MessageCenterTypeFragment : BaseVmFragment<MessageCenterViewModel>() {

    // Each category carries the integer sent as the type to getMessageList and matched in
    // getItemLayoutId.
    enum class MessageType(val type: Int) {
        SYS_MESSAGE(4),//系统消息
        INTERACTIVE_MESSAGE(2),//互动消息
        SUBSCRIBE_MESSAGE(3),//追剧消息
        RECOMMEND_MESSAGE(1)//推送消息
    }

    // Stays null when the type has no layout, so every adapter?. call in the observers then does
    // nothing.
    private var adapter: SimpleBaseQuickAdapter<MessageInfo, BaseViewHolder>? = null

    // -1 matches no MessageType, so until onCreate sets a real value no adapter is built.
    private var type: Int = -1;

    override fun layoutRes(): Int {
        return R.layout.fragment_message_center_type_layout
    }

    override fun initView() {
        super.initView()
        // Relies on type already being read from the arguments in onCreate, because the row layout
        // is chosen from it.
        initAdapter()

    }

    override fun initData() {
        super.initData()
        // Always loads page 1, and pageStateErrorRetryAction reuses this to reload from the start.
        mViewModel.getMessageList(type, 1)
    }

    override fun initListener() {
        super.initListener()

    }

    override fun viewModelClass(): Class<MessageCenterViewModel> {
        return MessageCenterViewModel::class.java
    }

    override fun initObserver() {
        super.initObserver()
        // First-page results replace the whole adapter list, which drops rows left from an earlier
        // load.
        mViewModel.getMessageFirstListData().observe(this, Observer {
            adapter?.setList(it)
        })
        // Results for later pages are added after the rows already shown.
        mViewModel.getMessageMoreListData().observe(this, {
            adapter?.addData(it)
        })
        mViewModel.loadMoreStatus.observe(this, Observer {
            adapter?.setLoadMoreStatus(it)
        })
        Bus.observe<String>("sada_pay_success", this) {
        }


    }

    override fun providePageStateContainer(): View {
        // The base class gets the list view as the container for its page-state views.
        return rvMessageList
    }

    override fun pageStateErrorRetryAction() {
        initData()
    }

    // 初始化Adapter
    private fun initAdapter() {

        val itemLayoutId = getItemLayoutId(type)
        // An unknown type returns before any adapter is set, so rvMessageList stays without one.
        if (itemLayoutId == 0) return

        adapter = object :
            SimpleBaseQuickAdapter<MessageInfo, BaseViewHolder>(itemLayoutId, data = mutableListOf()) {

            override fun convert(holder: BaseViewHolder, item: MessageInfo) {
                // itemLayoutId is fixed for this fragment, so every row takes the same branch.
                when (itemLayoutId) {
                    R.layout.item_one_message -> {
                        with(holder.itemView) {

                            tvOneMessageTime.text = item.create_time.getTimeFormat()
                            sa_one_title.text = item.title
                            sa_one_content.text = item.content
                            // The icon depends only on is_version: the update drawable when it is
                            // true, and the score drawable when it is false or null.
                            img_one.loadImage(
                                if (item.is_version == true) {
                                    R.drawable.ic_version_update
                                } else {
                                    R.drawable.ic_score_receive
                                },
                                options = ImageOptions {
                                    setError(R.drawable.shape_solid_bg_color_seventeen_circle)
                                }
                            )
                            // The whole row is the click target, and the MessageType passed here
                            // picks jumpTo's default when the message has no jump type.
                            singleClick {
                                jumpTo(item.jump_type,item.jump_value,MessageType.SYS_MESSAGE,item)
                            }
                        }
                    }
                    R.layout.item_two_message -> {
                        with(holder.itemView) {

                            //剧集
                            img_two_episodes.loadImage(item.image, options = ImageOptions {
                                setCornersRadius(6f.dpToPx().toInt())
                                setError(R.drawable.shape_solid_bg_color_seventeen_6)

                            })
                            //头像
                            img_two_flag.loadImage(
                                item.reply_avatar,
                                options = ImageOptions {
                                    setError(R.drawable.ic_user_head_pic_default)
                                }
                            )
                            sa_two_uname.text = item.reply_name//名称
                            sa_two_time.text = item.reply_time.getTimeFormat()//时间
                            sa_two_replied_content.text = item.reply_content//回复内容
                            sa_two_original_replied.text = item.content//描述内容

                            singleClick {
                                // An interactive row passes INTERACTIVE_MESSAGE, so a reply with
                                // no jump type opens the player for its album_id.
                                jumpTo(item.jump_type,item.jump_value,MessageType.INTERACTIVE_MESSAGE,item)
                            }


                        }



                    }

                    R.layout.item_three_message -> {
                        with(holder.itemView) {

                            tvThreeMessageTime.text = item.create_time.getTimeFormat()
                            sa_three_title.text = item.title
                            img_three.loadImage(item.image, options = ImageOptions {
                                setError(R.drawable.shape_solid_bg_color_seventeen_6)
                                setCornersRadius(6f.dpToPx().toInt())
                            })

                            singleClick {
                                jumpTo(item.jump_type,item.jump_value,MessageType.SUBSCRIBE_MESSAGE,item)
                            }

                        }
                    }
                    R.layout.item_four_message -> {



                        with(holder.itemView) {

                            tvFourMessageTime.text = item.create_time.getTimeFormat()
                            sa_four_title.text = item.title
                            sa_four_content.text = item.content

                            img_four_flag.also {
                                // The view is hidden for a null or empty image, but loadImage is
                                // still called for it.
                                it.isVisible=!item.image.isNullOrEmpty()
                                it.loadImage(item.image, options = ImageOptions {
                                    setCornersRadius(8f.dpToPx().toInt())
                                    setError(R.drawable.shape_solid_bg_color_seventeen_8)
                                })
                            }
                            singleClick {

                                jumpTo(item.jump_type,item.jump_value,MessageType.RECOMMEND_MESSAGE,item)

                            }




                        }
                    }


                }
            }
        }.apply {
            setOnLoadMoreListener {
                // The next page number comes from the view model: if it reports page 3 as current,
                // this asks for page 4.
                mViewModel.getMessageList(type, mViewModel.getCurrentPageIndex()+1)
            }
        }

        rvMessageList.adapter = adapter

    }

    private fun jumpTo(jumpType:String?,jumpValue:String?,messageType:MessageType,item: MessageInfo) {

        // With no jump type, a system message opens the update check only when is_version is true,
        // an interactive message opens PlayActivity with album_id (or an empty string), and the
        // other categories do nothing.
        if (jumpType.isNullOrEmpty()) {

            when (messageType) {

                MessageType.SYS_MESSAGE -> {
                    //version update
                    if (item.is_version==true){
                        // The update dialog goes through childFragmentManager, which ties it to
                        // this fragment.
                        UpdateDialogFragment.newInstance().checkUpdate(childFragmentManager)

                    }

                }
                MessageType.INTERACTIVE_MESSAGE -> {
                    PlayActivity.startActivity(
                        context, item.album_id?:"", null,
                        PAGE_ID, "", item.album_id?:"", false, false, 0
                    )
                }
                else -> {

                }
            }

        } else {

            // Empty pieces are dropped, so "123,Name" gives id 123 and name Name, "123" or ",123,"
            // gives only id 123, and three or more pieces leave both values empty.
            val jumpValueList: List<String>? = jumpValue?.split(",")?.filter {
                it.isNotEmpty()
            }

            var bookId: String = ""
            var bookName: String = ""

            if (jumpValueList != null) {
                if (jumpValueList.size == 1) {
                    bookId = jumpValueList[0]

                } else if (jumpValueList.size == 2) {
                    bookId = jumpValueList[0]
                    bookName = jumpValueList[1]
                }
            }

            // Link jumps use the same first piece, so a link is only the text before the first
            // comma.
            val url: String = bookId

           // A jump type not listed here does nothing.
           when (jumpType) {
                "inlink" -> {
                    //app内嵌web
                    WebActivity.startActivity(context, url, "")
                }
                "outlink" -> {
                    context?.openBrowserWithUrl(url)
                }
                "novel" -> {
                    ReadActivity.startActivity(context, bookId, false, null, false, PAGE_ID, "", null)
                }
                "album" -> {
                    // Unlike the interactive default, this passes the parsed name as the title and
                    // -1 as the last argument.
                    PlayActivity.startActivity(
                        context, bookId, bookName,
                        PAGE_ID, "", bookId, false, false, -1
                    )
                }
                "drama" -> {
                    ShortVideoDetailActivity.startActivity(
                        context, bookId, null, null, null,
                        PAGE_ID, "", bookId
                    )
                }
                "orderpage" -> {
                    VipActivity.startActivity(context, -1, PAGE_ID, null, null, "self", "0", "1")
                }
                "point" -> {
                 TaskWelfareActivity.startActivity(context, false, PAGE_ID, null, null, null)
                }

                else -> {

                }
            }
        }

    }

    // Returns 0 for any type outside the enum, and initAdapter treats 0 as no layout.
    private fun getItemLayoutId(type: Int): Int {

        if (type == MessageType.SYS_MESSAGE.type) {
            return R.layout.item_one_message
        }
        if (type == MessageType.INTERACTIVE_MESSAGE.type) {
            return R.layout.item_two_message
        }
        if (type == MessageType.SUBSCRIBE_MESSAGE.type) {
            return R.layout.item_three_message
        }
        if (type == MessageType.RECOMMEND_MESSAGE.type) {
            return R.layout.item_four_message
        }

        return 0
    }

    // This is declared inside the fragment so it can use getString. The value is multiplied by
    // 1000 before the checks, so 90 becomes 90000. The checks run in order: today, yesterday and
    // the day before get text labels, a date earlier this year shows month and day, and any older
    // date shows year, month and day.
    fun Long.getTimeFormat(): String {
        val timestamp = this.times(1000)
        return when {
            timestamp.isToday() -> {
                getString(R.string.today)
            }
            timestamp.isYesterday() -> {
                getString(R.string.yesterday)
            }
            timestamp.isBeforeYesterday() -> {
                getString(R.string.beforeYesterday)
            }
            timestamp.isThisYear() -> {
                timestamp.getMD()
            }
            else -> {
                timestamp.getYMD()
            }
        }
    }

    companion object {
        private const val MESSAGE_TYPE = "MESSAGE_TYPE"
        const val PAGE_ID = "messageCenter"
        /**
         * The type is stored under the literal "MESSAGE_TYPE" key, and onCreate and
         * onSaveInstanceState use the same key.
         */
        fun newInstance(type: Int): MessageCenterTypeFragment {
            val fragment = MessageCenterTypeFragment()
            fragment.arguments = Bundle().apply {
                putInt("MESSAGE_TYPE", type)
            }
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bundle.getInt gives 0 for a missing key, so -1 comes only from null arguments. Both 0
        // and -1 match no category.
        type = arguments?.getInt("MESSAGE_TYPE") ?: -1
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Writes type back into the arguments so a recreated fragment reads the same category in
        // onCreate.
        arguments?.let {
            it.putInt("MESSAGE_TYPE", type)
        }
    }
}

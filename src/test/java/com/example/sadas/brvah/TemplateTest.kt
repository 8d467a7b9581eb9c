/*
 * Robolectric tests of the template card lists used by the recommend, discover, novel store, rank
 * and task screens. Screens are loaded against the test server and laid out, and their rows, keyed
 * by view type, are checked by the texts they show. A card click is checked through the intent
 * that Robolectric records, by the target class's simple name and its id extra. The scrolling
 * helpers move a list 200 pixels at a time until a wanted row is attached, so cards far down are
 * bound before they are read. One test builds a RecommendListAdapter by hand with its own list of
 * providers, fills it from TemplateListViewModel and lays it out tall enough to bind every row.
 */
package com.example.sadas.brvah

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.example.sadas.R
import com.example.sadas.a_audio_book.ui.PlayActivity
import com.example.sadas.a_novel.ui.NovelStoreFlexibleFragment
import com.example.sadas.a_novel.ui.ReadActivity
import com.example.sadas.a_novel.viewmodel.NovelViewModel
import com.example.sadas.a_short_video.ui.ShortVideoDetailActivity
import com.example.sadas.allViews
import com.example.sadas.api.domain.LoginApiData
import com.example.sadas.base.BaseVmFragment
import com.example.sadas.base.TemplateListViewModel
import com.example.sadas.brvah.adapter.RecommendListAdapter
import com.example.sadas.brvah.provider.*
import com.example.sadas.entity.MediaInfo
import com.example.sadas.layOut
import com.example.sadas.loadsir.LoadContentStatus
import com.example.sadas.main.MainActivity
import com.example.sadas.report_data.entity.TemplateReportData
import com.example.sadas.rows
import com.example.sadas.server.NovelRoutes
import com.example.sadas.server.Users
import com.example.sadas.startServer
import com.example.sadas.store.saveLoginStore
import com.example.sadas.ui.found.FoundFlexibleFragment
import com.example.sadas.ui.media_type.MediaTypeActivity
import com.example.sadas.ui.message_center.jumpToTarget
import com.example.sadas.ui.rank.RankActivity
import com.example.sadas.ui.task.TaskWelfareActivity
import com.example.sadas.ui.task.view.CustomTaskProgressView
import com.example.sadas.waitUntil
import com.jeremyliao.liveeventbus.LiveEventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class TemplateTest {

    @Before
    fun setUp() = startServer()

    /**
     * Runs main-looper tasks due within one second of simulated time.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * A set-up MainActivity that serves both as a fragment host and as the starter of activities.
     */
    private fun host() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** [fragment] on the home page's host, loaded. */
    private fun <F : BaseVmFragment<*>> open(fragment: F): F {
        // commitNow creates the fragment's view before the wait on its view model begins.
        host().supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        waitUntil { fragment.mViewModel.loadContentStatus.value == LoadContentStatus.SUCCESS }
        // A layout pass attaches the loaded rows so they can be read.
        fragment.requireView().layOut()
        return fragment
    }

    /**
     * Texts of every TextView under the view in allViews order, with empty ones dropped.
     */
    private fun View.texts() = allViews().filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotEmpty() }

    private fun View.tap(text: String) {
        // Clicks the first TextView with that text, or its parent when the parent has a click
        // listener, so a card whose listener sits on its container is still clicked.
        allViews().filterIsInstance<TextView>().first { it.text == text }.let { (it.parent as View).takeIf { p -> p.hasOnClickListeners() } ?: it }.performClick()
    }

    /** The screen [from] started, with the id extra it was given. */
    private fun started(from: Activity, key: String): Pair<String, String?> =
        shadowOf(from).nextStartedActivity.let { it.component!!.className.substringAfterLast('.') to it.getStringExtra(key) }

    /**
     * Maps each view type to an attached row; where a type appears more than once, associateBy
     * keeps the last row.
     */
    private val RecyclerView.typedRows get() = rows.associateBy { getChildViewHolder(it).itemViewType }

    /** Scrolls down (as a finger does) until a row [matches]. */
    private fun RecyclerView.scrollTo(matches: (View) -> Boolean): View {
        // At most 40 steps of 200 px, 8000 px in all, before failing with "no such row".
        repeat(40) {
            // The return leaves scrollTo from inside the lambda, which is allowed because repeat
            // is inline.
            rows.firstOrNull(matches)?.let { return it }
            scrollBy(0, 200)
            // Idling after each step lets loads and binding that the scroll caused complete.
            idle()
        }
        error("no such row")
    }

    private fun RecyclerView.scrollToType(type: Int) = scrollTo { getChildViewHolder(it).itemViewType == type }

    /** A list of every card type binds the recommend tab's cards from the server; a card opens its album, drama or novel. */
    @Test
    fun everyCardTypeBindsServerDataAndOpensItsTarget() {
        val activity = host()
        // Card clicks go through jumpToTarget with the card's jump type and value, so the started
        // intents can be checked below.
        val open: (MediaInfo, TemplateReportData) -> Unit = { m, r -> jumpToTarget(activity, m.jumpType, m.jumpValue, "test", m, "eventClickRecommend", r) }
        val adapter = RecommendListAdapter(listOf(
            MediaStaggeredProvider(open, "test", radius = 12f), MediaBannerProvider("test", open, showDot = true),
            MediaTypeProvider("test", { _, _ -> }), MediaTypeGridProvider("test") { _, _ -> },
            MediaActivityProvider({ t, r -> open(t.mMediaInfo, r) }, "test"), MediaTurnProvider(open, 3, "换一换", "test"),
            MediaSlideRecommendProvider(open, "test"), MediaTopRankListProvider("test", open),
            ShortVideoSlideRecommendProvider({ v, r -> jumpToTarget(activity, v.jumpType, v.jumpValue, "test", v, "eventClickRecommend", r) }, "test"),
            NovelMediaStaggeredProvider({ n, r -> jumpToTarget(activity, n.jumpType, n.jumpValue, "test", n, "eventClickRecommend", r) }, "test", radius = 12f),
            MediaAlbumRecommendListProvider("test", open), MediaFullHorizontalProvider(open, "test", radius = 8f),
            VideoMediaHorizontalProvider("test", 8f, { v, r -> jumpToTarget(activity, v.jumpType, v.jumpValue, "test", v, "eventClickRecommend", r) }),
            MediaNewUserProvider({}), MediaLatticeProvider(open, 3, "test"), MediaNovelListProvider(open, "test")
        ))
        // A two-column staggered grid.
        val list = RecyclerView(activity).apply { layoutManager = StaggeredGridLayoutManager(2, RecyclerView.VERTICAL) }
        list.adapter = adapter
        // Loads tab 1's content from the server; the adapter is filled only once the LiveData
        // holds a value.
        val vm = TemplateListViewModel().apply { getTabContentList(1, false) }
        waitUntil { vm.recommendTemplateListData.value != null }
        adapter.setList(vm.recommendTemplateListData.value)
        // A 1080 × 20000 layout is tall enough to attach every card, so each view type present
        // gets a row.
        list.layOut(1080, 20000)

        val rows = list.typedRows
        // Sixteen types have a row; no row of type 11, 14 or 15 is attached.
        assertEquals(setOf(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12, 13, 16, 17, 18), rows.keys)
        assertEquals(listOf("排行榜", "发现", "短剧", "经典名著", "历史"), rows.getValue(2).texts())
        assertEquals(listOf("短剧", "温情"), rows.getValue(3).texts())
        assertEquals(listOf("水浒传", "一百零八将聚义梁山泊。", "更新至2集"), rows.getValue(12).texts())
        assertEquals(listOf("老街的面馆", "一家老面馆里的人情冷暖。", "已完结"), rows.getValue(13).texts())
        assertTrue(rows.getValue(9).texts().containsAll(listOf("雪山来信", "更新至2集")))
        assertEquals(listOf("天池传说", "关于天池的古老传说。"), rows.getValue(18).texts().take(2))
        assertEquals("有声书榜", rows.getValue(7).texts().first())
        assertEquals(listOf("精品推荐", "西游记（上）", "经典名著"), rows.getValue(6).texts())

        rows.getValue(12).performClick()
        // A type-12 card opens the player with media id 4, a type-13 card the drama screen with
        // video id 3, and a type-9 card the reader with book id 2.
        assertEquals("PlayActivity" to "4", started(activity, "media_id_key"))
        rows.getValue(13).performClick()
        assertEquals("ShortVideoDetailActivity" to "3", started(activity, "video_id_key"))
        rows.getValue(9).performClick()
        assertEquals("ReadActivity" to "2", started(activity, "book_id_key"))
        rows.getValue(4).performClick()
        // A type-4 card opens the task welfare screen; its extra is not checked, so an empty key
        // is passed.
        assertEquals("TaskWelfareActivity", started(activity, "").first)
    }

    /** Discover loads its cards; a category opens its media, "-2" asks home for the drama tab, "换一换" shows the next batch. */
    @Test
    fun discoverShowsCardsAndCategories() {
        val found = open(FoundFlexibleFragment.newInstance(3))
        val list = found.requireView().findViewById<RecyclerView>(R.id.rvRecommendList)
        // Card types in adapter order for tab 3.
        assertEquals(listOf(1, 3, 4, 17, 5, 7, 10, 6, 8), (list.adapter as RecommendListAdapter).data.map { it.type })

        var switched = false
        // observeForever records the last value posted on that bus key; javaObjectType gives the
        // boxed Boolean class.
        LiveEventBus.get("switch_to_home_short_video_tab", Boolean::class.javaObjectType).observeForever { switched = it }
        val grid = list.typedRows.getValue(3)
        grid.tap("短剧")
        // Idling lets the bus deliver the value before it is checked.
        idle()
        assertTrue(switched)
        grid.tap("经典名著")
        // A category tile starts MediaTypeActivity; the intent is kept and opened later in this
        // test.
        val intent: Intent = shadowOf(found.requireActivity()).nextStartedActivity
        assertEquals(MediaTypeActivity::class.java.name, intent.component!!.className)

        // Scrolls until the type-5 card is attached.
        val turn = list.scrollToType(5)
        assertEquals(listOf("换着听", "换一换", "西游记（上）", "西游记（下）", "三国演义", "水浒传", "红楼梦", "雪山来信"), turn.texts())
        // The change button replaces the first batch of six titles with the next batch, here a
        // single title.
        turn.findViewById<View>(R.id.tvTurnChange).performClick()
        list.layOut()
        assertEquals(listOf("换着听", "换一换", "天池传说"), turn.texts())

        // The recorded category intent is built into a real MediaTypeActivity.
        val category = Robolectric.buildActivity(MediaTypeActivity::class.java, intent).setup().get()
        waitUntil { category.mViewModel.loadContentStatus.value == LoadContentStatus.SUCCESS }
        assertEquals("经典名著", category.findViewById<TextView>(R.id.tvTitle).text)
        val rows = category.findViewById<RecyclerView>(R.id.rvMediaList).apply { layOut() }.rows
        // The first text of each row is its title.
        assertEquals(listOf("西游记（上）", "西游记（下）", "三国演义", "红楼梦", "草原上的星星"), rows.map { it.texts()[0] })
        // The fifth row is novel 1, which opens in the reader.
        rows[4].performClick()
        assertEquals("ReadActivity" to "1", started(category, "book_id_key"))
    }

    /** The store lists the novel tab's cards; scrolling to the end appends the next page; a novel opens the reader. */
    @Test
    fun novelStoreListsCardsAndLoadsMore() {
        val store = open(NovelStoreFlexibleFragment.newInstance(2))
        val list = store.requireView().findViewById<RecyclerView>(R.id.rvRecommendList)
        val adapter = list.adapter as RecommendListAdapter
        // The first page of tab 2 ends with four type-18 novel cards.
        assertEquals(listOf(1, 17, 7, 6, 18, 18, 18, 18), adapter.data.map { it.type })
        // Scrolling until the last adapter position is attached is what triggers loading more.
        list.scrollTo { list.getChildAdapterPosition(it) == adapter.itemCount - 1 }
        waitUntil { adapter.data.size == 10 }
        // Ten items after load more: six novel cards with ids 1 to 6, so the second page added
        // two.
        assertEquals((1..6).map { "$it" }, adapter.data.filterIsInstance<TemplateMediaNovelList>().map { it.media.id })
        // End status means no further page will be asked for.
        assertEquals(LoadMoreStatus.End, (store.mViewModel as NovelViewModel).loadMoreStatus.value)

        list.scrollToType(18).performClick()
        assertEquals(ReadActivity::class.java.name, shadowOf(store.requireActivity()).nextStartedActivity.component!!.className)
    }

    /** The ranks sort each kind by use: a novel read most comes first, and opens in the reader. */
    @Test
    fun ranksPutTheMostUsedFirst() {
        // Setting a million reads on novel 6 puts it at the top of the novel rank.
        NovelRoutes.reads["6"] = AtomicInteger(1_000_000)
        val rank = Robolectric.buildActivity(RankActivity::class.java).setup().get()
        waitUntil { rank.mViewModel.loadContentStatus.value == LoadContentStatus.SUCCESS }
        val list = rank.findViewById<RecyclerView>(R.id.rvMediaList)
        assertEquals(listOf("有声书榜", "短剧榜", "小说榜"), (list.adapter as RecommendListAdapter).data.map { (it as TemplateTopRank).instanceName })
        // Scrolls to the rank whose first text is the novel rank's title and takes the first row
        // of its nested list.
        val top = list.scrollTo { it.texts()[0] == "小说榜" }.findViewById<RecyclerView>(R.id.rvTopRank).rows[0]
        // The row shows the title and the read count set above.
        assertEquals(listOf("少年与鹰", "1000000"), top.texts())
        top.performClick()
        assertEquals("ReadActivity" to "6", started(rank, "book_id_key"))
    }

    /** The task centre's "go" buttons open the server's recommended album, drama and novel. */
    @Test
    fun taskCentreGoButtonsOpenTheirScreens() {
        // A fresh login made the same way, with "138" as the prefix.
        val login = Users.login("138" + (System.nanoTime() % 100_000_000).toString().padStart(8, '0'))
        saveLoginStore(LoginApiData(login.token, login.userId))
        val centre = Robolectric.buildActivity(TaskWelfareActivity::class.java).setup().get()
        waitUntil { centre.mViewModel.loadContentStatus.value == LoadContentStatus.SUCCESS }
        // Each go button is paired with the screen it should start and the extra key holding the
        // id, which should be 1 for all three.
        for ((id, target, key) in listOf(Triple(R.id.ctvListen, PlayActivity::class.java, "media_id_key"),
                Triple(R.id.ctvWatchVideo, ShortVideoDetailActivity::class.java, "video_id_key"), Triple(R.id.ctvReadBook, ReadActivity::class.java, "book_id_key"))) {
            centre.findViewById<CustomTaskProgressView>(id).findViewById<View>(R.id.tvGoSomewhere).performClick()
            var next: Intent? = null
            // nextStartedActivity removes the intent it returns, so the loop polls until the
            // click's intent arrives and keeps it in next.
            waitUntil { next = shadowOf(centre).nextStartedActivity; next != null }
            assertEquals(target.name to "1", next!!.component!!.className to next!!.getStringExtra(key))
        }
    }
}

package com.example.sadas.search

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.example.sadas.R
import com.example.sadas.a_audio_book.ui.PlayActivity
import com.example.sadas.a_novel.ui.ReadActivity
import com.example.sadas.allViews
import com.example.sadas.layOut
import com.example.sadas.search.ui.SearchActivity
import com.example.sadas.search.ui.SearchFragment
import com.example.sadas.search.ui.SearchRankFragment
import com.example.sadas.search.ui.SearchRankSingleFragment
import com.example.sadas.search.ui.SearchResultFragment
import com.example.sadas.search.ui.SearchResultParentFragment
import com.example.sadas.search.viewmodel.SearchResultViewModel
import com.example.sadas.server.ApiError
import com.example.sadas.server.SadaServer
import com.example.sadas.server.SearchRoutes
import com.example.sadas.startServer
import com.example.sadas.waitUntil
import com.ogaclejapan.smarttablayout.SmartTabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private lateinit var controller: ActivityController<SearchActivity>
    private val activity get() = controller.get()

    @Before
    fun setUp() = startServer()

    // Bus observers of a live page would answer the next test's events.
    @After
    fun tearDown() {
        controller.pause().stop().destroy()
    }

    private fun open(key: String = "", hotWords: String = "西游记,草原") {
        val intent = Intent(RuntimeEnvironment.getApplication(), SearchActivity::class.java)
            .putExtra("searchKey", key).putExtra("searchKeyList", hotWords)
        controller = Robolectric.buildActivity(SearchActivity::class.java, intent).setup()
    }

    /** Lets time pass (the result page waits for its tab in steps of 100 ms) until [condition] holds. */
    private fun waitFor(height: Int = 1920, condition: () -> Boolean) = waitUntil {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        activity.window.decorView.layOut(1080, height)
        condition()
    }

    private fun View.texts(id: Int) = allViews().filter { it.id == id && it.isShown }.map { (it as TextView).text.toString() }

    private fun search(text: String) {
        activity.findViewById<EditText>(R.id.etInput).setText(text)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        activity.findViewById<View>(R.id.tvSearch).performClick()
    }

    private fun suggestions() = activity.supportFragmentManager.fragments.filterIsInstance<SearchFragment>().single().requireView()
    private fun parent() = activity.supportFragmentManager.fragments.filterIsInstance<SearchResultParentFragment>().single()
    private fun tab(type: Int) = parent().childFragmentManager.fragments.filterIsInstance<SearchResultFragment>()
        .single { it.requireArguments().getInt("type") == type }

    /** Selects the tab of [type] (tabs: novels, dramas, albums, all). */
    private fun selectTab(type: Int): View {
        parent().requireView().findViewById<SmartTabLayout>(R.id.stlTab).getTabAt(if (type == 0) 3 else 3 - type).performClick()
        return tab(type).requireView()
    }

    private fun chips(view: View, id: Int) = view.findViewById<View>(id).allViews().drop(1).filter { it.isShown }.map { it as TextView }

    /** A typed keyword is kept and searched in all types, grouped; the novel tab searches novels; a result opens its screen. */
    @Test
    fun typedKeywordIsKeptAndShowsGroupedResults() {
        open()
        waitFor { suggestions().texts(R.id.tvTitle) == listOf("小说榜", "短剧榜", "有声书榜") }
        assertEquals(View.GONE, suggestions().findViewById<View>(R.id.llSearchHistory).visibility)

        search("草原")
        waitFor { tab(0).requireView().texts(R.id.tvTitle) == listOf("短剧", "小说") }
        assertEquals(listOf("草原之歌", "草原上的星星"), tab(0).requireView().texts(R.id.tvName))

        val novels = selectTab(3)
        waitFor { novels.texts(R.id.tvName) == listOf("草原上的星星") }
        assertEquals(listOf("成长", "温情"), chips(novels, R.id.flTag).map { it.text })
        novels.findViewById<RecyclerView>(R.id.rv).getChildAt(0).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ReadActivity::class.java.name to "1", started.component!!.className to started.getStringExtra("book_id_key"))
        // The tab's view made again (the fragment kept) shows the results once more.
        val novelTab = tab(3)
        parent().childFragmentManager.beginTransaction().detach(novelTab).commitNow()
        parent().childFragmentManager.beginTransaction().attach(novelTab).commitNow()
        waitFor { tab(3).requireView().texts(R.id.tvName) == listOf("草原上的星星") }

        // Back: the suggestions with the history; a new key is searched on every tab when it is opened.
        activity.onBackPressed()
        waitFor { chips(suggestions(), R.id.flSearchHistory).map { it.text } == listOf("草原") }
        search("雪山来信")
        waitFor { parent().isVisible && tab(3).requireView().texts(R.id.tvName) == listOf("雪山来信") }
        val all = selectTab(0)
        waitFor { all.texts(R.id.tvTitle) == listOf("小说") && all.texts(R.id.tvName) == listOf("雪山来信") }
    }

    private fun string(id: Int) = activity.getString(id)

    /** History: newest first without repeats, a chip searches its word, the delete button empties it; a blank input is refused; no hot words, no hot-word title. */
    @Test
    fun historyIsKeptSearchedAndDeleted() {
        open(hotWords = "")
        waitFor { suggestions().texts(R.id.tvTitle).size == 3 }
        assertEquals(listOf(View.GONE, View.GONE), listOf(R.id.tvSearchRecommendTitle, R.id.flSearchRank).map { suggestions().findViewById<View>(it).visibility })
        search("  ")
        assertEquals(string(R.string.please_input_search_word_text), ShadowToast.getTextOfLatestToast())
        listOf("西游记", "草原", "西游记").forEach(::search)
        activity.onBackPressed()
        waitFor { chips(suggestions(), R.id.flSearchHistory).map { it.text } == listOf("西游记", "草原") }

        chips(suggestions(), R.id.flSearchHistory)[1].performClick()
        waitFor { parent().isVisible && tab(0).requireView().texts(R.id.tvTitle) == listOf("短剧", "小说") }
        activity.onBackPressed()
        waitFor { chips(suggestions(), R.id.flSearchHistory).map { it.text } == listOf("草原", "西游记") }
        suggestions().findViewById<View>(R.id.ivDeleteSearchHistory).performClick()
        waitFor { suggestions().findViewById<View>(R.id.llSearchHistory).visibility == View.GONE }
    }

    /** A page made again (as on rotation) keeps one suggestion page with one rank list. */
    @Test
    fun recreatedPageKeepsOneRankList() {
        open()
        waitFor { suggestions().texts(R.id.tvTitle).size == 3 }
        controller.recreate()
        waitFor { suggestions().texts(R.id.tvTitle).size == 3 }
        assertEquals(1, activity.supportFragmentManager.fragments.single { it is SearchFragment }.childFragmentManager.fragments.count { it is SearchRankFragment })
    }

    /** No match: the "all" tab shows the rank cards and hot words (a hot word searches itself); a type tab shows that type's ranks, whose album opens the player. */
    @Test
    fun noMatchShowsRanks() {
        open("无此书")
        val all = tab(0).requireView()
        waitFor { all.texts(R.id.tvTitle) == listOf("小说榜", "短剧榜", "有声书榜") }

        val albums = selectTab(1)
        waitFor { albums.texts(R.id.tvName).size == 5 }
        val rank = tab(1).childFragmentManager.fragments.single().childFragmentManager.fragments.single() as SearchRankSingleFragment
        rank.requireView().findViewById<RecyclerView>(R.id.rv).getChildAt(0).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PlayActivity::class.java.name to rank.adapter.data[0].id, started.component!!.className to started.getStringExtra("media_id_key"))

        selectTab(0)
        chips(all, R.id.flSearchRank).single { it.text == "草原" }.performClick()
        waitFor { all.texts(R.id.tvTitle) == listOf("短剧", "小说") }
    }

    /** A type tab loads its next page when scrolled to the end, until the last (one row fills the short screen). */
    @Test
    @Config(qualifiers = "w360dp-h200dp-mdpi")
    fun scrollingLoadsTheNextPage() {
        SearchResultViewModel.PAGE_SIZE = 1
        try {
            open("西游记")
            waitFor(200) { tab(0).requireView().texts(R.id.tvName) == listOf("西游记（上）") }
            val albums = selectTab(1)
            waitFor(200) { albums.texts(R.id.tvName) == listOf("西游记（上）") }
            val rv = albums.findViewById<ViewGroup>(R.id.mFrvLayout).getChildAt(0).findViewById<RecyclerView>(R.id.rv)
            val adapter = rv.adapter as BaseQuickAdapter<*, *>
            assertEquals(1, adapter.data.size)
            waitFor(200) {
                rv.scrollBy(0, 300)
                adapter.data.size == 2 && adapter.loadMoreModule.loadMoreStatus == LoadMoreStatus.End
            }
        } finally {
            SearchResultViewModel.PAGE_SIZE = 10
        }
    }

    /** A failed search shows the error page; tapping it searches again. */
    @Test
    fun failedSearchIsRetried() {
        SadaServer.get("/search/list") { throw ApiError(500, "忙") }
        try {
            open("草原")
            waitFor { tab(0).requireView().texts(R.id.tvPageStateText) == listOf(string(R.string.page_error_text)) }
        } finally {
            SearchRoutes.install(SadaServer)
        }
        (tab(0).requireView().findViewById<View>(R.id.tvPageStateText).parent as View).performClick()
        waitFor { tab(0).requireView().texts(R.id.tvTitle) == listOf("短剧", "小说") }
    }
}

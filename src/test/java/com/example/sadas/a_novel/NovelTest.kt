/*
 * Robolectric tests that drive the novel shelf and the reader against the test server started
 * before each test. Each test logs in a fresh user by saving a login for them and seeding that
 * user's shelf in NovelRoutes.shelves. It then builds the real activities, waits for the view
 * model's load status and reads titles from laid-out RecyclerView rows. A click that starts a
 * screen is followed by taking the shadow's next started intent and building the target activity
 * from it, so screens are visited in the order a user would visit them. NovelRoutes is read
 * directly to confirm that deletes and additions reached the server.
 */
package com.example.sadas.a_novel

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.sadas.R
import com.example.sadas.a_novel.ui.NovelShelfFragment
import com.example.sadas.a_novel.ui.ReadActivity
import com.example.sadas.allViews
import com.example.sadas.api.domain.LoginApiData
import com.example.sadas.dialog.ConfirmDialogFragment
import com.example.sadas.layOut
import com.example.sadas.loadsir.LoadContentStatus
import com.example.sadas.main.MainActivity
import com.example.sadas.rows
import com.example.sadas.server.NovelRoutes
import com.example.sadas.server.Users
import com.example.sadas.startServer
import com.example.sadas.store.saveLoginStore
import com.example.sadas.ui.login.QuickLoginActivity
import com.example.sadas.ui.task.view.TaskReadProgressView
import com.example.sadas.view.RoundProgressBar
import com.example.sadas.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class NovelTest {

    /**
     * The server is started before each test, ahead of any login or screen.
     */
    @Before
    fun setUp() = startServer()

    /** A fresh user, logged in on this device, with [shelf] on the novel shelf (oldest first). */
    private fun loginNewUser(vararg shelf: String): Users.User {
        // The number is "137" plus the last eight digits of nanoTime, zero-padded to 11
        // characters; a remainder of 4521 gives "13700004521", so each call most likely makes a
        // new user.
        val login = Users.login("137" + (System.nanoTime() % 100_000_000).toString().padStart(8, '0'))
        // Saving the token and id is what later screens read as being logged in.
        saveLoginStore(LoginApiData(login.token, login.userId))
        // A CopyOnWriteArrayList allows reads and writes from different threads without locking;
        // the vararg order is kept as given.
        NovelRoutes.shelves[login.userId] = CopyOnWriteArrayList(shelf.toList())
        // The !! fails the test at once if the login did not create a user that can be found by
        // id.
        return Users.byId(login.userId)!!
    }

    /**
     * Runs the main-looper tasks that fall due within one second of simulated time, so posted
     * callbacks and delayed UI updates take effect before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** The shelf as the home page hosts it. */
    private fun openShelf(): NovelShelfFragment {
        // The shelf is hosted in a set-up MainActivity so that it has the home page's activity
        // around it.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val shelf = NovelShelfFragment.newInstance()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, shelf).commitNow()
        // Rows are read only after the view model reports SUCCESS, since before that the list may
        // still be empty.
        waitUntil { shelf.mViewModel.loadContentStatus.value == LoadContentStatus.SUCCESS }
        return shelf
    }

    /**
     * Looked up again on every access from the fragment's current view.
     */
    private val NovelShelfFragment.list get() = requireView().findViewById<RecyclerView>(R.id.rv)

    /** The shown rows' titles; the add-book tile (no title) as "+". */
    private fun NovelShelfFragment.titles(): List<String> {
        // A layout pass first makes the attached rows match the adapter's current data.
        requireView().layOut()
        // Rows of any view type other than 0 are dropped; a title that is GONE is how the add-book
        // tile is told apart.
        return list.rows.filter { list.getChildViewHolder(it).itemViewType == 0 }
            .map { it.findViewById<TextView>(R.id.tv_title).run { if (visibility == View.GONE) "+" else text.toString() } }
    }

    /** The row count that an adapter's notifications told its list. */
    class NotifiedCount(private val adapter: RecyclerView.Adapter<*>) : RecyclerView.AdapterDataObserver() {
        /**
         * The count starts at itemCount at registration; inserts add to it, removes subtract from
         * it, and onChanged resets it to the real count, so a mismatch with itemCount shows that
         * some change went unnotified.
         */
        var count = adapter.itemCount
        override fun onChanged() { count = adapter.itemCount }
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { count += itemCount }
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { count -= itemCount }
    }

    private fun NovelShelfFragment.click(id: Int) {
        // Clicks the view with that id, then idles a second so the click's effects are applied.
        requireView().findViewById<View>(id).performClick()
        idle()
    }

    /** The shelf lists the user's novels and the add-book tile; manage, select and delete removes them on the server. */
    @Test
    fun shelfListsManagesAndDeletes() {
        val user = loginNewUser("1", "2", "3")
        val shelf = openShelf()
        // The list is told of every row that the next page (asked for at the end; empty) and manage mode add or take away.
        val adapter = shelf.list.adapter!!
        // The observer is registered after the first page is shown, so it starts from that page's
        // row count.
        val told = NotifiedCount(adapter).also { adapter.registerAdapterDataObserver(it) }
        // Each poll lays the list out through titles(), which lets the scroll-to-end request for
        // the next page fire; the wait ends once the more-list LiveData has a value.
        waitUntil { shelf.titles(); shelf.mViewModel.novelShelfMoreList.value != null }
        // The shelf shows the newest first: ids 3, 2 and 1, then the add-book tile.
        assertEquals(listOf("丝路驼铃", "雪山来信", "草原上的星星", "+"), shelf.titles())
        assertEquals(adapter.itemCount, told.count)

        // Manage mode drops the add-book tile, which the following titles check shows.
        shelf.click(R.id.tv_manage)
        assertEquals(listOf("丝路驼铃", "雪山来信", "草原上的星星"), shelf.titles())
        assertEquals(adapter.itemCount, told.count)
        // Selecting the second row, id 2, is what enables the delete button.
        shelf.list.rows[1].performClick()
        idle()
        assertTrue(shelf.requireView().findViewById<View>(R.id.tv_delete).isEnabled)
        shelf.click(R.id.tv_delete)
        // single() fails unless exactly one confirm dialog is attached to the shelf.
        val dialog = shelf.childFragmentManager.fragments.filterIsInstance<ConfirmDialogFragment>().single()
        dialog.requireView().allViews().filterIsInstance<TextView>().first { it.text == "删除" }.performClick()

        // Deleting id 2 leaves ids 1 and 3 on the server, in their seeded order.
        waitUntil { NovelRoutes.shelves[user.id] == listOf("1", "3") }
        // Idling inside the wait lets the refreshed list reach the views; the tile is back because
        // manage mode has ended.
        waitUntil { idle(); shelf.titles() == listOf("丝路驼铃", "草原上的星星", "+") }
        assertFalse(shelf.isManage)
    }

    /** A book opens the reader at its first chapter, next shows the second; the reading task bar counts reading time. */
    @Test
    fun bookOpensReaderWhichCountsReadingTime() {
        // The shelf holds only book 1.
        loginNewUser("1")
        val shelf = openShelf()
        assertEquals(listOf("草原上的星星", "+"), shelf.titles())
        shelf.list.rows[0].performClick()
        // Robolectric records the started intent instead of launching it; the reader is built from
        // that intent next.
        val intent = shadowOf(shelf.requireActivity()).nextStartedActivity
        assertEquals(ReadActivity::class.java.name, intent.component!!.className)

        val controller = Robolectric.buildActivity(ReadActivity::class.java, intent).setup()
        val reader = controller.get()
        fun title() = reader.findViewById<TextView>(R.id.tvTitle).text.toString()
        waitUntil { title() == "第一章 夜空" }
        // The previous button is disabled on the first chapter, and add-to-shelf is GONE because
        // this book is already on the shelf.
        assertFalse(reader.findViewById<View>(R.id.tvPrevChapter).isEnabled)
        assertEquals(View.GONE, reader.findViewById<View>(R.id.tvAddShelf).visibility)
        reader.findViewById<View>(R.id.tvNextChapter).performClick()
        waitUntil { title() == "第二章 远行" }
        assertEquals("天刚亮，他赶着羊群向远方出发，想找到星星落下的地方。", reader.findViewById<TextView>(R.id.tvContent).text.toString())

        // Giving the window focus starts the counting that the bar shows.
        controller.windowFocusChanged(true)
        val bar = reader.findViewById<TaskReadProgressView>(R.id.trpvRead)
        val progress = bar.findViewById<RoundProgressBar>(R.id.rrpbProgress)
        // The bar's maximum is 5 * 60 = 300; waiting for at least 2 shows that the count advances.
        waitUntil { progress.maxValue == 5 * 60 && progress.progress >= 2 }
        assertEquals(View.VISIBLE, bar.visibility)
        // The seconds reach the bar through the main thread only, so none arrive while it is busy.
        val shown = progress.progress
        Thread.sleep(1500)
        assertEquals(shown, progress.progress)
        // Losing focus stops the count.
        controller.windowFocusChanged(false)
        val stopped = progress.progress
        Thread.sleep(1500)
        // The bound allows for one tick that was already on its way when focus was lost.
        assertTrue(progress.progress <= stopped + 1)
    }

    /**
     * Starts the reader through its own startActivity helper from a MainActivity and builds the
     * recorded intent, so the extras are those the app itself sends.
     */
    private fun read(bookId: String): ActivityController<ReadActivity> {
        val host = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ReadActivity.startActivity(host, bookId)
        return Robolectric.buildActivity(ReadActivity::class.java, shadowOf(host).nextStartedActivity).setup()
    }

    private fun ReadActivity.title() = findViewById<TextView>(R.id.tvTitle).text.toString()

    /**
     * The reader puts its book on the shelf (a guest is sent to log in); the shelf marks the books
     * with chapters left to read and opens a book where its reading stopped.
     */
    @Test
    fun readerAddsToShelfAndShelfResumesReading() {
        // No login has been made in this test yet, so this reader is opened as a guest.
        val guest = read("4").get()
        waitUntil { guest.title() == "第一章 晾房" }
        guest.findViewById<View>(R.id.tvAddShelf).performClick()
        // A guest's tap on add-to-shelf starts the quick login screen instead.
        assertEquals(QuickLoginActivity::class.java.name, shadowOf(guest).nextStartedActivity.component!!.className)

        // This user's shelf starts with book 3 only.
        val user = loginNewUser("3")
        val reader = read("4").get()
        waitUntil { reader.title() == "第一章 晾房" }
        reader.findViewById<View>(R.id.tvNextChapter).performClick()
        waitUntil { reader.title() == "第二章 客人" }
        // Book 4 has two chapters, so next is disabled on the second and previous is enabled.
        assertFalse(reader.findViewById<View>(R.id.tvNextChapter).isEnabled)
        assertTrue(reader.findViewById<View>(R.id.tvPrevChapter).isEnabled)
        reader.findViewById<View>(R.id.tvAddShelf).performClick()
        waitUntil { reader.findViewById<View>(R.id.tvAddShelf).visibility == View.GONE }
        // The added book is appended after the existing one on the server.
        assertEquals(listOf("3", "4"), NovelRoutes.shelves[user.id])

        val shelf = openShelf()
        // Newest first: book 4, then book 3, then the add-book tile.
        assertEquals(listOf("葡萄园的夏天", "丝路驼铃", "+"), shelf.titles())
        // Only book 3 shows the red point; book 4 was read to its last chapter, book 3 not at all.
        assertEquals(listOf(View.GONE, View.VISIBLE), shelf.list.rows.take(2).map { it.findViewById<View>(R.id.iv_red_point).visibility })
        shelf.list.rows[0].performClick()
        val resumed = Robolectric.buildActivity(ReadActivity::class.java, shadowOf(shelf.requireActivity()).nextStartedActivity).setup().get()
        // Book 4 reopens at chapter two, where reading stopped.
        waitUntil { resumed.title() == "第二章 客人" }
    }
}

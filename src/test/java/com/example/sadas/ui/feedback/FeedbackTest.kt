/*
 * Robolectric tests drive the help centre, the feedback form and the feedback history against the
 * local test server. `FeedbackRoutes.feedbacks` holds what the server stored, and
 * `FeedbackRoutes.reply` attaches a reply that the history screen then shows. `pickPicture` and
 * `submitWhenUploaded` model the user's steps on the form: pick an image through a faked result,
 * wait for uploads to end, then submit once. Row lookups need a layout pass first, so each test
 * lays out the window before searching a list's rows.
 */
package com.example.sadas.ui.feedback

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.sadas.R
import com.example.sadas.allViews
import com.example.sadas.layOut
import com.example.sadas.rows
import com.example.sadas.server.FeedbackRoutes
import com.example.sadas.startServer
import com.example.sadas.ui.web.WebActivity
import com.example.sadas.utils.putSpValue
import com.example.sadas.view.SadaEditTextView
import com.example.sadas.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FeedbackTest {

    @Before
    fun setUp() = startServer()

    /**
     * `text` is a CharSequence, so it is turned into a String for exact comparison.
     */
    private fun TextView.textOf() = text.toString()

    /**
     * The first laid-out row with any descendant TextView reading exactly [text]; throws if no row
     * matches.
     */
    private fun RecyclerView.rowWithText(text: String): View =
        rows.first { row -> row.allViews().any { it is TextView && it.textOf() == text } }

    /** Categories and questions from the server; a category shows its questions; a question opens its page. */
    @Test
    fun helpCentreShowsCategoriesAndOpensAQuestion() {
        val activity = Robolectric.buildActivity(HelpCenterActivity::class.java).setup().get()
        val titles = activity.findViewById<RecyclerView>(R.id.rvHelpTitle)
        val questions = activity.findViewById<RecyclerView>(R.id.rvHelpList)
        // Three categories and the first category's two questions have arrived from the server.
        waitUntil { titles.adapter!!.itemCount == 3 && questions.adapter!!.itemCount == 2 }

        // Rows exist only after layout, so the window is laid out again after each change to the
        // lists.
        activity.window.decorView.layOut()
        titles.rowWithText("会员问题").performClick()
        // The question list reloads for the chosen category; waiting for the expected question
        // confirms it did.
        waitUntil { (questions.adapter as com.chad.library.adapter.base.BaseQuickAdapter<*, *>).data.any { (it as com.example.sadas.api.domain.HelpItemData).name == "如何开通会员？" } }

        activity.window.decorView.layOut()
        questions.rowWithText("如何开通会员？").performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(WebActivity::class.java.name, started.component!!.className)
        // The question page's URL ends with id 201.
        assertTrue(started.getStringExtra("url_key")!!.endsWith("help/page?id=201"))
    }

    /** The feedback row with its unread dot; the service row without WeChat tells the user. */
    @Test
    fun helpCentreFeedbackRowAndServiceRow() {
        // The unread flag is set before the screen opens, so the red dot shows on creation.
        putSpValue("feedback_reply_unread_key", true)
        val activity = Robolectric.buildActivity(HelpCenterActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.vRedPoint).visibility)

        activity.findViewById<View>(R.id.rlFeedback).performClick()
        assertEquals(ProblemFeedbackActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        activity.findViewById<View>(R.id.rlService).performClick()
        // The Robolectric package manager has no WeChat installed, so the service row shows this
        // toast instead.
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast())
    }

    private fun pickPicture(activity: Activity, bytes: ByteArray) {
        // A temp file holds the picture bytes; its file Uri is returned as the picker's result.
        val file = File.createTempFile("pic", ".jpg").apply { writeBytes(bytes) }
        activity.window.decorView.layOut()
        val pics = activity.findViewById<RecyclerView>(R.id.rvPic)
        // The first row starts the picker for a result, also after pictures have been added.
        pics.rows.first().performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        // Answers the picker request with RESULT_OK and the file, as if the user had chosen it.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // One second lets the upload start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** Waits until no picture is uploading, then submits once; the page closes on success. */
    private fun submitWhenUploaded(activity: Activity) {
        // Waits until no visible upload progress bar is left.
        waitUntil {
            activity.window.decorView.allViews().none { it.id == R.id.pbUpload && it.isShown }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        activity.findViewById<View>(R.id.tvSubmit).performClick()
        // The form finishes only on a successful submit.
        waitUntil { activity.isFinishing }
    }

    /** Empty text is refused; text, contact and two uploaded pictures are stored by the server. */
    @Test
    fun feedbackIsRefusedWhenEmptyAndStoredWithPictures() {
        val controller = Robolectric.buildActivity(ProblemFeedbackActivity::class.java).setup()
        val activity = controller.get()
        val content = activity.findViewById<SadaEditTextView>(R.id.etContent)
        val submit = activity.findViewById<TextView>(R.id.tvSubmit)

        // Blank input keeps the button disabled, yet a click still reaches the listener and shows
        // the empty-content toast.
        content.setText("   ")
        assertFalse(submit.isEnabled)
        submit.performClick()
        assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast())

        pickPicture(activity, byteArrayOf(1, 2, 3))
        pickPicture(activity, byteArrayOf(4, 5, 6))
        val picCount = activity.findViewById<TextView>(R.id.tvPicCurrent)
        // The counter reads "2" once both pictures are added.
        waitUntil { picCount.textOf() == "2" }
        // Counting the entries first lets `drop(before).single()` find exactly the one new
        // feedback, whatever earlier tests stored.
        val before = FeedbackRoutes.feedbacks.size
        content.setText("播放时没有声音")
        activity.findViewById<SadaEditTextView>(R.id.etContact).setText("13800000000")
        submitWhenUploaded(activity)

        val stored = FeedbackRoutes.feedbacks.drop(before).single()
        assertEquals("播放时没有声音", stored.content)
        assertEquals("13800000000", stored.contact)
        assertEquals(2, stored.images.size)
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast())
    }

    /** A failed picture blocks submitting until it is deleted. */
    @Test
    fun deletingTheFailedPictureAllowsSubmitting() {
        val activity = Robolectric.buildActivity(ProblemFeedbackActivity::class.java).setup().get()
        pickPicture(activity, byteArrayOf(7, 8))
        pickPicture(activity, ByteArray(0)) // an empty file: the server refuses it
        waitUntil { ShadowToast.getTextOfLatestToast() == "图片上传失败，请删除后重新上传" }
        activity.findViewById<SadaEditTextView>(R.id.etContent).setText("反馈")
        val submit = activity.findViewById<TextView>(R.id.tvSubmit)
        // The submit is tried with the failed picture still in the list and is refused with the
        // same toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        submit.performClick()
        assertEquals("图片上传失败，请删除后重新上传", ShadowToast.getTextOfLatestToast())

        activity.window.decorView.layOut()
        val pics = activity.findViewById<RecyclerView>(R.id.rvPic)
        // The last row is the picture picked last, the failed one; deleting it leaves only the
        // uploaded picture.
        pics.rows.last().findViewById<ImageView>(R.id.ivDelete).performClick()
        submitWhenUploaded(activity)
    }

    /** Own feedback with the service's reply; the reply link opens its page; a picture opens large. */
    @Test
    fun historyShowsFeedbackWithReply() {
        val form = Robolectric.buildActivity(ProblemFeedbackActivity::class.java).setup().get()
        form.findViewById<SadaEditTextView>(R.id.etContent).setText("无法登录")
        pickPicture(form, byteArrayOf(9, 9, 9))
        submitWhenUploaded(form)
        val sent = FeedbackRoutes.feedbacks.last()
        // The reply goes to the feedback just sent and carries a link.
        FeedbackRoutes.reply(sent.id, "请更新到最新版本", url = "http://127.0.0.1:8881/help/page?id=101")

        val activity = Robolectric.buildActivity(ProblemFeedbackHistoryActivity::class.java).setup().get()
        val records = activity.findViewById<RecyclerView>(R.id.rvFeedbackRecords)
        waitUntil { records.adapter!!.itemCount == 1 }
        activity.window.decorView.layOut()
        val row = records.rows.single()
        assertEquals("无法登录", row.findViewById<TextView>(R.id.tvFeedbackContent).textOf())
        assertEquals("请更新到最新版本", row.findViewById<TextView>(R.id.tvReplayContent).textOf())
        assertEquals(1, row.findViewById<RecyclerView>(R.id.rvPic).adapter!!.itemCount)

        row.findViewById<View>(R.id.ivLink).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(WebActivity::class.java.name, started.component!!.className)
        assertEquals("http://127.0.0.1:8881/help/page?id=101", started.getStringExtra("url_key"))

        // Tapping a picture shows the large view; back then hides it and leaves the activity
        // running.
        row.findViewById<RecyclerView>(R.id.rvPic).rows.single().performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ivDetail).visibility)
        activity.onBackPressed()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ivDetail).visibility)
        assertFalse(activity.isFinishing)
    }
}

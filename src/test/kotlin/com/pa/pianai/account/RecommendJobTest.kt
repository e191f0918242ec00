/*
 * Checks the daily recommendation screen for a new female account. The test reads the card count
 * from the "(1/n)" title and answers each card with the same question. It then expects
 * MainActivity, one server answer for each recommended user, a matching private IM message to
 * each, and today's date in recommendDate. A second test shows that an empty list and a rejected
 * token both lead to MainActivity.
 */
package com.pa.pianai.account

import com.pa.pianai.app.activity.MainActivity
import com.pa.pianai.app.activity.RecommendActivity
import com.pa.pianai.idleUntil
import com.pa.pianai.lastToast
import com.pa.pianai.launch
import com.pa.pianai.model.bean.Token
import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.nextStarted
import com.pa.pianai.startServer
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.utils.PreferenceUtils
import com.pa.pianai.viewsWithText
import io.rong.imkit.RongIM
import io.rong.imlib.ImStore
import io.rong.imlib.model.Conversation
import io.rong.message.TextMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.server.StubServer
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class RecommendJobTest {
    @Before
    fun setUp() = startServer()

    @Test
    fun answersEachCardThenSendsQuestionsAndOpensMain() {
        val woman = freshAccount(Gender.Female)
        // Connects IM so the messages sent from the cards land in ImStore, where the assertions
        // read them.
        RongIM.connect(woman.imToken!!.token, null)
        val screen = launch(RecommendActivity::class.java)
        val root = screen.window.decorView
        var cards = 0
        // The number of cards is not known ahead, so the title is probed for totals 1 to 9; cards
        // stays 0 while the list loads.
        idleUntil { cards = (1..9).firstOrNull { viewsWithText(root, "缘分推荐(1/$it)").isNotEmpty() } ?: 0; cards > 0 }

        for (i in 1..cards) {
            assertEquals(1, viewsWithText(root, "缘分推荐($i/$cards)").size)
            // The last visible match is taken because earlier cards may still be in the view tree.
            viewsWithText(root, "你相信一见钟情吗?").last { it.isShown }.performClick()
            // Gives the card transition time to finish before the next title is checked.
            passTime(600)
        }
        assertEquals(MainActivity::class.java.name, nextStarted(screen).component?.className)

        val answers = synchronized(StubServer.lock) { StubServer.users[woman.id]!!.answers.toList() }
        assertEquals(cards, answers.map { it.second }.distinct().size)
        // The test expects each question id to be the user id times 10 plus 2; for example, user
        // 10003 gives question 100032.
        answers.forEach { (question, user) ->
            assertEquals(user * 10 + 2, question)
            assertTrue(ImStore.messages(Conversation.ConversationType.PRIVATE, user.toString())
                    .any { (it.content as? TextMessage)?.content == "你相信一见钟情吗?" })
        }
        val day = SimpleDateFormat("yyyy-MM-dd")
        assertEquals(day.format(Date()), day.format(PreferenceUtils.recommendDate))
    }

    @Test
    fun emptyOrFailedListGoesToMain() {
        val woman = freshAccount(Gender.Female)
        // Marking every user as already greeted leaves nobody to recommend.
        synchronized(StubServer.lock) { StubServer.users[woman.id]!!.greeted.addAll(StubServer.users.keys) }
        val empty = launch(RecommendActivity::class.java)
        assertEquals(MainActivity::class.java.name, nextStarted(empty).component?.className)
        assertTrue(empty.isFinishing)
        // With no card loaded, the title shows no count.
        assertEquals(1, viewsWithText(empty.window.decorView, "缘分推荐").size)

        AppUtils.token = Token("Bearer", "no-such-token", "x", 1)
        val failed = launch(RecommendActivity::class.java)
        assertEquals(MainActivity::class.java.name, nextStarted(failed).component?.className)
        assertEquals("加载推荐列表失败", lastToast())
    }
}

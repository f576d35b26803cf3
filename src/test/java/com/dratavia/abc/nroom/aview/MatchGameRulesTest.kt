/*
 * Exercises the multi-match drag game on a bare activity: two source images, cat and dog, sit on a
 * course board, and the game parsed from the JSON action has two target houses. Touch events sent
 * to the board drag a source onto a target. The replay callback records each move's matchType, and
 * the finish callback records the feedback type. The test checks three things: a wrong drop is
 * refused and the source returned, a right drop keeps it on the target, and the game finishes and
 * leaves the board only once both sources are placed.
 */
package com.dratavia.abc.nroom.aview

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.RelativeLayout
import com.dratavia.abc.bean.pojo.Action
import com.dratavia.abc.nroom.other.ReplayCallback
import com.dratavia.abc.utils.SoundPlayer
import com.dratavia.abc.view.CourseImageView
import com.dratavia.abc.view.CourseRelativeLayout
import com.dratavia.core.AppSession
import com.dratavia.eventually
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MatchGameRulesTest {
    /**
     * Target positions are fractions of the board size and target sizes are in pixels; each rule
     * pairs a source id with its house. The success feedback type right is what the finish
     * callback is expected to receive.
     */
    private val game = """{"actionID": "m1", "objectID": "Student_", "actionType": "MutiMatchGameInteraction_", "detail": {
        "srcObjs": [{"id": "cat", "bigImage": "cat"}, {"id": "dog", "bigImage": "dog"}],
        "dstObjs": [{"id": "catHouse", "pos": {"x": 0.1, "y": 0.5}, "size": {"width": 80, "height": 80}},
                    {"id": "dogHouse", "pos": {"x": 0.6, "y": 0.5}, "size": {"width": 80, "height": 80}}],
        "matchRules": [{"src": "cat", "dst": "catHouse"}, {"src": "dog", "dst": "dogHouse"}],
        "feedbacks": {"succ": {"type": "right", "info": ""}, "timeout": {"type": "timeout", "time": 120},
                      "countdown": {"time": 5, "pos": {"x": 0, "y": 0}, "resourceID": "countdown.json"}}}}"""

    @Test
    fun aSourceStaysOnlyOnItsOwnTargetAndTheGameFinishesWhenEverySourceIsPlaced() {
        // Polls until SoundPlayer has its attach sound id before any game is built.
        eventually("the game's sounds loaded") { SoundPlayer.attachSoundId != null }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val board = CourseRelativeLayout(activity)
        activity.setContentView(board)
        // Each source is 40 by 40 at y 10, with x at 10 + 60 * index: 10 for the cat and 70 for
        // the dog.
        val sources = listOf("cat", "dog").mapIndexed { i, id ->
            CourseImageView(activity).apply { layoutParams = RelativeLayout.LayoutParams(40, 40); x = 10f + 60 * i; y = 10f }
                .also { board.addImage("/course/", id, it) }
        }
        val moves = mutableListOf<String>()
        val finished = mutableListOf<String>()
        // Only replay reports of type MATCH_REPLAY_MOVE are kept, each reduced to its matchType,
        // so moves lists the outcome of each drop in order.
        val match = MutiMatchGame(activity, "/course/", AppSession.getGson().fromJson(game, Action::class.java), 1f, false, object : ReplayCallback {
            override fun onReplayReport(tag: String, type: String, time: Double, data: String) {
                if (type == "MATCH_REPLAY_MOVE") moves.add(JSONObject(data).getString("matchType"))
            }
            override fun onReplayExit() {}
        }) { type, _, _, _ -> finished.add(type) }
        board.addView(match)
        // Idling lets the board lay out, giving it the width and height that drag positions are
        // computed from.
        shadowOf(Looper.getMainLooper()).idle()

        /** The child drags [source] by its middle and lets go at the middle of the target at [pos] (80 x 80). */
        fun drag(source: CourseImageView, pos: Float) {
            val fromX = source.x + 20; val fromY = source.y + 20
            // The drop point is the target's top-left plus 40, half its 80 size; for pos 0.6 on a
            // board 1000 wide, toX is 640.
            val toX = pos * board.width + 40; val toY = 0.5f * board.height + 40
            val t = SystemClock.uptimeMillis()
            // Down, move and up share one down time and are 100 ms apart, so the board sees them
            // as a single drag gesture.
            board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0))
            board.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, toY, 0))
            board.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, toX, toY, 0))
        }

        // The cat dropped on the dog's house is no pair: it goes back where it was.
        drag(sources[0], 0.6f)
        eventually("the wrong pair refused", seen = { moves }) { moves == listOf("error") && sources[0].x == 10f }
        // The cat on its own house stays; the game goes on while the dog is left.
        drag(sources[0], 0.1f)
        eventually("the cat placed", seen = { moves }) { moves.size == 2 }
        assertEquals("succ", moves[1])
        // A placed source snaps to the target's left edge, 0.1 of the board width, not to the drop
        // point.
        assertEquals(0.1f * board.width, sources[0].x)
        // A second of main-looper time is run to show that the game does not finish while the dog
        // is still unplaced.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertEquals(emptyList<String>(), finished)
        // The dog on its house: every source is placed, the game finishes with its success feedback and leaves the board.
        drag(sources[1], 0.6f)
        eventually("the game finished", seen = { moves }) { finished.isNotEmpty() }
        // drop(1) skips the refused first move, leaving one success for each source.
        assertEquals(listOf("succ", "succ"), moves.drop(1))
        assertEquals(listOf("right"), finished)
        // A null parent shows that the game view removed itself from the board once it finished.
        assertNull(match.parent)
    }
}

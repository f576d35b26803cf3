package com.dratavia.abc.bean.pojo

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LessonModelTest {
    private val gson = Gson()

    @Test
    fun readsTheServedLessonTimeline() {
        val json = javaClass.getResourceAsStream("/backend/lesson/timeline.json")!!.reader().readText()
        val lesson = gson.fromJson(json, DrataViaLesson::class.java)

        assertEquals("bg.png", lesson.background!!.resourceID)
        assertEquals(2, lesson.sceneList.size)
        val timeline = lesson.sceneList[0].timeline!!
        assertEquals(listOf("0", "n1"), timeline.links.map { it.source })
        assertEquals("300", timeline.links[1].delay)
        val action = timeline.nodes[0].actions[0]
        assertEquals("ShowPic_", action.actionType)
        assertEquals("image/word.png", action.detail.resourceID)
        assertEquals(0.3f, action.detail.pos.x)
        assertEquals(400f, action.detail.size.width)
    }

    @Test
    fun leavesAbsentPartsOfAJudgeResultNull() {
        val scene = gson.fromJson("{\"type\":\"succ\",\"resultInfo\":{\"score\":80}}", Scene::class.java)

        assertNull(scene.timeline)
        assertEquals(80f, scene.resultInfo!!.score)
        assertNull(scene.resultInfo!!.smileNum)
    }
}

package com.dratavia.module.gift

import com.dratavia.module.gift.bean.GiftLesson
import org.junit.Assert.assertEquals
import org.junit.Test

/** The order of a unit's stickers under its picture: the ones to place first, then locked ones, placed ones last. */
class GiftLessonOrderTest {
    private fun lesson(id: Int, locked: Boolean, finish: Boolean) = GiftLesson(id, "", id, locked, finish)

    private fun order(vararg lessons: GiftLesson) =
        lessons.sortedWith(GiftActivity.GiftAdapter.LessonStateComparator()).map { it.imageId }

    @Test
    fun stickersToPlaceComeFirstThenLockedOnesThenPlacedOnes() {
        assertEquals(listOf(2, 4, 3, 1), order(lesson(1, false, true), lesson(2, false, false), lesson(3, true, false), lesson(4, false, false)))
    }

    @Test
    fun aLockedStickerStaysWithTheLockedOnesEvenWhenFinished() {
        assertEquals(listOf(2, 1, 3), order(lesson(1, true, true), lesson(2, false, false), lesson(3, false, true)))
    }
}

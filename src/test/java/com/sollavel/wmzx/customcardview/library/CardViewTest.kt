package com.sollavel.wmzx.customcardview.library

import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Rect
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.test.core.app.ApplicationProvider
import com.dratavia.abc.huawei.R
import com.sollavel.wmzx.cardviewlibrary.impl.RoundRectDrawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CardViewTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun inflatedCardHasRoundedWhiteBackgroundAndElevation() {
        val card = LayoutInflater.from(context).inflate(R.layout.layout_cardview, FrameLayout(context), false) as CardView
        card.radius = 24f
        card.setCardElevation(5f)

        assertEquals(24f, card.radius)
        assertEquals(5f, card.elevation)
        assertTrue(card.clipToOutline)
        assertEquals(0, card.paddingTop)

        val background = card.background as RoundRectDrawable
        assertEquals(Color.WHITE, background.color.defaultColor)
        background.setBounds(0, 0, 200, 100)
        val outline = Outline()
        background.getOutline(outline)
        val rect = Rect()
        assertTrue(outline.getRect(rect))
        assertEquals(Rect(0, 0, 200, 100), rect)
        assertEquals(24f, outline.radius)
    }
}

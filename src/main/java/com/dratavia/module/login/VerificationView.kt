/*
 * A row of one-digit numeric EditText fields (textCount of them, 4 by default) under a full-size
 * overlay view that takes taps, used to enter a verification code. Each field reports to this view
 * as TextWatcher and key listener. Every text change runs updateInputState, which passes the
 * joined digits to listener and enables and focuses fields up to the first empty one; once all are
 * filled, it disables them and hides the keyboard. DEL clears digits through deleteLastChar, and
 * overlay taps go to refreshFocus. Child indices 0 until textCount are the fields and index
 * textCount is the overlay, an order every method relies on.
 */
package com.dratavia.module.login

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.JvmOverloads

class VerificationView
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ViewGroup(context, attrs, defStyleAttr), TextWatcher, View.OnKeyListener{

    // Walks the fields from last to first and clears the first one holding a digit. The clear
    // fires afterTextChanged, so updateInputState then moves the focus to the first empty field.
    private fun deleteLastChar() {
        for((index,edit) in (textCount - 1 downTo 0).map {
            Pair(it, getChildAt(it) as EditText)
        }) {
            if (edit.text.length == 1) {
                edit.setText("")
                break
            }
        }
    }

    // Raw sizes from the measure specs, saved by onMeasure and divided up by onLayout.
    private var measuredHeight = 0
    private var measuredWidth = 0

    private val density = resources.displayMetrics.density

    private var textSize: Float = 0f
    // Number of digit fields; the overlay child sits at this index.
    private var textCount: Int = 4
    private var backgroundColor = Color.BLACK
    private var textColor = Color.BLACK
    private var backgroundResId = 0
    private var cursorDrawableResId = 0
    private var autoShowInputBoard = true

    // Fixed cell width in pixels from vWidth, used only when widthPercent is 1; a value of 0 makes
    // onLayout fall back to square cells as wide as the view is tall.
    private var width = 0f


    // Share of the view width that the cells fill together when not 1; for example, 0.8 on a 400
    // px view with 4 cells gives 80 px cells.
    private var widthPercent = 0f

    private var lineColor = Color.BLACK
    private var lineHeight = 0f

    init {
        textSize = 18 * density
        textCount = 4
        backgroundColor = Color.BLACK
        textColor = Color.BLACK
        autoShowInputBoard = true

        // Attribute values override the defaults set above, and the typed array is recycled once
        // read.
        context.obtainStyledAttributes(attrs, R.styleable.VerificationView).apply {

            textSize = getDimension(R.styleable.VerificationView_vTextSize, 18 * density)
            textCount = getInteger(R.styleable.VerificationView_vTextCount, 4)
            backgroundResId = getResourceId(R.styleable.VerificationView_vBackgroundResource, 0)
            backgroundColor = getColor(R.styleable.VerificationView_vBackgroundColor, Color.BLACK)
            textColor = getColor(R.styleable.VerificationView_vTextColor, Color.BLACK)
            cursorDrawableResId = getResourceId(R.styleable.VerificationView_vCursorDrawable, 0)
            autoShowInputBoard = getBoolean(R.styleable.VerificationView_vAutoShowInputBoard, true)
            width = getDimension(R.styleable.VerificationView_vWidth, 0f)
            widthPercent = getFloat(R.styleable.VerificationView_vWidthPercent, 1f)
            lineColor = getColor(R.styleable.VerificationView_vLineColor, Color.BLACK)
            lineHeight = getDimension(R.styleable.VerificationView_vLineHeight, 1f)
            recycle()
        }

        setWillNotDraw(false)

        (0 until textCount).forEach {
            addView(EditText(context).apply {
                gravity = Gravity.CENTER
                includeFontPadding = false
                // Black counts as no background color, and a background resource, when given,
                // replaces the color drawable.
                if(backgroundColor != Color.BLACK)
                    background = ColorDrawable(backgroundColor)
                includeFontPadding = false

                if(backgroundResId != 0)
                    setBackgroundResource(backgroundResId)

                setEms(1)
                if(cursorDrawableResId != 0) {
                    // No public setter for the cursor drawable here, so the private field is set by reflection
                    try {
                        val field = TextView::class.java.getDeclaredField("mCursorDrawableRes")
                        field.isAccessible = true
                        field.set(this, cursorDrawableResId)
                    } catch (e: Throwable) {
                    }
                }
                inputType = InputType.TYPE_CLASS_NUMBER
                setTextColor(textColor)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, this@VerificationView.textSize)
                addTextChangedListener(this@VerificationView)
                setOnKeyListener(this@VerificationView)
                // The index tag lets onKey tell whether a key came from the last field.
                tag = it
                // Each field holds at most one digit, so the joined text reaches textCount
                // characters only when every field is filled.
                filters = arrayOf( InputFilter.LengthFilter(1))
            })
        }



        // Overlay covering all digit fields; taps on it go to refreshFocus()
        addView(View(context).apply {
            setOnClickListener { refreshFocus() }
        })


    }

    // Whether the last field was empty before the latest text change; beforeTextChanged records it
    // and onKey reads it.
    private var lastEmpty = true

    // Called on every update with the joined digits and whether all textCount fields are filled.
    var listener: ((String,alldone: Boolean) -> Unit)? = null
    var finish: ((String) -> Unit)? = null

    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {

        // Acts only on DEL key-up and returns false, so the field still handles the key itself.
        if(keyCode == KeyEvent.KEYCODE_DEL) {
            if(event?.action == KeyEvent.ACTION_UP) {
                // A DEL that just removed the last field's own digit finds lastEmpty false and
                // clears nothing more. A DEL on an already empty last field clears the previous
                // filled one. Setting lastEmpty back to true lets the next DEL step back a field.
                if(v?.tag == textCount - 1) {
                    if(lastEmpty)
                        deleteLastChar()
                    lastEmpty = true
                } else {
                    deleteLastChar()
                }
            }

        }
        return false
    }

    override fun afterTextChanged(s: Editable?) {
        synchronized(this) {
            updateInputState()
        }
    }

    // Runs for every field, but it only records the state of the last field.
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        val last = getChildAt(textCount - 1) as EditText
        lastEmpty = last.text.length == 0
    }
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }



    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {

        // Cell width is widthPercent of the view split across the cells, or else the fixed vWidth.
        val itemWidth = if(widthPercent != 1f) {
             widthPercent * measuredWidth / textCount
        } else {
            width
        }

        val w1 = if(itemWidth != 0f) {
            itemWidth.toInt()
        } else {
            measuredHeight
        }

        // Leftover width is spread between the cells with integer division. For example, 400 px
        // with four 80 px cells gives (400 - 320) / 3 = 26 px, so the cells start at 0, 106, 212
        // and 318.
        val gap = (measuredWidth - (w1 * textCount)) / (textCount - 1)

        (0 until textCount).forEach {

            val view = getChildAt(it) as EditText

            val lp = getChildAt(0).layoutParams

            lp.width = w1
            // Each cell takes the full view height.
            lp.height = measuredHeight
            getChildAt(it).layoutParams = lp

            val x1 = (w1 + gap) * it
            view.layout(x1, 0, x1 + w1, measuredHeight)
        }
        // The overlay is the last child and spans the whole view, so it lies over the fields and
        // receives taps first.
        getChildAt(textCount).layout(0, 0, measuredWidth, measuredHeight)

    }

    // Makes the field focusable, focuses it, and asks the input method to show the soft keyboard
    // for it.
    private fun showKeyboard(text: EditText) {
        text.isFocusable = true
        text.isFocusableInTouchMode = true
        text.requestFocus()

        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(text, 0)


    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if(autoShowInputBoard) {
            // Focuses the first empty field and raises the keyboard 200 ms after attachment.
            postDelayed({ updateInputState() }, 200)
        }
    }

    private fun updateInputState() {
        val text = StringBuffer()
        (0 until textCount).forEach {
            text.append((getChildAt(it) as EditText).text.toString())
        }
        listener?.invoke(text.toString(), text.length == textCount)
        // Enable fields up to the first empty one and move the focus there
        (0 until textCount).forEach {
            val item = (getChildAt(it) as EditText).apply {
                isEnabled = true
            }
            // The first empty field gets the focus and the method returns there, leaving later
            // fields' enabled state as it was.
            if(item.text.isEmpty()) {
                showKeyboard(item)
                item.isCursorVisible = true
                return
            }
        }

        // Reached only when no field is empty: all fields are disabled, the keyboard is hidden and
        // the focus is cleared, so editing resumes only through refreshFocus or reset.
        val last = (getChildAt(textCount - 1) as EditText)
        if(last.text.isNotEmpty()) {
            (0 until textCount).forEach {
                (getChildAt(it) as EditText).isEnabled = false
            }
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(last.windowToken, 0)
            last.isCursorVisible = false
            last.clearFocus()
        }


    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The spec sizes are kept as given, whatever the spec mode, for onLayout to divide.
        measuredWidth = MeasureSpec.getSize(widthMeasureSpec)
        measuredHeight = MeasureSpec.getSize(heightMeasureSpec)
        measureChildren(widthMeasureSpec, heightMeasureSpec)
    }

    fun reset() {
        (0 until textCount).forEach {
           (getChildAt(it) as EditText).let {
               // The watcher is detached while clearing, so updateInputState runs once at the end
               // rather than once per field.
               it.removeTextChangedListener(this)
               it.setText("")
               it.addTextChangedListener(this)
           }
        }
        updateInputState()
    }

    private fun refreshFocus() {
        val last = getChildAt(textCount - 1) as EditText
        // After completion all fields are disabled, so a tap re-enables only the last field and
        // raises the keyboard on it, letting the code be edited from its end; otherwise the tap
        // focuses the first empty field.
        if(last.text.isNotEmpty()) {
            last.apply {
                isEnabled = true
                showKeyboard(this)
                isCursorVisible = true
            }
        } else {
            updateInputState()
        }
    }

}

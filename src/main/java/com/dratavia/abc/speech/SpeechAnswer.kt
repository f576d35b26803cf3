/*
 * Base answer that holds a reply string and JSON params seeded with the parent's name.
 */
package com.dratavia.abc.speech

import com.dratavia.abc.utils.JsonHelper

open class SpeechAnswer(val parentName: String, val answer: String = "") {
    protected val params = JsonHelper().put("from", parentName)
}

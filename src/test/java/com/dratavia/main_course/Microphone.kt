package com.dratavia.main_course

import com.dratavia.abc.speech.ToneMicrophone
import org.robolectric.shadows.ShadowAudioRecord

/** A child saying "aaa" into the microphone: a 440 Hz tone of 16 kHz 16-bit mono PCM, delivered in real time. */
fun speakIntoMicrophone() = ShadowAudioRecord.setSource(ToneMicrophone)

package com.dratavia.abc.bean.pojo

/**
 * An audio file under resource/audio.
 */
class Audio(var resourceID: String)

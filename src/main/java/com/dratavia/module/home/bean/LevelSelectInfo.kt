/*
 * Immutable display data: word, sentence and feature each carry a number, units and name, all
 * stored as Strings.
 */
package com.dratavia.module.home.bean

data class LevelSelectInfo(val title: String, val subTitle: String, val wordNum: String,
                           val wordUnits: String, val wordName: String, val sentenceNum: String,
                           val sentenceUnits: String, val sentenceName: String, val featureNum: String,
                           val featureUnits: String, val featureName: String)

package com.dratavia.abc.bean.pojo

import com.dratavia.abc.bean.AnswerDetail
import com.dratavia.abc.bean.AnswerHit
import com.dratavia.abc.bean.DisappearEffect
import com.dratavia.abc.bean.DownButton
import com.dratavia.abc.bean.OpsWords
import com.dratavia.abc.bean.SpeechService
import com.dratavia.abc.bean.UnisoundPhonics

/**
 * The parameters of an action; each action type reads its own few. fatherID is set when the
 * action is handed out.
 */
class ActionDetail(
    var fatherID: String,
    var resourceID: String,
    var resourceIDs: List<String>,
    var url: String,
    var voiceUrl: String,
    var pos: Pos,
    var size: Size,
    var noShow: Int,
    var isRound: Int,
    var animType: Int,
    var showEffects: ShowEffects,
    var zoomEffects: ZoomEffects,
    var disappearEffect: DisappearEffect,
    var courseTeacherExchange: Int,
    var sayNameTime: List<Long>,
    var timeline: Timeline,
    var judgeFunction: String,
    var retryTimes: Int,
    var feedbacks: Feedbacks,
    var countdown: Long,
    var answer: String,
    var answer2: String,
    var answerDetail2: AnswerDetail,
    var speechServices2: List<SpeechService>,
    var isPhonics: String,
    var unisound_phonics: UnisoundPhonics,
    var tail_interval: Double,
    var showText: String,
    var resultInfo: ResultInfo,
    var is_markGreen: Int,
    var hits: List<AnswerHit>,
    var hits_increased: List<AnswerHit>,
    var srcObjs: List<SrcObjs>,
    var dstObjs: List<DstObjs>,
    var matchRules: List<MatchRules>,
    var src: SrcObjs,
    var end_center_pos: Pos,
    var index: Int,
    var doneButton: DownButton,
    var restoreOption: Int,
    var cards: List<Cards>,
    var tapPoint: Pos,
    var letters: List<Letters>,
    var linepoints: List<Pos>,
    var sentence: String,
    var wrongWordIndex: IntArray,
    var opsWords: List<OpsWords>,
    var selectIndex: IntArray
)

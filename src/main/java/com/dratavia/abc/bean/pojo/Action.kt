package com.dratavia.abc.bean.pojo

/**
 * One action of a timeline node. objectID names the part of the room that plays it; jsonPath and
 * isFinished are run state.
 */
class Action(
    var actionID: String,
    var objectID: String,
    var actionType: String,
    var subActionType: String,
    var detail: ActionDetail,
    var knowledge: List<Knowledge>,
    var retryTimes: Int,
    var starSubject: Int?,
    var offsetTime: Float,
    var comment: String,
    var jsonPath: String,
    var isFinished: Boolean
)

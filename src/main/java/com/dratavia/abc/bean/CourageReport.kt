package com.dratavia.abc.bean

/**
 *学生的勇气报告，返回的实体
 */
data class CourageReport(var totalNum: Int,//总题数
                         var speechNum: Int,//开口回答的题数
                         var screenNum: Int,//上屏的题数
                         var knowledgeRatio: Int,//知识问答正确率
                         var integrals: Int,//积分
                         var starNum: Int,//星星
                         var medalIds: MutableList<Int>?)//勋章

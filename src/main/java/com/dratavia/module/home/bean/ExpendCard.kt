package com.dratavia.module.home.bean

//拓展卡牌bean类
data class ExpendCard(
    val imageUrl: String,  //卡牌封面图
    val engTitle: String,  //英文标题
    val chiTitle: String,  // 中文标题
    val pageUrl: String,  //详情页url
    val landscape: Boolean,  //点击后是否全屏
    val learningProgress: String,  //用户学习进度
    val levelList: List<String>,  //	拓展卡等级列表
    val introList: List<String>,  //拓展卡情介绍列表
    val sellPrice: String,  //售卖价格
    val originalPrice: String,  //原价
    val buySituation: String,  //购买情况
    val spellGroupText: String?  //文案
)

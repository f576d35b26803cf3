package com.dratavia.module.home.bean

//首页接口返回类
data class HomeEntity(
    val mainBanners: List<MainBanner>?,  //轮播图
    val howToUsed: HowToUsed, //新手指南
    val contactTeacher: ContactTeacher,  //联系老师
    val activityBanner: ActivityBanner,
    val homePageActivities: HomePageActivity
)

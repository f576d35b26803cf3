/*
 * Starts uploads in the caller's scope: registered beans whose job is null or not yet complete
 * upload one by one in a launched coroutine, while the given files upload in order in a separate
 * async coroutine, so both queues can run at once.
 */
package com.dratavia.module.basic.cos

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * 开始一个上传任务
 */
fun CoroutineScope.uploadFileToCos(vararg files: CosBean) {
    uploadFileToCos(files.toList())
}

/**
 * 开始一个队列的上传任务
 */
fun CoroutineScope.uploadFileToCos(files: Collection<CosBean>) {
    //如果注册了额外的cos任务，启动注册的任务
    if (CosBeanRegistry.getBeans().isNotEmpty()) {
        launch {
            //过滤掉已经完成的任务
            val beans = CosBeanRegistry.getBeans().filter { it.job == null || it.job?.isCompleted == false }
            //顺序执行已经存在的任务队列
            beans.forEach {
                it.upload()
            }
        }
    }

    //开始执行现有的任务队列
    async {
        files.forEach {
            it.upload()
        }
    }
}

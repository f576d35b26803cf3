package com.dratavia.abc.imageselect

import com.dratavia.module.basic.Net

object ImageUploadApiHolder {

    /**
     * Built once on first access from the shared basic Retrofit instance.
     */
    val api: ImageUploadApi = Net.basicRetrofit.create(ImageUploadApi::class.java)

}

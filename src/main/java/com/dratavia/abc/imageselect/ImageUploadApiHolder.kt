/*
 * Creates ImageUploadApi once, on first access, from EventTracker's shared Retrofit instance.
 */
package com.dratavia.abc.imageselect

import com.dratavia.module.basic.EventTracker

object ImageUploadApiHolder {

    val api: ImageUploadApi = EventTracker.retrofit.create(ImageUploadApi::class.java)

}

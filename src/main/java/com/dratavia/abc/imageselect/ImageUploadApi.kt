/*
 * Retrofit contract that sends one multipart part to course/app/upload_image as a suspend call.
 */
package com.dratavia.abc.imageselect

import okhttp3.MultipartBody
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface ImageUploadApi {

    @Multipart
    @POST("course/app/upload_image")
    suspend fun uploadImage(@Part part: MultipartBody.Part): UploadResult

}

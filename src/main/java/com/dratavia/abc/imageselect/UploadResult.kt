/*
 * Upload response; the activity treats code 200 as success and returns imageUrl.
 */
package com.dratavia.abc.imageselect

data class UploadResult(var code: Int, var msg: String, var imageUrl: String)

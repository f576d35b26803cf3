/*
 * Holds one certificate entry with mutable fields; only medalId and medalName may be null.
 */
package com.dratavia.abc.module.step.bean

data class CertificateInfo(var medalId:Int?,
                           var medalName:String?,
                           var certificateId:Int,
                           var msg:List<String>,
                           var certificateUrl:String,
                           var imagePath:String)

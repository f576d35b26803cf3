/*
 * Certificate record where medal id and name may be null.
 */
package com.dratavia.abc.bean

data class CertificateInfo(var medalId:Int?, var medalName:String?, var certificateId:Int,var msg:List<String>,var certificateUrl:String)

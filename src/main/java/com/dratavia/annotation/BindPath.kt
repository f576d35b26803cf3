/*
 * Runtime-retained class annotation carrying one name string, readable through reflection.
 */
package com.dratavia.annotation

@MustBeDocumented
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class BindPath(val name:String)

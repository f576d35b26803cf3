/*
 * A message-only Throwable, thrown when netLoading is called on a view that is not a ViewGroup.
 */
package com.dratavia.module.basic.extension

class BasicException(msg: String) : Throwable(msg)

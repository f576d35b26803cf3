package com.dratavia.module.basic

/**
 * 标记接口
 */
interface BasicMarker {
}

/*
 * Seven fixed action kinds; declaration order sets each constant's ordinal.
 */
package com.dratavia.module.basic.bean

enum class ActionType {
    C_PATH, WEB, C_STEP, C_MINE, LOGIN, VIDEO, SONG
}

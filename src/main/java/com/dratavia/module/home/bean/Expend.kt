/*
 * Groups a list of filter item strings with a list of ExpendCard themes.
 */
package com.dratavia.module.home.bean

data class Expend(val filterItems: List<String>, val themes: List<ExpendCard>) {
}

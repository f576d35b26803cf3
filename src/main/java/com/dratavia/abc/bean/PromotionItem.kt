/*
 * Describes one promotion entry; every field except landscape is nullable, so readers must
 * null-check.
 */
package com.dratavia.abc.bean

/**
 * buttonUrl alone is a val, so changing it needs copy().
 */
data class PromotionItem(var icon: String?,
                         var text: String?,
                         var type: String?,
                         var url: String?,
                         var landscape: Boolean,
                         var content: String?,
                         var description: String?,
                         var auxText: String?,
                         val buttonUrl: String?)

package com.dratavia.module.basic.cos

object CosBeanRegistry {
    private val beans = ArrayList<CosBean>()
    fun unregister(cosBean: CosBean) {
        synchronized(this) {
            beans.remove(cosBean)
        }
    }

    fun register(cosBean: CosBean) {
        synchronized(this) {
            // Keeps each bean at most once, as judged by equals().
            if (!beans.contains(cosBean)) {
                beans.add(cosBean)
            }
        }
    }

    /**
     * Returns a snapshot copy of the list, taken under the lock.
     */
    fun getBeans(): List<CosBean> = synchronized(this) { ArrayList(beans) }
}

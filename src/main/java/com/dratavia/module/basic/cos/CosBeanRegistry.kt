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
     * Returns the backing list itself, read without the lock.
     */
    fun getBeans(): List<CosBean> = beans
}

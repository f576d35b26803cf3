/*
 * Joins a user and a wrapped encourage result for Observable.zip by storing the result's data on
 * that same user object and returning it.
 */
package com.dratavia.core

import com.dratavia.abc.bean.EncourageInfo
import com.dratavia.abc.bean.NetResult
import com.dratavia.abc.bean.User
import io.reactivex.functions.BiFunction

class UserEncourageMerger : BiFunction<User, NetResult<EncourageInfo>, User> {
    override fun apply(t1: User, t2: NetResult<EncourageInfo>): User {
        t1.encourageInfo = t2.data
        return t1
    }
}

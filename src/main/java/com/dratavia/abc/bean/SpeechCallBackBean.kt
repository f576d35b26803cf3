/*
 * Carries the result of one speech recognition callback (text, finish flag, audio path and error
 * code) plus a set of Long timing values as an Android Parcelable. writeToParcel flattens the
 * fields in a fixed order. The Parcel constructor, reached through CREATOR, reads them back in
 * that same order, and clone gives a field-by-field copy.
 */
package com.dratavia.abc.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * The empty primary constructor leaves every field at its default below: no result, unfinished,
 * error code 0 and source "asr".
 */
class SpeechCallBackBean() : Parcelable, Cloneable {

    var result = ""
    var isFinish = false
    var wavPath = ""
    var wechatCost: Long = 0
    var errorCode = 0
    var sendTime: Long = 0

    //这是使用微信时的session_id
    var wx_session_id = ""

    // 指令来源，默认为asr
    var from = "asr"

    //本地返回的当前网络是否可用
    var judgeNet = ""
    //网络判断的时间
    var networkJudgeCost: Long = 0
    //请求的RequestID
    var requestID = ""

    //==============微信计时数据===============
    //接收到第一个音频包内容的时间
    var first_voice_recevied: Long = 0
    //科大讯飞结束录音的时间
    var ifly_eof: Long = 0
    //讯飞服务结束返回的时间
    var ifly_complated: Long = 0
    //结束音频回调时间
    var dratavia_call_end: Long = 0
    //向服务端请求结束的时间
    var dratavia_completed: Long = 0
    //判断网络状态的开始时间
    var judge_begin: Long = 0
    //判断网络状态的结束时间
    var judge_completed: Long = 0
    //网络判断请求的开始时间
    var judge_net_begin: Long = 0
    //网络判断请求的结束时间
    var judge_net_completed: Long = 0
    //微信服务刷新界面完成的时间
    var wechat_completed: Long = 0
    //微信SDK录音结束时间
    var wechat_call_end: Long = 0
    //==============微信计时数据===============


    constructor(parcel: Parcel) : this() {
        // Reads must mirror writeToParcel type by type. errorCode and sendTime come after from
        // here, not in declaration order, and moving a field on only one side shifts every later
        // value into the wrong property.
        result = parcel.readString()
        // Any nonzero byte reads as true, matching the 1 or 0 written for isFinish.
        isFinish = parcel.readByte() != 0.toByte()
        wavPath = parcel.readString()
        wechatCost = parcel.readLong()
        wx_session_id = parcel.readString()
        from = parcel.readString()
        errorCode = parcel.readInt()
        sendTime = parcel.readLong()
        judgeNet = parcel.readString()
        networkJudgeCost = parcel.readLong()
        requestID = parcel.readString()
        first_voice_recevied = parcel.readLong()
        ifly_eof = parcel.readLong()
        ifly_complated = parcel.readLong()
        dratavia_call_end = parcel.readLong()
        dratavia_completed = parcel.readLong()
        judge_begin = parcel.readLong()
        judge_completed = parcel.readLong()
        judge_net_begin = parcel.readLong()
        judge_net_completed = parcel.readLong()
        wechat_completed = parcel.readLong()
        wechat_call_end = parcel.readLong()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(result)
        parcel.writeByte(if (isFinish) 1 else 0)
        parcel.writeString(wavPath)
        parcel.writeLong(wechatCost)
        parcel.writeString(wx_session_id)
        parcel.writeString(from)
        parcel.writeInt(errorCode)
        parcel.writeLong(sendTime)
        parcel.writeString(judgeNet)
        parcel.writeLong(networkJudgeCost)
        parcel.writeString(requestID)
        parcel.writeLong(first_voice_recevied)
        parcel.writeLong(ifly_eof)
        parcel.writeLong(ifly_complated)
        parcel.writeLong(dratavia_call_end)
        parcel.writeLong(dratavia_completed)
        parcel.writeLong(judge_begin)
        parcel.writeLong(judge_completed)
        parcel.writeLong(judge_net_begin)
        parcel.writeLong(judge_net_completed)
        parcel.writeLong(wechat_completed)
        parcel.writeLong(wechat_call_end)
    }

    /**
     * Object.clone copies each field shallowly, which is enough here because all fields are
     * Strings or primitives; implementing Cloneable keeps this call from throwing
     * CloneNotSupportedException.
     */
    public override fun clone(): SpeechCallBackBean {
        return super.clone() as SpeechCallBackBean
    }

    /**
     * Returns 0 since no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR exposes the static CREATOR field Android uses to rebuild
     * instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<SpeechCallBackBean> {
        override fun createFromParcel(parcel: Parcel): SpeechCallBackBean {
            return SpeechCallBackBean(parcel)
        }

        override fun newArray(size: Int): Array<SpeechCallBackBean?> {
            return arrayOfNulls(size)
        }
    }
}

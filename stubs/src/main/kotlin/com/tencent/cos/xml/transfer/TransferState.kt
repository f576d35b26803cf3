// Stands in for Tencent COS's TransferState (com.tencent.cos.xml.transfer): the states an upload reports.
package com.tencent.cos.xml.transfer

enum class TransferState {
    IN_PROGRESS,
    COMPLETED,
    FAILED
}

package com.zentenex.shly.sft.tjgc.enity

import java.io.Serializable

/**
 * Both counts may be null; HomeFragment shows either one as 6 when null.
 */
class WatchRecordDto: Serializable {

    /**
     * 已观看次数
     */
    var watchCount: Int? = null

    /**
     * 最大次数
     */
    var maxCount: Int? = null
}

/*
 * Holds one ad-request report: the app and user, the ad slot and platform, request time and
 * duration, error code, price, counts of ad sources requested and succeeded, plus lists of process
 * steps and extra request data.
 */
package com.teltalor.sdk.datasource.bean

import com.teltalor.sdk.loadAd.model.RequestData
import com.teltalor.sdk.loadAd.model.RequestProcessData

/**
 * Every field is mutable and nullable with a default, so a report can be built with no arguments
 * and filled in later. Strings start empty, numbers at 0, lists as null, and requestBehaviorType
 * at 1.
 */
class AddRequestAdBody(
        var imei: String? = "",
        var thirdUserId: String? = "",// 用户id
        var biddingType: Int? = 0,// 竞价类型
        var appId: String? = "",// appid
        var trackId: String? = "",
        var adSpaceId: String? = "",// 广告位ID
        var appVersion: String? = "",// 版本
        var sdkVersion: String? = "",//SDK版本
        var adType: Int? = 0,// 用于识别广告类型 开屏 ... 信息流
        var adPlatformId: String? = "",// 广告平台 如：穿山甲，广点通，艾特
        var adSource: String? = "",// 广告代码位ID
        var adSourceName: String? = "",// 广告位名称
        var requestTime: String? = "",// 开始请求的时间
        var requestBehaviorType: Int? = 1,// 0: 系统服务，1: 应用内上报
        var requestTimeConsuming: String? = "",// 广告请求耗时  毫秒
        var errorCode: String? = "",// 错误码
        var adPlatformAccountId: String? = "",// 广告账户ID
        var upStreamSpaceId: String? = "",// 相应的上游广告位ID
        var cpm: String? = "",// 该广告ECPM，填写反馈价格
        var adSourceRequestNum: Int? = 0,// 请求的广告源个数
        var adSourceRequestSuccessNum: Int? = 0,// 请求成功的广告源个数
        var requestProcess: List<RequestProcessData>? = null,
        var isAdx: Boolean? = false,
        var extraInfo: List<RequestData>? = null
)

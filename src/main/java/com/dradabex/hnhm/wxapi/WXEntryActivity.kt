package com.dradabex.hnhm.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.dradabex.hnhm.wechat.WechatOpenPlugin
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXEntryActivity : Activity(), IWXAPIEventHandler {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Forwarding goes through the plugin's shared api. A process started just for WeChat's answer
    // has not made that api yet, so it is made here.
    WechatOpenPlugin.ensureWxApi(this)
    WechatOpenPlugin.handleIntent(intent, this)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Makes getIntent return the newest intent instead of the launching one.
    setIntent(intent)
    WechatOpenPlugin.handleIntent(intent, this)
  }

  override fun onReq(req: BaseReq?) {}

  /**
   * Any response closes this screen, and its contents are not inspected.
   */
  override fun onResp(resp: BaseResp) {
    finish()
  }
}

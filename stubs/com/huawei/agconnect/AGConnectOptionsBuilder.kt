// Stand-in for Huawei AGConnect's options builder (the SDK is not served here): reads the JSON
// config; a malformed one throws.
package com.huawei.agconnect

import java.io.InputStream
import org.json.JSONObject

class AGConnectOptionsBuilder {
  var config: JSONObject? = null
    private set

  fun setInputStream(input: InputStream): AGConnectOptionsBuilder {
    config = JSONObject(input.bufferedReader(Charsets.UTF_8).readText())
    return this
  }
}

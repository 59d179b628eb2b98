package com.cyvolio.jobs.utils

import java.io.IOException
import java.net.{HttpURLConnection, URL}

object RestfulUtils {

  /**
   * POSTs body as JSON to url; throws when the connection fails or the answer is not 2xx.
   */
  def post(url: String, body: String): Unit = {
    val conn = new URL(url).openConnection().asInstanceOf[HttpURLConnection]
    try {
      conn.setRequestMethod("POST")
      conn.setDoOutput(true)
      conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
      val out = conn.getOutputStream
      try out.write(body.getBytes("UTF-8")) finally out.close()
      val code = conn.getResponseCode
      if (code < 200 || code >= 300) throw new IOException("POST " + url + " answered " + code)
    } finally {
      conn.disconnect()
    }
  }

}

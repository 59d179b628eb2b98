/*
 * Reports each completed Spark Streaming batch to a fixed REST endpoint as a JSON object. The
 * SparkContext supplies the application id, attempt id and name, and the batch info supplies
 * timing, record count and delays, with sdt turning epoch milliseconds into text.
 */
package com.cyvolio.jobs.listener

import java.text.SimpleDateFormat
import java.util.Date

import com.fasterxml.jackson.databind.ObjectMapper
import com.cyvolio.jobs.utils.RestfulUtils
import org.apache.spark.streaming.scheduler.{StreamingListener, StreamingListenerBatchCompleted}
import org.apache.spark.{SparkContext, Logging}

/**
 * 定义sparkStreaming 监听器，可以用来监听streaming的工作状况
 */
class DefaultStreamingListener(sc: SparkContext) extends StreamingListener with Logging {

  var mapper = new ObjectMapper
  val url = "http://stream-log.example:9600/rest/log/stream"

  /**
   * Builds a new formatter on each call, so no formatter object is shared between callbacks.
   */
  def sdt(ldt: Long) = {
    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(new Date(ldt))
  }

  /**
   * 每个Job批处理结束之后的回调
   */
  override def onBatchCompleted(batchCompleted: StreamingListenerBatchCompleted): Unit = {
    try {
      val jo = mapper.createObjectNode()
      jo.put("app_id", sc.applicationId)
      // The attempt id is optional, so the field becomes an empty string when it is absent.
      jo.put("app_attemp_id", sc.applicationAttemptId.getOrElse(""))
      jo.put("app_name", sc.appName)
      jo.put("batch_time", sdt(batchCompleted.batchInfo.batchTime.milliseconds))
      jo.put("submission_time", sdt(batchCompleted.batchInfo.submissionTime))
      jo.put("processing_starttime", sdt(batchCompleted.batchInfo.processingStartTime.get))
      jo.put("processing_endtime", sdt(batchCompleted.batchInfo.processingEndTime.get))
      jo.put("numrecords", batchCompleted.batchInfo.numRecords)
      jo.put("scheduling_delay", batchCompleted.batchInfo.schedulingDelay.getOrElse(null).toString)
      jo.put("processing_delay", batchCompleted.batchInfo.processingDelay.getOrElse(null).toString)
      jo.put("total_delay", batchCompleted.batchInfo.totalDelay.getOrElse(null).toString)
      RestfulUtils.post(url, jo.toString)
    } catch {
      // Any exception is logged and not rethrown, so a failed post does not escape the listener
      // callback.
      case e: Exception => logError(e.getMessage, e)
    }
  }

}

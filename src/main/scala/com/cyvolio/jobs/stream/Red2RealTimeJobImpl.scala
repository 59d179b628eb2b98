/*
 * A job that builds a streaming context with millisecond batches, a per-group checkpoint directory
 * and a listener. It gets a DStream from parseAndGetDstream and prints each batch's record count.
 * The companion object runs it straight from main.
 */
package com.cyvolio.jobs.stream

import com.cyvolio.jobs.listener.DefaultStreamingListener
import org.apache.spark.SparkConf
import org.apache.spark.streaming.{Milliseconds, StreamingContext}

class Red2RealTimeJobImpl extends IJob {
  // 测试参数
  var zks = "zk1.example:2181,zk2.example:2181,zk3.example:2181/kafka"
  var topic = "t_rec_userprofile_red2"
  var topicGroup = "g_test_rec_userprofile_red2"
  var numPartitionsOfTopic = "5"
  var durt = "1000"

  override def work(args: Array[String]): Unit = {
    // Exactly three arguments are needed: batch duration in milliseconds, ZooKeeper connect string
    // and partition count.
    val Array(durt1, zks1, numPartitionsOfTopic1) = args
    // parseAndGetDstream reads these five values by position, so this order must be kept.
    val innerArgs:Array[String] = Array[String](durt1, zks1, topic, topicGroup, numPartitionsOfTopic1)
    val sparkConf = new SparkConf().setAppName("RealTime_UserProfile_Red2_V1")
    val ssc = new StreamingContext(sparkConf, Milliseconds(durt1.toLong))
    // The directory follows the group, for example /spark/checkpoint/g_test_rec_userprofile_red2.
    ssc.checkpoint("/spark/checkpoint/" + topicGroup)
    ssc.addStreamingListener(new DefaultStreamingListener(ssc.sparkContext))

    val rdds = parseAndGetDstream(innerArgs, ssc)

    rdds.foreachRDD {rdd => {
        // An accumulator is used because rdd.foreach runs on executors, and its value is read on
        // the driver after the action finishes.
        val i = rdd.sparkContext.accumulator(0)
        rdd.foreach{line => {
          i += 1
        }}
        println(i.value)
      }
    }
    ssc.start()
    ssc.awaitTermination()
  }

}

object Red2RealTimeJobImpl {

  def main(args: Array[String]): Unit = {
    val red2RealTimeJobImpl = new Red2RealTimeJobImpl()
    red2RealTimeJobImpl.work(args)
  }

}

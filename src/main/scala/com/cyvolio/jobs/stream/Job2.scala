/*
 * Runs the same receiver-based counting pipeline as Job1, with its own consumer group and
 * checkpoint path. Its main entry builds a Job2 and runs it.
 */
package com.cyvolio.jobs.stream

import org.apache.spark.streaming.{StreamingContext, Seconds}
import org.apache.spark.streaming.kafka.KafkaUtils

class Job2 extends IJob {
  override def work(args: Array[String]): Unit = {
    val zks = args(0)
    val topic = args(1)
    val topicGroup = "group_test2_t_rec_userprofile_shoulei"
    val numPartitionsOfTopic = args(3).toInt
    val durt = args(4).toInt
    val partitions = args(5).toInt
    val sparkConf = new org.apache.spark.SparkConf().setAppName(topicGroup)
    val ssc = new StreamingContext(sparkConf, Seconds(durt))
    ssc.checkpoint("/spark/checkpoint/" + topicGroup)

    val topics = Map(topic -> 1)
    // numPartitionsOfTopic sets how many receivers are created; 4 gives four streams merged by
    // union.
    val dstream = (1 to numPartitionsOfTopic).map { _ =>
      KafkaUtils.createStream(ssc, zks, topicGroup, topics).repartition(partitions).map(_._2)
    }

    val dstreams = ssc.union(dstream)
    val kafkaStream = dstreams.repartition(partitions)

    // print the record count of each partition
    kafkaStream.foreachRDD(rdd => {
      // The closure runs on executors, so the counts appear in executor output rather than on the
      // driver.
      rdd.foreachPartition(p => {
        var i = 0
        p.foreach(a => {
          i = i + 1
        })
        println(i)

      })
    })

    ssc.start()
    ssc.awaitTermination()

  }
}

object Job2 {

  /**
   * Arguments are read by position, so index 5 must exist or work fails before the context starts.
   */
  def main(args: Array[String]): Unit = {
    val job2 = new Job2()
    job2.work(args)
  }

}

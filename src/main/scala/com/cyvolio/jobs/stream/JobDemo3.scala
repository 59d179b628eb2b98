/*
 * Reads message values from Kafka topics through a direct, receiver-less Spark Streaming stream on
 * a local two-thread master. Each batch is saved as text files and printed, with a per-partition
 * record count. main passes fixed arguments to job, which blocks until the context stops.
 */
package com.cyvolio.jobs.stream

import kafka.serializer.StringDecoder
import org.apache.spark.SparkConf
import org.apache.spark.streaming.{Seconds, StreamingContext}
import org.apache.spark.streaming.kafka.KafkaUtils

object JobDemo3 {

  def main(args: Array[String]): Unit = {
    job(Array("broker1.example:9092","topic-test2","group-topic-test","100","10","checkpoint"))
  }

  def job(args: Array[String]) = {
    val Array(brokers, topics, appName, windowSize, slideSize, savePath) = args
    val sparkConf = new SparkConf().setAppName(appName).setMaster("local[2]")
    // The batch interval is slideSize in seconds, so "10" gives 10-second batches.
    val ssc = new StreamingContext(sparkConf, Seconds(slideSize.toInt))

    // Create direct kafka stream with brokers and topics
    val topicsSet = topics.split(",").toSet
    val kafkaParams = Map[String, String]("metadata.broker.list" -> brokers)

    // Receiver-less
    val kafkaStream = KafkaUtils.createDirectStream[String, String, StringDecoder, StringDecoder](ssc, kafkaParams, topicsSet).map(_._2)
    // Spark writes one output directory per batch, named from the savePath prefix plus the batch
    // time in milliseconds.
    kafkaStream.saveAsTextFiles(savePath)

    kafkaStream.foreachRDD(rdd => {
      rdd.foreachPartition(p => {
        // The counter is local to one partition, and println runs wherever the partition is
        // processed.
        var i = 0;
        p.foreach(a => {
          println(a);
          i += 1
        })
        println(i)
      })
    })
    ssc.start()
    ssc.awaitTermination()
  }

}

/*
 * Prints messages from a fixed Kafka topic using a receiverless direct stream, with the batch
 * interval in milliseconds taken from the command line.
 */
package com.cyvolio.jobs.stream

import org.apache.spark.SparkConf
import org.apache.spark.streaming.{Milliseconds, StreamingContext}
import org.apache.spark.streaming.kafka._

class JobDemo {
  def work(args: Array[String]): Unit = {

    var time="1000"
    // The interval stays 1000 ms unless exactly one argument is given; with one, that argument
    // must parse as a Long.
    if (args.length != 1) {
      time="1000"
    }else
      time=args(0)
    println("server starting ...")

    val sparkConf = new SparkConf().setAppName("KafkaJsonParse_shoulei")
    val ssc = new StreamingContext(sparkConf, Milliseconds(time.toLong))

    // The broker list comes from the spark.jobdemo.brokers setting when present, otherwise from
    // the built-in default.
    val Array(brokers, topics) = Array(sparkConf.get("spark.jobdemo.brokers", "10.33.7.9:9092,10.33.7.10:9092,10.33.7.11:9092,10.33.7.12:9092,10.33.7.13:9092"), "t_rec_userprofile_shoulei")
    // Create direct kafka stream with brokers and topics
    val topicsSet = topics.split(",").toSet
    val kafkaParams = Map[String, String]("metadata.broker.list" -> brokers)

    val messages = KafkaUtils.createDirectStream[String, String, kafka.serializer.StringDecoder, kafka.serializer.StringDecoder](ssc, kafkaParams, topicsSet)
    // print shows the first ten records of each batch on the driver.
    messages.print()
    println("time sc set : "+time)
    // Start the computation
    ssc.start()
    ssc.awaitTermination()
  }

}

object JobDemo {

  def main(args: Array[String]): Unit = {
    new JobDemo().work(args)
  }

}

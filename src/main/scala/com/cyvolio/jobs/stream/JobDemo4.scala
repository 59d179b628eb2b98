/*
 * Streams Kafka message values like the fixed-argument demo, but takes all eight settings from the
 * command line. It also starts from the offsets KafkaManager returns for the consumer group. The
 * order matters: offsets are fetched before the stream exists, and updateOffset is given the keyed
 * stream before ssc.start.
 */
package com.cyvolio.jobs.stream

import kafka.message.MessageAndMetadata
import kafka.serializer.StringDecoder
import org.apache.spark.SparkConf
import org.apache.spark.streaming.kafka.{KafkaManager, KafkaUtils}
import org.apache.spark.streaming.{Seconds, StreamingContext}

object JobDemo4 {

  def main(args: Array[String]): Unit = {
    job(args)
  }

  def job(args: Array[String]) = {
    // Exactly eight positional arguments are required, or the pattern match throws a MatchError.
    val Array(zkConnects,brokers, groupTopic,topics, appName, windowSize, slideSize, savePath) = args
    val sparkConf = new SparkConf().setAppName(appName)
    val ssc = new StreamingContext(sparkConf, Seconds(slideSize.toInt))

    // Create direct kafka stream with brokers and topics
    val topicsSet = topics.split(",").toSet
    val kafkaParams = Map[String, String]("metadata.broker.list" -> brokers)

    val kafkaManager = new KafkaManager(zkConnects)
    val groupOffset = kafkaManager.getGroupOffsets(kafkaParams, topicsSet, groupTopic)

    // Receiver-less
    val kafkaStream = KafkaUtils.createDirectStream[String, String, StringDecoder, StringDecoder,(String,String)](ssc, kafkaParams, groupOffset,(mmd: MessageAndMetadata[String, String]) => (mmd.key(), mmd.message()))
    val rdds = kafkaStream.map(_._2)
    // This call receives the stream built from groupOffset with the topics string as given, before
    // any output action.
    kafkaManager.updateOffset(kafkaStream,groupTopic,topics)


    rdds.foreachRDD(rdd => {
      rdd.foreachPartition(p => {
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

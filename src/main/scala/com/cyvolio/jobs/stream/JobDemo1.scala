package com.cyvolio.jobs.stream

import org.apache.spark.streaming.{Seconds, StreamingContext}
import org.apache.spark.streaming.kafka._
import org.apache.spark.SparkConf

object JobDemo1 {
  
  def job(args: Array[String]){

    val zks = args(0)
    val topic = args(1)
    val topicGroup = args(2)
    val numPartitionsOfTopic = args(3).toInt
    val durt = args(4).toInt
    val partitions = args(5).toInt
    // The seventh argument is required; if it is absent, args(6) throws before the context is
    // created.
    val savePath = args(6)
    val sparkConf = new SparkConf().setAppName(topicGroup)
    val ssc = new StreamingContext(sparkConf, Seconds(durt))
    // The checkpoint directory is keyed only by topicGroup, so jobs sharing a group share it.
    ssc.checkpoint("/spark/checkpoint/" + topicGroup)
    System.out.println(System.getProperty("java.class.path"))
    
    // Map of topic -> number of consumer threads
    val topics = Map(topic -> 1)
    
    // create a kafka stream,that can parallel
    val dstream = (1 to numPartitionsOfTopic).map(_ => KafkaUtils.createStream(ssc, zks, topicGroup, topics).repartition(partitions).map(_._2))
    val dstreams = ssc.union(dstream)
    
    // repartition
    val kafkaStream = dstreams.repartition(partitions)
    
    // save each batch as text files
    // Writes one directory per batch, named savePath followed by the batch time in milliseconds,
    // even when the batch is empty.
    kafkaStream.saveAsTextFiles(savePath)
  
    ssc.start()
    ssc.awaitTermination()
  }
  
  // args: <zks> <topic> <topicGroup> <numPartitionsOfTopic> <durationSeconds> <partitions> <savePath>
  def main(args: Array[String]): Unit = { 
    job(args)
  }
    
}

/*
 * Consumes one Kafka topic through several receiver-based streams in one consumer group, then
 * unions and repartitions them. Every message is printed with a timestamp that marks its batch.
 */
package com.cyvolio.jobs.stream

import org.apache.spark.streaming.{Seconds, StreamingContext}
import org.apache.spark.streaming.kafka._
import org.apache.spark.SparkConf

object JobDemo2 {
  
  def job(args: Array[String]){

    val zks = args(0)
    val topic = args(1)
    val topicGroup = args(2)
    val numPartitionsOfTopic = args(3).toInt
    val durt = args(4).toInt
    val partitions = args(5).toInt

    val sparkConf = new SparkConf().setAppName(topicGroup)
    val ssc = new StreamingContext(sparkConf, Seconds(durt))
    ssc.checkpoint("/spark/checkpoint/" + topicGroup)
    
    // Map of topic -> number of consumer threads
    val topics = Map(topic -> 1)
    
    // create a kafka stream,that can parallel
    val dstream = (1 to numPartitionsOfTopic).map(_ => KafkaUtils.createStream(ssc, zks, topicGroup, topics).repartition(partitions).map(_._2)) 
    val dstreams = ssc.union(dstream)
    
    // repartition
    val kafkaStream = dstreams.repartition(partitions)
    
    // foreachRDD by self
    kafkaStream.foreachRDD { rdd => 
      
      // Read on the driver once per batch and captured by the closure below, so every record in
      // one batch carries the same value.
      var batchId = System.currentTimeMillis()
      
      // This runs on the executors, so these lines land in executor logs, while the value printed
      // after the loop appears on the driver.
      rdd.foreach {  line => 
          println(line + " : " + batchId)
      }
      
      println(batchId)
    }
  
    ssc.start()
    ssc.awaitTermination()
  }
  
  // args: <zks> <topic> <topicGroup> <numPartitionsOfTopic> <durationSeconds> <partitions>
  def main(args: Array[String]): Unit = { 
    job(args)
  }
    
}

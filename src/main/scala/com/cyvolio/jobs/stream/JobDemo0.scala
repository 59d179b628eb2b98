/*
 * Consumes one Kafka topic through several receiver-based streams in one consumer group, then
 * unions and repartitions them. Each batch prints every message and a per-partition count on the
 * executors, and the classpath printouts show what the driver and the executors can load.
 */
package com.cyvolio.jobs.stream

import org.apache.spark.streaming.{Seconds, StreamingContext}
import org.apache.spark.streaming.kafka._
import org.apache.spark.SparkConf

object JobDemo0 {
  
  def job(args: Array[String]){

    val zks = args(0)
    val topic = args(1)
    val topicGroup = args(2)
    // Sets how many receiver streams are created below; for example, 3 gives three receivers with
    // one consumer thread each, unioned into one stream.
    val numPartitionsOfTopic = args(3).toInt
    val durt = args(4).toInt
    val partitions = args(5).toInt
    println("-1 : " + System.getProperty("java.class.path"))
    val sparkConf = new SparkConf().setAppName(topicGroup)
    val ssc = new StreamingContext(sparkConf, Seconds(durt))
    ssc.checkpoint("/spark/checkpoint/" + topicGroup)
    println("0 : " + System.getProperty("java.class.path"))
    println("1 : " + System.getProperty("java.class.path"))
    
    // Map of topic -> number of consumer threads
    val topics = Map(topic -> 1)
    
    // create a kafka stream,that can parallel
    val dstream = (1 to numPartitionsOfTopic).map(_ => KafkaUtils.createStream(ssc, zks, topicGroup, topics).repartition(partitions).map(_._2))
    val dstreams = ssc.union(dstream)
    
    // repartition
    val kafkaStream = dstreams.repartition(partitions)
    
    // foreachRDD by self
    kafkaStream.foreachRDD { rdd => 
    
      rdd.foreachPartition { p => 
        println("2 : " + System.getProperty("java.class.path"))
        // The counter is local to one partition, so the value printed after the loop is that
        // partition's message count, and it goes to that executor's log.
        var i=0;
        p.foreach {  a => 
          println(a)
          i=i+1
        }
        println(i)
        
      }
    }
  
    ssc.start()
    ssc.awaitTermination()
  }
  
  // args: <zks> <topic> <topicGroup> <numPartitionsOfTopic> <durationSeconds> <partitions>
  def main(args: Array[String]): Unit = { 
    job(args)
  }
    
}

/*
 * Base class for streaming jobs: subclasses supply work, and parseAndGetDstream merges several
 * Kafka receiver streams into one stream split into 8 partitions.
 */
package com.cyvolio.jobs.stream

import org.apache.spark.streaming.StreamingContext
import org.apache.spark.streaming.dstream.DStream
import org.apache.spark.streaming.kafka.KafkaUtils

abstract  class  IJob{

def work (args: Array[String]): Unit
def parseAndGetDstream(innerArgs:Array[String],ssc :StreamingContext): DStream[String] ={
  // Throws a MatchError unless innerArgs holds exactly five values.
  val Array(durt, zks, topic, topicGroup, numPartitionsOfTopic) = innerArgs

  val topics = Map(topic -> 1)
  // Creates one receiver stream per count, so "3" gives three streams reading the same topic and
  // group.
  val dstream = (1 to numPartitionsOfTopic.toInt).map { _ =>
    KafkaUtils.createStream(ssc, zks, topicGroup, topics).map(_._2)
  }
  val dstreams = ssc.union(dstream)
  dstreams.repartition(8)
}

}

/*
 * Runs a Spark Streaming job that reads one Kafka topic through several receivers under a fixed
 * consumer group, merges them, and prints each partition's record count every batch. work blocks
 * until the context stops.
 */
package com.cyvolio.jobs.stream

  import org.apache.spark.streaming.{StreamingContext,Seconds}
  import org.apache.spark.streaming.kafka.KafkaUtils

  class Job1 extends IJob {
  override def work(args: Array[String]): Unit = {
  val zks = args(0)
  val topic = args(1)
  val topicGroup = "group_test1_t_rec_userprofile_shoulei"
  val numPartitionsOfTopic = args(3).toInt
  val durt = args(4).toInt
  val partitions = args(5).toInt
  val sparkConf = new org.apache.spark.SparkConf().setAppName(topicGroup)
  val ssc = new StreamingContext(sparkConf, Seconds(durt))
  // The checkpoint path is keyed by the group name, so jobs with different groups use separate
  // directories.
  ssc.checkpoint("/spark/checkpoint/" + topicGroup)
  val topics = Map(topic -> 1)
  /**
   * Each receiver stream is repartitioned before the union, and the union is repartitioned again.
   */
  val dstream = (1 to numPartitionsOfTopic).map { _ =>
  KafkaUtils.createStream(ssc, zks, topicGroup, topics).repartition(partitions).map(_._2)
}
  val dstreams = ssc.union(dstream)
  val kafkaStream = dstreams.repartition(partitions)
  // print the record count of each partition
  kafkaStream.foreachRDD(rdd => {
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

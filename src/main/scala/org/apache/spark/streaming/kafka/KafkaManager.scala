package org.apache.spark.streaming.kafka

import kafka.common.TopicAndPartition
import kafka.utils.{ZKGroupTopicDirs, ZKStringSerializer, ZkUtils}
import org.I0Itec.zkclient.ZkClient
import org.apache.spark.streaming.dstream.DStream

/**
 * Keeps a consumer group's offsets for the direct stream in ZooKeeper, under the standard path
 * /consumers/<group>/offsets/<topic>/<partition>. It sits in this package to use KafkaCluster.
 */
class KafkaManager(zkConnects: String) extends Serializable {

  @transient private lazy val zkClient = new ZkClient(zkConnects, 30000, 30000, ZKStringSerializer)

  private def offsetPath(groupId: String, tp: TopicAndPartition) =
    new ZKGroupTopicDirs(groupId, tp.topic).consumerOffsetDir + "/" + tp.partition

  /**
   * The group's stored offset of every partition of topics; a partition with none stored starts
   * at the leader's latest offset, or its earliest when auto.offset.reset is smallest.
   */
  def getGroupOffsets(kafkaParams: Map[String, String], topics: Set[String], groupId: String): Map[TopicAndPartition, Long] = {
    val kc = new KafkaCluster(kafkaParams)
    val partitions = KafkaCluster.checkErrors(kc.getPartitions(topics))
    val stored = partitions.flatMap { tp =>
      ZkUtils.readDataMaybeNull(zkClient, offsetPath(groupId, tp))._1.map(o => tp -> o.toLong)
    }.toMap
    val missing = partitions -- stored.keySet
    if (missing.isEmpty) return stored
    val leaderOffsets = KafkaCluster.checkErrors(
      if (kafkaParams.get("auto.offset.reset") == Some("smallest")) kc.getEarliestLeaderOffsets(missing)
      else kc.getLatestLeaderOffsets(missing))
    stored ++ leaderOffsets.map { case (tp, lo) => tp -> lo.offset }
  }

  /**
   * After each batch of stream, stores each partition's untilOffset as the group's offset.
   */
  def updateOffset[T](stream: DStream[T], groupId: String, topics: String): Unit = {
    stream.foreachRDD { rdd =>
      rdd.asInstanceOf[HasOffsetRanges].offsetRanges.foreach { o =>
        ZkUtils.updatePersistentPath(zkClient, offsetPath(groupId, o.topicAndPartition()), o.untilOffset.toString)
      }
    }
  }

}

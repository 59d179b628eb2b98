package com.cyvolio.jobs.stream

import org.apache.spark.streaming.kafka.EmbeddedKafka
import org.apache.spark.streaming.kafka.EmbeddedKafka._
import org.junit.Assert._
import org.junit.Test

class JobsTest {

  @Test def jobDemo4GoesOnFromTheGroupOffsetsInZooKeeper(): Unit = {
    val topic = EmbeddedKafka.topic("demo4")
    val args = Array(utils.zkAddress, utils.brokerAddress, "g4", topic, "demo4", "1", "1", "unused")
    utils.sendMessages(topic, Array("old-1", "old-2"))
    // Nothing stored yet: it starts at the latest offset and stores it after the first batch.
    running(JobDemo4.job(args)) { await("offset 2 stored")(storedOffset("g4", topic) == Some("2")) }
    assertFalse(printed.contains("old-1"))
    utils.sendMessages(topic, Array("new-1", "new-2", "new-3"))
    running(JobDemo4.job(args)) { await("offset 5 stored")(storedOffset("g4", topic) == Some("5")) }
    assertTrue(Seq("new-1", "new-2", "new-3", "3").forall(printed.contains))
    running(JobDemo4.job(args)) { await("an empty batch")(printed.contains("0")) }
    assertFalse(printed.exists(_.startsWith("new-")))
  }
}

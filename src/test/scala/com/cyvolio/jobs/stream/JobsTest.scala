/*
 * Runs each streaming job's main or job method against the embedded ZooKeeper and Kafka broker,
 * and checks what the job prints or saves. Most tests first put lines in a topic with
 * sendFromStart, which stores offset 0 for the group so the job reads them from the start. The job
 * then runs in a thread through running, whose check awaits the expected output before the
 * StreamingContext is stopped. Output is matched on the captured standard output, which running
 * clears before each job.
 */
package com.cyvolio.jobs.stream

import java.nio.file.Files

import org.apache.spark.streaming.StreamingContext
import org.apache.spark.streaming.kafka.EmbeddedKafka
import org.apache.spark.streaming.kafka.EmbeddedKafka._
import org.junit.Assert._
import org.junit.Test

class JobsTest {

  /**
   * With three lines, the per-partition counts printed as bare numbers add up to 3 in counted once
   * every line has been read.
   */
  private val lines = Seq("line-1", "line-2", "line-3")

  @Test def realTimeSystemRunsJob1AndPrintsEachPartitionsCount(): Unit = {
    sendFromStart("group_test1_t_rec_userprofile_shoulei", "job1", lines: _*)
    running(RealTimeSystem.main(Array(utils.zkAddress, "job1", "-", "1", "1", "2"))) {
      await("counts summing to 3")(counted == 3)
    }
  }

  @Test def job2PrintsEachPartitionsCount(): Unit = {
    sendFromStart("group_test2_t_rec_userprofile_shoulei", "job2", lines: _*)
    running(Job2.main(Array(utils.zkAddress, "job2", "-", "1", "1", "2"))) {
      await("counts summing to 3")(counted == 3)
    }
  }

  @Test def red2PrintsEachBatchsRecordCount(): Unit = {
    sendFromStart("g_test_rec_userprofile_red2", "t_rec_userprofile_red2", lines: _*)
    running(Red2RealTimeJobImpl.main(Array("1000", utils.zkAddress, "1"))) {
      await("counts summing to 3")(counted == 3)
    }
  }

  /**
   * JobDemo takes its brokers from this system property, which is cleared afterwards so that later
   * tests don't see it.
   */
  @Test def jobDemoReadsTheConfiguredBrokersEvery1000MsByDefault(): Unit = {
    EmbeddedKafka.topic("t_rec_userprofile_shoulei")
    System.setProperty("spark.jobdemo.brokers", utils.brokerAddress)
    try running(JobDemo.main(Array())) {
      // Waits for the setup line before sending, so the lines arrive after the stream has started.
      await("the stream set up")(printed.contains("time sc set : 1000"))
      utils.sendMessages("t_rec_userprofile_shoulei", lines.toArray)
      // Each record prints as a (key,value) pair with a null key.
      await("the lines printed")(lines.forall(l => printed.contains("(null," + l + ")")))
      await("two batches")(printed.count(_.startsWith("Time: ")) >= 2)
      // The second word of each "Time: " header is a batch time in ms, so two headers 1000 apart
      // show the 1000 ms interval.
      val times = printed.filter(_.startsWith("Time: ")).map(_.split(" ")(1).toLong)
      assertEquals(1000, times(1) - times(0))
    } finally System.clearProperty("spark.jobdemo.brokers")
  }

  @Test def jobDemo0PrintsEachRecordAndEachPartitionsCount(): Unit = {
    sendFromStart("g0", "demo0", lines: _*)
    running(JobDemo0.main(Array(utils.zkAddress, "demo0", "g0", "1", "1", "2"))) {
      await("the lines and their count")(lines.forall(printed.contains) && counted == 3)
    }
  }

  @Test def jobDemo1SavesEachBatchUnderSavePath(): Unit = {
    val savePath = Files.createTempDirectory("demo1").resolve("out").toFile
    sendFromStart("g1", "demo1", lines: _*)
    running(JobDemo1.main(Array(utils.zkAddress, "demo1", "g1", "1", "1", "2", savePath.getPath))) {
      await("the lines saved")(saved(savePath).sorted == lines)
    }
  }

  @Test def jobDemo2PrintsEachLineWithItsBatchId(): Unit = {
    sendFromStart("g2", "demo2", lines: _*)
    running(JobDemo2.main(Array(utils.zkAddress, "demo2", "g2", "1", "1", "2"))) {
      // For each line, the text after "line : " must also appear as a printed line of its own.
      await("the lines with their batch id")(lines.forall { l =>
        printed.find(_.startsWith(l + " : ")).exists(p => printed.contains(p.stripPrefix(l + " : ")))
      })
    }
  }

  @Test def jobDemo3SavesAndPrintsWhatTheDirectStreamReads(): Unit = {
    val savePath = Files.createTempDirectory("demo3").resolve("out").toFile
    EmbeddedKafka.topic("demo3")
    running(JobDemo3.job(Array(utils.brokerAddress, "demo3", "demo3", "1", "1", savePath.getPath))) {
      // No offset is stored for this job, so the lines are sent only once a StreamingContext is
      // active.
      await("the stream started")(StreamingContext.getActive().isDefined)
      utils.sendMessages("demo3", lines.toArray)
      await("the lines saved")(saved(savePath).sorted == lines)
      await("the lines and their count")(lines.forall(printed.contains) && counted == 3)
    }
  }

  /**
   * The three runs share one group: old-1 and old-2 put the latest offset at 2, three more
   * messages take it to 5, and the third run starts at 5 and sees an empty batch.
   */
  @Test def jobDemo4GoesOnFromTheGroupOffsetsInZooKeeper(): Unit = {
    val topic = EmbeddedKafka.topic("demo4")
    val args = Array(utils.zkAddress, utils.brokerAddress, "g4", topic, "demo4", "1", "1", "unused")
    utils.sendMessages(topic, Array("old-1", "old-2"))
    // Nothing stored yet: it starts at the latest offset and stores it after the first batch.
    running(JobDemo4.job(args)) { await("offset 2 stored")(storedOffset("g4", topic) == Some("2")) }
    assertFalse(printed.contains("old-1"))
    utils.sendMessages(topic, Array("new-1", "new-2", "new-3"))
    running(JobDemo4.job(args)) { await("offset 5 stored")(storedOffset("g4", topic) == Some("5")) }
    // printed still holds the second run's output until the next call to running clears it.
    assertTrue(Seq("new-1", "new-2", "new-3", "3").forall(printed.contains))
    running(JobDemo4.job(args)) { await("an empty batch")(printed.contains("0")) }
    // Only the third run's output is captured here, and none of the new lines may reappear in it.
    assertFalse(printed.exists(_.startsWith("new-")))
  }
}

package org.apache.spark.streaming.kafka

import java.io.{ByteArrayOutputStream, OutputStream, PrintStream}

import kafka.utils.{ZKGroupTopicDirs, ZkUtils}
import org.apache.spark.streaming.StreamingContext
import org.junit.Assert.assertTrue

/**
 * Test support: one ZooKeeper and Kafka broker (Spark's KafkaTestUtils) for the whole test JVM,
 * the JVM's standard output captured (jobs print from driver and executors alike), and jobs run
 * in a thread until their StreamingContext is stopped.
 */
object EmbeddedKafka {
  private val stdout = System.out
  private val captured = new ByteArrayOutputStream()
  System.setOut(new PrintStream(new OutputStream {
    def write(b: Int): Unit = { stdout.write(b); captured.synchronized(captured.write(b)) }
  }, true))
  assertTrue("scala.Console was set up before the capture", Console.out eq System.out)
  System.setProperty("spark.master", "local[4]")

  val utils = new KafkaTestUtils
  utils.setup()

  @volatile private var failure: Throwable = _

  def printed: Seq[String] = captured.synchronized(captured.toString("UTF-8")).split("\n").toSeq

  def topic(name: String): String = { utils.createTopic(name); name }

  def storedOffset(group: String, topic: String): Option[String] =
    ZkUtils.readDataMaybeNull(utils.zookeeperClient, new ZKGroupTopicDirs(group, topic).consumerOffsetDir + "/0")._1

  /** Runs job in a thread, then check; stops the job's StreamingContext either way. */
  def running(job: => Unit)(check: => Unit): Unit = {
    captured.synchronized(captured.reset())
    failure = null
    val thread = new Thread(new Runnable { def run(): Unit = try job catch { case e: Throwable => failure = e } })
    thread.start()
    try check finally {
      StreamingContext.getActive().foreach(_.stop())
      thread.join(30000)
    }
  }

  def await(what: String)(condition: => Boolean): Unit = {
    val deadline = System.currentTimeMillis() + 60000
    while (!condition) {
      if (failure != null) throw new AssertionError("the job failed while waiting for " + what, failure)
      if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what)
      Thread.sleep(200)
    }
  }
}

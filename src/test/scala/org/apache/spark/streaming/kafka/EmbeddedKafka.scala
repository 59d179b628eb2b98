package org.apache.spark.streaming.kafka

import java.io.{ByteArrayOutputStream, File, OutputStream, PrintStream}

import kafka.utils.{ZKGroupTopicDirs, ZkUtils}
import org.apache.spark.streaming.StreamingContext
import org.junit.Assert.assertTrue

import scala.io.Source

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

  private def offsetPath(group: String, topic: String) = new ZKGroupTopicDirs(group, topic).consumerOffsetDir + "/0"

  def storedOffset(group: String, topic: String): Option[String] =
    ZkUtils.readDataMaybeNull(utils.zookeeperClient, offsetPath(group, topic))._1

  /** Sends lines to a new topic, and stores offset 0 for group so that a receiver reads them. */
  def sendFromStart(group: String, topic: String, lines: String*): Unit = {
    utils.createTopic(topic)
    ZkUtils.updatePersistentPath(utils.zookeeperClient, offsetPath(group, topic), "0")
    utils.sendMessages(topic, lines.toArray)
  }

  /** The sum of the printed lines that are counts. */
  def counted: Int = printed.filter(_.matches("\\d+")).map(_.toInt).sum

  /** The lines of the text files saved under savePath-<batch time>. */
  def saved(savePath: File): Seq[String] =
    savePath.getParentFile.listFiles.filter(_.getName.startsWith(savePath.getName + "-"))
      .flatMap(_.listFiles.filter(_.getName.startsWith("part-"))).flatMap(Source.fromFile(_).getLines)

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

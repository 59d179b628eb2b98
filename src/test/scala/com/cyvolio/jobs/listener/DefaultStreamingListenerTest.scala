/*
 * Checks that DefaultStreamingListener posts one JSON record to its url for each completed batch,
 * and that a failed post does not throw out of onBatchCompleted. A loopback HttpServer on a free
 * port queues the Content-Type and body of each POST, and an anonymous subclass points the
 * listener's url at that server.
 */
package com.cyvolio.jobs.listener

import java.net.InetSocketAddress
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpServer}
import org.apache.spark.streaming.Time
import org.apache.spark.streaming.scheduler.{BatchInfo, StreamInputInfo, StreamingListenerBatchCompleted}
import org.apache.spark.{SparkConf, SparkContext}
import org.junit.Assert._
import org.junit.Test

import scala.io.Source

class DefaultStreamingListenerTest {

  @Test def postsOneJsonRecordPerBatchAndOnlyLogsWhenThePostFails(): Unit = {
    val posts = new LinkedBlockingQueue[(String, String)]
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    // Replies 200 with no body, so the post sees a 2xx answer and does not throw.
    server.createContext("/rest/log/stream", new HttpHandler {
      def handle(ex: HttpExchange): Unit = {
        posts.add((ex.getRequestHeaders.getFirst("Content-Type"), Source.fromInputStream(ex.getRequestBody, "UTF-8").mkString))
        ex.sendResponseHeaders(200, -1)
        ex.close()
      }
    })
    server.start()
    val sc = new SparkContext(new SparkConf().setMaster("local[1]").setAppName("listener-test"))
    try {
      val listener = new DefaultStreamingListener(sc) {
        override val url = "http://127.0.0.1:" + server.getAddress.getPort + "/rest/log/stream"
      }
      // The batch is submitted at 5100 and processed from 5300 to 5600, so the delays are 5300 −
      // 5100 = 200, 5600 − 5300 = 300 and 5600 − 5100 = 500; input 0 carries 7 records.
      val batch = StreamingListenerBatchCompleted(
        BatchInfo(Time(5000), Map(0 -> StreamInputInfo(0, 7)), 5100, Some(5300L), Some(5600L), Map()))
      listener.onBatchCompleted(batch)
      val (contentType, body) = posts.poll(10, TimeUnit.SECONDS)
      assertTrue(contentType.startsWith("application/json"))
      val json = new ObjectMapper().readTree(body)
      assertEquals(sc.applicationId, json.get("app_id").asText)
      assertEquals("", json.get("app_attemp_id").asText)
      assertEquals("listener-test", json.get("app_name").asText)
      assertEquals(listener.sdt(5000), json.get("batch_time").asText)
      assertEquals(listener.sdt(5300), json.get("processing_starttime").asText)
      assertEquals(7, json.get("numrecords").asLong)
      assertEquals(Seq("200", "300", "500"), Seq("scheduling_delay", "processing_delay", "total_delay").map(json.get(_).asText))
      // A second post arriving within a second would mean more than one record for the batch.
      assertNull(posts.poll(1, TimeUnit.SECONDS))

      // With the server stopped the post fails, and the test passes only if onBatchCompleted still
      // returns normally.
      server.stop(0)
      listener.onBatchCompleted(batch)
    } finally {
      server.stop(0)
      sc.stop()
    }
  }
}

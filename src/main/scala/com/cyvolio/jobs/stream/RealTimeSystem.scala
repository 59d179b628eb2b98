/*
 * Loads the job map from Config and runs each job's work with the same arguments, returning early
 * when the map is null or empty.
 */
package com.cyvolio.jobs.stream

object RealTimeSystem {
  var jobMap: Map[String, IJob] = Map()

  def main(args: Array[String]): Unit = {

    jobMap = Config.getJobConfig()

    if(jobMap==null
      || jobMap.size==0) return
    jobMap.values.foreach {
      job => {
        job.work(args)
      }
    }

  }

}

/*
 * A single shared Config holds a mutable map from job names to IJob instances, and addJob replaces
 * any entry that has the same name.
 */
package com.cyvolio.jobs.stream

class Config {
  private var JobConfig :Map[String,IJob]= Map[String, IJob]()
  JobConfig +=(""->new Job1())

  def addJob(name :String,iJob: IJob): Unit ={
    this.JobConfig += (name->iJob)
  }

}

object Config{
  val config: Config = new Config()
  def getJobConfig(): Map[String, IJob] = {
    config.JobConfig
  }
}

/*
 * HDS set-quality task; all of its behaviour comes from its abstract base.
 */
package com.brinoro.task.tasks.newhttp.streaming;

public class HttpStreamingHdsSetQualityTask extends AbstractHttpStreamingSetQualityTask {

}

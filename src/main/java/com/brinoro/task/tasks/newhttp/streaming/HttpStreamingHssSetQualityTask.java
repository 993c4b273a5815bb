/*
 * HSS set-quality task; it inherits all behaviour from AbstractHttpStreamingSetQualityTask.
 */
package com.brinoro.task.tasks.newhttp.streaming;

public class HttpStreamingHssSetQualityTask extends AbstractHttpStreamingSetQualityTask {
}

/*
 * An immutable record of one upload task's fields.
 */
package com.garbelix.operations.service.upload

data class TaskState(
        val taskId: String,
        val itemId: String,
        val serialNum: String,
        val progress: Float,
        val isComplete: Boolean,
        val result: String,
        val path: String)

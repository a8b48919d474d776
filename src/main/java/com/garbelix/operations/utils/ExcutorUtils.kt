/*
 * Keeps one thread pool of three, made on first use and shared by every caller.
 */
package com.garbelix.operations.utils

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object ExcutorUtils {
    private val executorService: ExecutorService by lazy { Executors.newFixedThreadPool(3) }

    /** The one executor all upload tasks share. */
    fun instanceExecutorService(): ExecutorService = executorService
}

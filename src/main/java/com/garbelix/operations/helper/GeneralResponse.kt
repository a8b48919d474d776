/*
 * Parses a server reply into success, error and data.
 */
package com.garbelix.operations.helper

import org.json.JSONObject

/**
 * The server's reply {"code","msg","data"}: code 1 is a success.
 */
class GeneralResponse(val isSuccess: Boolean, val error: Error, val data: String) {

    class Error(val code: Int, val message: String)

    companion object {
        /** A reply that is not JSON is a failure with code 0. */
        fun generator(json: String): GeneralResponse {
            return try {
                val reply = JSONObject(json)
                val code = reply.optInt("code")
                // A missing code reads as 0 and a missing msg as "". Data that is absent or not an
                // object becomes "{}", so {"code":1,"data":[1]} is a success with data "{}".
                GeneralResponse(code == 1, Error(code, reply.optString("msg")), reply.optJSONObject("data")?.toString() ?: "{}")
            } catch (e: Exception) {
                GeneralResponse(false, Error(0, e.message ?: ""), "{}")
            }
        }
    }
}

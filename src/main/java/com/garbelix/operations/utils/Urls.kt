/*
 * Builds the addresses the SDK opens and posts to. Each reads serverBaseUrl when it is called, so
 * changing it affects the next address built. The four page functions differ only in path and
 * ticket id, and they share pageUrl, which fills the query. The upload functions return fixed
 * paths under the base.
 */
package com.garbelix.operations.utils

import android.content.Context
import android.net.Uri

import org.json.JSONObject

/** Session names: the cookie each module's pages leave is kept under its name. */
const val TSH_SESSION = "TSH_SESSION"
const val LIVE_CHAT_SESSION = "LIVE_CHAT_SESSION"
const val GAME_COMMUNITY = "GAME_COMMUNITY"

/**
 * The server's base address. Every page and upload address below is built from it; the host app
 * sets it before opening a panel.
 */
var serverBaseUrl = "http://localhost:8080"

/**
 * BridgeTest expects this path after the bridge's turnCustomService call; with game "game-7" and
 * token "fresh" its query begins game_id=game-7&sso_token=fresh.
 */
fun tshWebTicket(context: Context, gameId: String?, token: String, isRepaymentAble: Boolean, paramsJs: JSONObject?): String =
        pageUrl("cs-ticket/index", gameId, token, isRepaymentAble, null, paramsJs)

fun tsxhWebList(context: Context, gameId: String?, token: String, isRepaymentAble: Boolean, paramsJs: JSONObject?): String =
        pageUrl("cs-ticket/list", gameId, token, isRepaymentAble, null, paramsJs)

fun tsxhTicketDetail(context: Context, gameId: String?, token: String, isRepaymentAble: Boolean, ticketId: String?,
                     paramsJs: JSONObject?): String =
        pageUrl("cs-ticket/detail", gameId, token, isRepaymentAble, ticketId, paramsJs)

fun tsxhWebRepayment(context: Context, gameId: String?, token: String, isRepaymentAble: Boolean, paramsJs: JSONObject?): String =
        pageUrl("repayment/index", gameId, token, isRepaymentAble, null, paramsJs)

fun uploadImageApi(): String = "$serverBaseUrl/api/tsh/upload"

fun uploadImageApiForLiveChat(): String = "$serverBaseUrl/api/live-chat/upload"

fun uploadImageApiForGameCommunity(): String = "$serverBaseUrl/api/community/upload"

fun uploadImageForResource(): String = "$serverBaseUrl/api/resource/upload"

fun uploadTokenApiForLiveChat(): String = "$serverBaseUrl/api/live-chat/upload-token"

private fun pageUrl(path: String, gameId: String?, token: String, isRepaymentAble: Boolean, ticketId: String?,
                    paramsJs: JSONObject?): String {
    val builder = Uri.parse("$serverBaseUrl/$path").buildUpon()
            .appendQueryParameter("game_id", gameId ?: "")
            .appendQueryParameter("sso_token", token)
            .appendQueryParameter("is_repayment_able", isRepaymentAble.toString())
    if (ticketId != null) {
        builder.appendQueryParameter("ticket_id", ticketId)
    }
    // Extra keys come after the fixed ones, read with optString, so a non-string value is sent as
    // its text. A key already present, such as game_id, is appended a second time, not replaced.
    paramsJs?.keys()?.forEach { builder.appendQueryParameter(it, paramsJs.optString(it)) }
    return builder.build().toString()
}

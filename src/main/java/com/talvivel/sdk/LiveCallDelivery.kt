/*
 * Lists the four delivery values available for a live call.
 */
package com.talvivel.sdk

enum class LiveCallDelivery {
    NOT_APPLICABLE,
    PENDING,
    CONFIRMED,
    UNCONFIRMED,
}

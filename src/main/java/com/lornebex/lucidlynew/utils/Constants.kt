/*
 * Shared values for the app: mood names, a point value per mood, time spans in milliseconds,
 * action type names and intent extra keys.
 */
package com.lornebex.lucidlynew.utils

object Constants {

    const val MOOD_NEUTRAL = "neutral"
    const val MOOD_HAPPY = "happy"
    const val MOOD_SAD = "sad"


    /**
     * Points rank the moods, from 10 for happy down to 1 for sad.
     */
    const val HAPPY_POINTS = 10
    const val NEUTRAL_POINTS = 5
    const val SAD_POINTS = 1

    /**
     * These two are Int while the INTERVAL values are Long, so mixing them in arithmetic needs a
     * conversion.
     */
    const val ONE_MINUTE = 60_000

    const val FIFTEEN_MINUTES = 900_000

    const val INTERVAL_SECOND = 1_000L // 1 sec

    const val INTERVAL_HALF_HOUR = 1_800_000L // 30 mins

    const val INTERVAL_HOUR = 3_600_000L // 1 hour

    const val INTERVAL_TWO_HOURS = 7_200_000L // 2 hours

    const val INTERVAL_THREE_HOURS = 10_800_000L // 3 hours

    const val INTERVAL_FOUR_HOURS = 14_400_000L // 4 hours
    //ActionType

    const val SET = "set"
    const val OFF = "off"
    const val CHANGE = "change"

    //Extras
    const val EXTRA_PASSWORD = "currentPassword"
    const val EXTRA_STATE = "state"

}

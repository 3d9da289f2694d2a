/*
 * Marks a stopped answer with wire code "turn_interrupted" and a fixed message.
 */
package com.talvivel.sdk

class TurnCancelledException : TalvivelException("Ответ остановлен.", "turn_interrupted")

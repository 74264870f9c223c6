package com.brivitra.patientengagement.core.compose

/**
 * Decides which text a MyChartTextField accepts; [None] accepts all.
 */
class Validator(val validator: ITextValidator?) {
    fun interface ITextValidator {
        fun validate(text: String): Boolean
    }

    companion object {
        val None = Validator(null)
    }
}

package com.brivitra.patientengagement.core.compose

/** Styles a MyChartTextSegment adds to its font ramp. */
enum class MyChartTextSegmentAttribute {
    UNDERLINE,
    BOLD
}

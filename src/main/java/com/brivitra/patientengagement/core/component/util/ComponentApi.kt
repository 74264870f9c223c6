/*
 * Returns the running application as IMyChartRefComponentAPI, or null when none is set or it does
 * not implement that interface.
 */
package com.brivitra.patientengagement.core.component.util

import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.session.ContextProvider

fun getMyChartRefComponentAPI(): IMyChartRefComponentAPI? = ContextProvider.application as? IMyChartRefComponentAPI

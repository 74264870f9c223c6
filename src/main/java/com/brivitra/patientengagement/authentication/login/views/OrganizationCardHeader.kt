/*
 * Draws the card's top section in one centered column: an image view wrapped from the classic view
 * system for the logo, the brand name, and, when there is something to show, a tinted banner with
 * an optional more-info link. The logo is reloaded through setImageAndLoad on every recomposition
 * that reaches the AndroidView update block. The banner reads all of its content and its click
 * handler from bannerInfoModel.
 */
package com.brivitra.patientengagement.authentication.login.views

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.models.OrganizationCardViewModel.BannerInfoModel
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.compose.button.CoreButton
import com.brivitra.patientengagement.core.images.IImageDataSource
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone
import com.brivitra.patientengagement.core.ui.buttons.CoreButton

/**
 * The top of an organization card: the organization's logo and brand name, then its banner, which edit mode leaves
 * out.
 */
@Composable
fun OrganizationCardHeader(
    bannerInfoModel: BannerInfoModel?,
    orgImageDataSource: IImageDataSource?,
    myChartBrandName: String,
    editMode: Boolean,
    theme: IPETheme
) {
    // Read here during composition because the more-info click lambda runs outside composition,
    // where LocalContext cannot be read.
    val context = LocalContext.current
    // The 16dp padding applies on all sides, and centering keeps the logo and brand name aligned
    // on the card's axis.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The logo is decorative: the brand name below says whose card it is.
        AndroidView(
            factory = { ImageLoaderImageView(it) },
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .clearAndSetSemantics {},
            update = { it.setImageAndLoad(orgImageDataSource, null, null, true, null) }
        )
        // The brand name is shown in both modes, 8dp below the 56dp logo.
        MyChartText(
            text = myChartBrandName,
            fontRamp = FontRamp.H1,
            modifier = Modifier.padding(top = 8.dp)
        )
        // All three checks must pass for a banner to show. isNotEmpty lets whitespace-only text
        // through, so bannerText " " still draws an empty-looking banner.
        if (bannerInfoModel != null && bannerInfoModel.bannerText.isNotEmpty() && !editMode) {
            // The first padding makes a 12dp gap above the tinted area, and the second insets the
            // text 12dp inside it. isBannerWarning picks the warning color over very light grey.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp)
                    .background(
                        colorResource(if (bannerInfoModel.isBannerWarning) R.color.wp_login_banner_warning else R.color.wp_VeryLightGrey),
                        RoundedCornerShape(8.dp)
                    )
                    .padding(12.dp)
            ) {
                MyChartText(text = bannerInfoModel.bannerText, fontRamp = FontRamp.Body)
                if (bannerInfoModel.hasMoreInfo) {
                    // The click hands the context captured above to the model's onSelected.
                    CoreButton(
                        onClick = { bannerInfoModel.onSelected(context) },
                        type = CoreButton.ButtonType.LINK,
                        text = stringResource(R.string.wp_login_banner_more_info),
                        priority = ButtonPriority.TERTIARY,
                        tone = ButtonTone.NEUTRAL,
                        theme = theme
                    )
                }
            }
        }
    }
}

/*
 * Shows a list of login features as tappable rows, each with a tinted icon, the feature name and a
 * chevron. Tapping a row calls the model's onSelected with the current context.
 * ExtraFeaturesContainer tracks whether touch exploration is on and passes that flag to every
 * ExtraFeatureRow. Each row uses the flag to decide whether the click target and button semantics
 * sit on the whole row or only on the name text. PreviewExtraFeaturesContainer builds the
 * container from two sample models and PreviewTheme.
 */
package com.brivitra.patientengagement.authentication.login.views

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.accessibility.AccessibilityManager

import androidx.appcompat.content.res.AppCompatResources
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.models.OrganizationCardViewModel
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.compose.PreviewTheme
import com.brivitra.patientengagement.core.images.LocalImageDataSource
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView
import com.brivitra.patientengagement.core.utilities.UiUtil

/**
 * Renders one ExtraFeatureRow per model, in list order, inside a Column; an empty list gives an
 * empty Column.
 */
@Composable
fun ExtraFeaturesContainer(
    loginFeatures: List<OrganizationCardViewModel.LoginFeatureModel>,
    theme: IPETheme,
    modifier: Modifier = Modifier,
) {
    val context: Context = LocalContext.current
    // getSystemService can return null, and every later use is null-safe. With no manager,
    // touchExplorationEnabled stays false and no listener is registered.
    val accessibilityManager = context.getSystemService(AccessibilityManager::class.java)
    // The initial value is read once and kept across recompositions. The listener below keeps it
    // current, which recomposes the rows when the user toggles touch exploration.
    var touchExplorationEnabled by remember {
        mutableStateOf(accessibilityManager?.isTouchExplorationEnabled == true)
    }

    // Keyed on the manager, so a different manager disposes the old listener and registers a new
    // one. onDispose unregisters it so it stops writing into this state once the composable leaves
    // composition.
    DisposableEffect(accessibilityManager) {
        val listener = AccessibilityManager.TouchExplorationStateChangeListener { enabled ->
            touchExplorationEnabled = enabled
        }
        accessibilityManager?.addTouchExplorationStateChangeListener(listener)
        onDispose {
            accessibilityManager?.removeTouchExplorationStateChangeListener(listener)
        }
    }

    Column(modifier = modifier) {
        loginFeatures.forEach { model ->
            ExtraFeatureRow(theme, model, touchExplorationEnabled)
        }
    }
}

/**
 * Draws a divider, then one row; touchExplorationEnabled chooses which node is clickable and
 * carries the button role.
 */
@Composable
fun ExtraFeatureRow(
    theme: IPETheme,
    model: OrganizationCardViewModel.LoginFeatureModel,
    touchExplorationEnabled: Boolean,
) {
    val context: Context = LocalContext.current
    Column(modifier = Modifier.fillMaxWidth()) {
        // The divider sits above each row, so the first row also gets a top divider and the last
        // row has none below it.
        HorizontalDivider(thickness = 2.dp, color = colorResource(R.color.wp_VeryLightGrey))
        val rowModifier = Modifier
            .fillMaxWidth()
            .then(
                if (!touchExplorationEnabled) {
                    Modifier
                        .clickable { model.onSelected(context) }
                        .semantics(mergeDescendants = true) {
                            contentDescription = model.name
                            role = Role.Button // required for Talkback to announce the element as a button and have all the appropriate behaviours
                        }
                } else {
                    Modifier
                }
            )
            .padding(horizontal = 16.dp, vertical = 8.dp)
        Row(
            modifier = rowModifier,
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When a different theme instance arrives, key throws away the old
            // ImageLoaderImageView, and the factory builds a new one tinted with that theme's
            // color.
            key(theme) {
                AndroidView(
                    factory = { context ->
                        ImageLoaderImageView(context).apply {
                            // The lambda receives the loaded BitmapDrawable, tints it in place
                            // with the theme's TINT_COLOR, and returns the same drawable to the
                            // loader. The update block repeats this on recomposition.
                            setImageAndLoad(model.imageSource, null, null, null) { drawable: BitmapDrawable ->
                                UiUtil.tintDrawable(
                                    drawable,
                                    theme.getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR)
                                )
                                // The returned drawable is what the view displays, so it must be
                                // the tinted instance.
                                drawable
                            }
                        }
                    },
                    // intentionally blank semantics block so the image is only described by the text next to it
                    modifier = Modifier
                        .size(36.dp)
                        .clearAndSetSemantics {},
                    update = { imageLoaderImageView: ImageLoaderImageView ->
                        imageLoaderImageView.setImageAndLoad(model.imageSource, null, null, null) { drawable: BitmapDrawable ->
                            UiUtil.tintDrawable(
                                drawable,
                                theme.getBrandedColor(
                                    context,
                                    IPETheme.BrandedColor.TINT_COLOR
                                )
                            )
                            drawable
                        }
                    }
                )
            }
            // weight(1f) makes the text take all space the icon and chevron leave, which pushes
            // the chevron to the end of the row.
            MyChartText(
                text = model.name,
                fontRamp = FontRamp.Body,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 16.dp)
                    .then(
                        if (touchExplorationEnabled) {
                            // With touch exploration on, only the text is clickable and announced.
                            // clearAndSetSemantics drops MyChartText's own semantics, so the name
                            // is read once, as a button.
                            Modifier
                                .clickable { model.onSelected(context) }
                                .clearAndSetSemantics {
                                    contentDescription = model.name
                                    role = Role.Button
                                }
                        } else {
                            // The semantics that describe this clickable region are already added to the parent Row
                            Modifier.clearAndSetSemantics {}
                        }
                    )
            )
            // The chevron is decorative; with its semantics cleared, it adds nothing to what the
            // screen reader announces for the row.
            Image(
                painter = painterResource(R.drawable.wp_ic_chevron_end),
                contentDescription = null,
                modifier = Modifier
                    .size(32.dp)
                    .clearAndSetSemantics {}
            )
        }
    }
}

/**
 * Builds two sample features with empty click handlers. Each cast throws if the resource resolves
 * to null or to a drawable type other than BitmapDrawable.
 */
@Composable
fun PreviewExtraFeaturesContainer() {
    ExtraFeaturesContainer(
        listOf(
            OrganizationCardViewModel.LoginFeatureModel(
                LocalImageDataSource(
                    AppCompatResources.getDrawable(
                        LocalContext.current,
                        R.drawable.read_indicator_beaker
                    ) as BitmapDrawable
                ),
                "Buy magic potions",
                {},
            ),
            OrganizationCardViewModel.LoginFeatureModel(
                LocalImageDataSource(
                    AppCompatResources.getDrawable(
                        LocalContext.current,
                        R.drawable.heart_in_hands
                    ) as BitmapDrawable
                ),
                "Ash nazg durbatulûk",
                {},
            )
        ),
        PreviewTheme,
    )
}

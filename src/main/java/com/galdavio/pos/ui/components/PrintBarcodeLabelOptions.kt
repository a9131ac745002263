/*
 * Renders the options part of a barcode label print dialog: a template picker, a copy-count
 * control and two on/off switches. The class keeps no state of its own; it reads and writes
 * MutableState objects passed in by the caller, so each click or keystroke updates the caller's
 * values and triggers recomposition wherever they are read. The copy count lives in two states
 * that every writer updates together: copies holds the clamped integer and copiesInput holds what
 * the text field shows. The product is only read, for its stock count, and todayStr is only shown
 * as text.
 */
package com.galdavio.pos.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.LabelTemplate

/**
 * Bundles the dialog's shared states so Content can be called without a long parameter list; the
 * caller creates and remembers these states and reads them back when it prints, after the user has
 * made changes here.
 */
internal class PrintBarcodeLabelOptions(
    private val selectedTemplate: MutableState<LabelTemplate>,
    private val copies: MutableState<Int>,
    private val copiesInput: MutableState<String>,
    private val product: ProductCacheEntity,
    private val includeMrp: MutableState<Boolean>,
    private val todayStr: String,
    private val includeDate: MutableState<Boolean>,
) {
    /**
     * Declared as an extension on ColumnScope, so it must be called inside a Column; its headings,
     * rows and switches are emitted directly into that parent column in the order written.
     */
    @Composable
    fun ColumnScope.Content() {
                Text("1. Label Template & Size", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = GaldavioColors.textPrimary)
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Builds one selectable row per enum entry in declaration order, so a new
                    // LabelTemplate constant appears here with no change to this code; isSelected
                    // is recomputed on each recomposition from selectedTemplate.
                    LabelTemplate.values().forEach { template ->
                        val isSelected = selectedTemplate.value == template
                        // Both the whole surface and the radio button write the same template, so
                        // tapping anywhere on the row selects it.
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { selectedTemplate.value = template },
                            shape = RoundedCornerShape(8.dp),
                            color = if (isSelected) {
                                GaldavioColors.primaryBlue.copy(alpha = 0.08f)
                            } else {
                                GaldavioColors.background
                            },
                            border = BorderStroke(
                                width = if (isSelected) 1.5.dp else 1.dp,
                                color = if (isSelected) GaldavioColors.primaryBlue else GaldavioColors.borderSubtle
                            )
                        ) {
                            Row(
                                modifier = Modifier
                                    .padding(horizontal = 10.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                // The radio button reflects the same isSelected as the surface
                                // colour and border, so the three always agree.
                                RadioButton(
                                    selected = isSelected,
                                    onClick = { selectedTemplate.value = template }
                                )
                                
                                // Little blueprint indicator matching dimensions
                                Box(
                                    modifier = Modifier.width(60.dp).height(40.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // The preview is always 40dp wide, and its height follows the
                                    // label's width-to-height ratio, capped to fit the 40dp box.
                                    // For example, a 50 by 25 mm label gives ratio 2 and a height
                                    // of 20dp, while a 25 by 50 mm label would give 80dp and is
                                    // capped to 36dp.
                                    val aspectRatio = template.widthMm / template.heightMm
                                    Box(
                                        modifier = Modifier
                                            .width(40.dp)
                                            .height((40.dp / aspectRatio).coerceAtMost(36.dp))
                                            .background(GaldavioColors.selectedRowBg, RoundedCornerShape(2.dp))
                                            .border(1.dp, GaldavioColors.primaryBlue, RoundedCornerShape(2.dp))
                                    )
                                }
                                
                                // weight(1f) makes the text column take the width left after the
                                // radio button and the preview, so long descriptions wrap instead
                                // of pushing the row wider.
                                Column(
                                    modifier = Modifier.weight(1f),
                                    verticalArrangement = Arrangement.spacedBy(2.dp)
                                ) {
                                    Text(
                                        template.displayName,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        color = GaldavioColors.textPrimary
                                    )
                                    Text(
                                        template.description,
                                        fontSize = 9.sp,
                                        color = GaldavioColors.textTertiary,
                                        lineHeight = 11.sp
                                    )
                                }
                            }
                        }
                    }
                }

                Text("2. Number of Labels to Print", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = GaldavioColors.textPrimary)
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Decrements only while copies is above 1, so this button never takes the
                    // count below 1, and it rewrites copiesInput so the field shows the new
                    // number.
                    OutlinedIconButton(
                        onClick = {
                            if (copies.value > 1) {
                                copies.value -= 1
                                copiesInput.value = copies.value.toString()
                            }
                        },
                        shape = RoundedCornerShape(8.dp)
                    ) {
                        Text("-", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    }

                    // Keeps only digits, at most four, and stores that raw text so the field shows
                    // exactly what was typed, while copies gets a parsed value clamped to 1..1000.
                    // For example, "12a34" becomes "1234" and gives 1000, an empty field gives 1,
                    // and "0" stays on screen while copies becomes 1.
                    OutlinedTextField(
                        value = copiesInput.value,
                        onValueChange = { newVal ->
                            val strippedStr = newVal.filter { it.isDigit() }.take(4)
                            copiesInput.value = strippedStr
                            val value = strippedStr.toIntOrNull() ?: 1
                            copies.value = value.coerceIn(1, 1000)
                        },
                        modifier = Modifier.width(100.dp),
                        textStyle = LocalTextStyle.current.copy(
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        ),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true
                    )

                    // Writes both states, like the other controls, so the text field always shows
                    // the count the button produced.
                    OutlinedIconButton(
                        onClick = {
                            copies.value += 1
                            copiesInput.value = copies.value.toString()
                        },
                        shape = RoundedCornerShape(8.dp)
                    ) {
                        Text("+", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    }
                }

                // Preset quick chips
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // A preset chip shows as selected only while copies equals its value exactly,
                    // so after typing 7 none of these chips is highlighted.
                    listOf(1, 5, 10, 24, 50).forEach { preset ->
                        val isSelected = copies.value == preset
                        FilterChip(
                            selected = isSelected,
                            onClick = {
                                copies.value = preset
                                copiesInput.value = preset.toString()
                            },
                            label = {
                                Text(preset.toString(), fontSize = 11.sp)
                            }
                        )
                    }
                    // Stock count shortcut
                    if (product.currentStock > 0 && copies.value != product.currentStock.toInt()) {
                        // This chip appears only when the product has positive stock and the count
                        // does not already match it. Tapping it clamps the stock to 1..500 before
                        // storing it, so stock of 750 sets 500 copies, and the chip stays visible
                        // because 500 still differs from 750.
                        FilterChip(
                            selected = false,
                            onClick = {
                                val stockInt = product.currentStock.toInt().coerceIn(1, 500)
                                copies.value = stockInt
                                copiesInput.value = stockInt.toString()
                            },
                            label = {
                                Text("Stock (${product.currentStock.toInt()})", fontSize = 11.sp)
                            }
                        )
                    }
                }

                Text("3. Label Options", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = GaldavioColors.textPrimary)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text("Show MRP & Discount / Savings", fontSize = 12.sp, color = GaldavioColors.textPrimary)
                    // The switch only flips includeMrp; any effect on what gets printed comes from
                    // the caller reading this state.
                    Switch(checked = includeMrp.value, onCheckedChange = { includeMrp.value = it })
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text("Show packed date (PKD: $todayStr)", fontSize = 12.sp, color = GaldavioColors.textPrimary)
                    Switch(checked = includeDate.value, onCheckedChange = { includeDate.value = it })
                }
    }
}

package com.galdavio.pos.ui.books

import androidx.compose.runtime.MutableState

import com.galdavio.pos.data.remote.DepreciationRunDto

/** Click action that marks [run] as the depreciation run being undone. */
internal fun undoRunAction(
    undoing: MutableState<DepreciationRunDto?>,
    run: DepreciationRunDto,
): () -> Unit = { undoing.value = run }

package com.galdavio.pos.data.remote

/** GSTR-2B file content posted as text. */
data class Gstr2bUpload(val content: String)

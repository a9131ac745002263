package com.galdavio.pos.ui.accounts

import com.galdavio.pos.data.remote.Gstr2bUpload

/** Upload GSTR-2B content as text. */

suspend fun AccountsViewModel.requestGstr2b(content: String) =
    api.importGstr2b(Gstr2bUpload(content))

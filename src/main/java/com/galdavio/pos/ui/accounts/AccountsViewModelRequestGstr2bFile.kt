package com.galdavio.pos.ui.accounts

import okhttp3.MultipartBody
import okhttp3.RequestBody

/** Upload a GSTR-2B file together with its period as a multipart request. */

suspend fun AccountsViewModel.requestGstr2bFile(part: MultipartBody.Part, period: RequestBody) =
        api.importGstr2bFile(part, period)

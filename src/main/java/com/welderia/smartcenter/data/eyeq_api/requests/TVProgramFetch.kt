package com.welderia.smartcenter.data.eyeq_api.requests

import android.content.Context
import com.welderia.smartcenter.data.db_entities.DBProgram
import com.welderia.smartcenter.data.eyeq_api.EyeqUtil
import com.welderia.smartcenter.data.eyeq_api.GNBase

/** The request for one programme's details (its cast): GET <base>/program?user=..&gn_id=<programme>. */
class TVProgramFetch {
    fun get(context: Context, program: DBProgram): String =
        GNBase.baseUrl + "/program?" + EyeqUtil.userQuery() + "&gn_id=" + EyeqUtil.enc(program.gn_id)
}

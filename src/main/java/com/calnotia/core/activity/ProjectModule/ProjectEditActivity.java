/*
 * Extends ProjectCreateActivity with a helper that parses a ProjectInfo from the intent's JSON
 * extra, or returns null when there is no intent.
 */
package com.calnotia.core.activity.ProjectModule;

import com.calnotia.core.model.ProjectInfo;
import com.evvilio.common.utils.JsonUtils;

public class ProjectEditActivity extends ProjectCreateActivity{
    public static final String KEY_JSON = "json";

    private ProjectInfo getProjectInfo() {
        if (getIntent() == null) {
            return null;
        }
        String json = getIntent().getStringExtra(KEY_JSON);
        return JsonUtils.string2Obj(json, ProjectInfo.class);
    }
}

/*
 * Reuses the EditEducationActivity screen for work records by overriding its hooks. The title,
 * labels and add-button text come from work-record resources, and the two field keys become
 * "company" and "position".
 */
package com.calnotia.core.activity.user;

import com.calnotia.core.R;

public class WorkRecordsActivity extends EditEducationActivity {

    @Override
    protected int getPageTitleId() {
        return R.string.user_work_records;
    }

    @Override
    protected int getKeyTextId() {
        return R.string.company;
    }

    @Override
    protected int getValueTextId() {
        return R.string.job;
    }

    @Override
    protected int getAddBtnTextId() {
        return R.string.add_one_work_record;
    }

    @Override
    protected String getKeyText() {
        return "company";
    }

    @Override
    protected String getKeyValue() {
        return "position";
    }
}

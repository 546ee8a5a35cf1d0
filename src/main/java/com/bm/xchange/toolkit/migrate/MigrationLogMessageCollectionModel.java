package com.bm.xchange.toolkit.migrate;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a migration task's log, as the site answers it.
 */
public class MigrationLogMessageCollectionModel {
    private List<MigrationLogMessage> items = new ArrayList<>();
    private String taskStatus;

    public List<MigrationLogMessage> getItems() {
        return items;
    }

    public void setItems(List<MigrationLogMessage> items) {
        this.items = items;
    }

    public String getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(String taskStatus) {
        this.taskStatus = taskStatus;
    }
}

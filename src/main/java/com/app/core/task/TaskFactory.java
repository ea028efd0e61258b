/*
 * Builds a task seeded with the given result state.
 */
package com.app.core.task;

import com.app.core.state.TaskState;

public interface TaskFactory
{

	Task createTask (TaskState result);
}

/*
 * Callback a task reports to: it supplies an optional current state and receives request events
 * paired with a state.
 */
package com.app.core.task;

import com.app.core.request.Request;
import com.app.core.state.TaskState;

import org.jetbrains.annotations.Nullable;

public interface Listener
{

	@Nullable TaskState getCurrent ();

	void onEvent (Request request, TaskState current);
}

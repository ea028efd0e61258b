/*
 * A unit of work that runs against a request, reports to a listener, may throw any exception, and
 * exposes a non-null result state.
 */
package com.app.core.task;

import com.app.core.request.Request;
import com.app.core.state.TaskState;

import org.jetbrains.annotations.NotNull;

public interface Task
{

	@NotNull TaskState getResult ();

	void execute (Listener listener, Request request) throws Exception;
}

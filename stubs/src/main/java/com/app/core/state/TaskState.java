// Stand-in for the string-hiding obfuscator's runtime (not available): a task state.
package com.app.core.state;

public interface TaskState {
}

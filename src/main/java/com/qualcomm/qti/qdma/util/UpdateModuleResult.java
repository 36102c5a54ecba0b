package com.qualcomm.qti.qdma.util;

/**
 * Plain int codes spaced by ten. Callers compare them directly, so each value must stay distinct.
 */
public class UpdateModuleResult {
	/**
	 * Types of update that can be done: SUCCESS: everything is good
	 * REMOVE_DEFER_VARS: QDMA has executed, but we need to say that it shouldn't be
	 * reran by removing qdma defer vars from intent DONT_REMOVE_VARS_DONT_SET_ALARM:
	 * The alarm manager hasn't yet fired, we shouldn't run qdma again and let
	 * alarm manager handle it DO_SET_ALARM: It's a new service with a new
	 * next_run_time that needs to be scheduled with the alarm manager
	 */
	public static final int SUCCESS = 0;

	public static final int REMOVE_DEFER_VARS = 10;

	public static final int DONT_REMOVE_VARS_DONT_SET_ALARM = 20;

	public static final int DO_SET_ALARM = 30;

}

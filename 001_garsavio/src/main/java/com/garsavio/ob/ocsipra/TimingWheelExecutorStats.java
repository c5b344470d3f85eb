/*
 * Declares the counters a timing-wheel executor reports: task submissions by kind and
 * cancellations, job scheduling, expiry, rejection and waiting, where each job first lands among
 * wheels 0 to 3 or the overflow list, timer ticks, and cascades between levels. Each method takes
 * the amount to add, and its annotations give the description and short key for that counter.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.monitoring.annotations.Counter;
import com.garsavio.monitoring.annotations.Description;
import com.garsavio.monitoring.annotations.ParameterSetInterface;
import com.garsavio.monitoring.annotations.ShortName;

@ParameterSetInterface("TimingWheelExecutorStats")
@Description("Timing-wheel execution statistics")
public interface TimingWheelExecutorStats {
	/**
	 * The task counters split submissions into immediate, one-shot delayed, fixed-delay and
	 * fixed-rate kinds, and keep rescheduling of repeated tasks and cancellations apart from
	 * submissions.
	 */
	@Description("Number of immediate-execution tasks submitted")
	@ShortName("tNow")
	@Counter void immediateTasksSubmitted(long increment);

	@Description("Number of times a repeated-execution task was rescheduled")
	@ShortName("tRepeated")
	@Counter void repeatedTasksRescheduled(long increment);

	@Description("Number of one-shot delayed execution tasks submitted")
	@ShortName("tOnce")
	@Counter void oneShotTasksSubmitted(long increment);

	@Description("Number of fixed-delay repeated execution tasks submitted")
	@ShortName("tRepDelay")
	@Counter void fixedDelayTasksSubmitted(long increment);

	@Description("Number of fixed-rate repeated execution tasks submitted")
	@ShortName("tRepRate")
	@Counter void fixedRateTasksSubmitted(long increment);

	@Description("Number of tasks successfully cancelled")
	@ShortName("tCancelled")
	@Counter void tasksCancelled(long increment);

	/**
	 * The job counters cover the stages after submission: placed on a timer queue, reached expiry
	 * and handed on for execution, refused by the executor, or still waiting for expiry.
	 */
	@Description("Number of jobs scheduled onto a timer queues for later execution")
	@ShortName("jScheduled")
	@Counter void jobsScheduled(long increment);

	@Description("Number of jobs that reached their expiry time and were submitted for execution")
	@ShortName("jExecuted")
	@Counter void jobsExecuted(long increment);

	@Description("Number of submitted jobs that were rejected by the executor")
	@ShortName("jRejected")
	@Counter void jobsRejected(long increment);

	@Description("Number of submitted jobs that are currently waiting to reach their expiry time")
	@ShortName("jWaiting")
	@Counter void jobsWaiting(long increment);

	/**
	 * The five placement counters record only where a job is first put; any move after that is
	 * counted by the cascade counters instead.
	 */
	@Description("Number of scheduled jobs that were initially placed on wheel 0")
	@ShortName("jToWheel0")
	@Counter void jobsToWheel0(long increment);

	@Description("Number of scheduled jobs that were initially placed on wheel 1")
	@ShortName("jToWheel1")
	@Counter void jobsToWheel1(long increment);

	@Description("Number of scheduled jobs that were initially placed on wheel 2")
	@ShortName("jToWheel2")
	@Counter void jobsToWheel2(long increment);

	@Description("Number of scheduled jobs that were initially placed on wheel 3")
	@ShortName("jToWheel3")
	@Counter void jobsToWheel3(long increment);

	@Description("Number of scheduled jobs that were initially placed on the overflow list")
	@ShortName("jToOverflow")
	@Counter void jobsToOverflow(long increment);

	@Description("Number of timer ticks elapsed")
	@ShortName("ticks")
	@Counter void timerTicks(long increment);

	/**
	 * Each cascade counter names one step down a level: from the overflow list to wheel 3, or from
	 * wheel n to wheel n minus 1, using the same wheel numbering as the placement counters.
	 */
	@Description("Number of scheduled jobs that were cascaded from wheel 1 to wheel 0")
	@ShortName("cWheel1")
	@Counter void cascadedWheel1ToWheel0(long increment);

	@Description("Number of scheduled jobs that were cascaded from wheel 2 to wheel 1")
	@ShortName("cWheel2")
	@Counter void cascadedWheel2ToWheel1(long increment);

	@Description("Number of scheduled jobs that were cascaded from wheel 3 to wheel 2")
	@ShortName("cWheel3")
	@Counter void cascadedWheel3ToWheel2(long increment);

	@Description("Number of scheduled jobs that were cascaded from the overflow list to wheel 3")
	@ShortName("cOverflow")
	@Counter void cascadedOverflowToWheel3(long increment);
}

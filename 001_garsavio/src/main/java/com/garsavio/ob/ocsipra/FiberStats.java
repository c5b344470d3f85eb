package com.garsavio.ob.ocsipra;

import com.garsavio.monitoring.annotations.Counter;
import com.garsavio.monitoring.annotations.Description;
import com.garsavio.monitoring.annotations.Gauge;
import com.garsavio.monitoring.annotations.ParameterSetInterface;
import com.garsavio.monitoring.annotations.Sample;
import com.garsavio.monitoring.annotations.SampleUnits;
import com.garsavio.monitoring.annotations.ShortName;

/**
 * Monitoring parameter set for fiber executors. Gauge methods report a current level, and Counter
 * methods report task counts. Sample methods report one duration in nanoseconds, shown in
 * milliseconds, so a 2500000 sample displays as 2.5 ms. Each ShortName is the key a statistic is
 * published under.
 */
@ParameterSetInterface(value = "FiberStats")
@Description(value = "Fiber execution statistics")
public interface FiberStats {

    /**
     * The count of fiber tasks waiting for execution.
     * @param value the count of fiber tasks waiting
     */
    @Description(value = "Number of fiber tasks waiting")
    @Gauge
    @ShortName(value = "ftWaiting")
    public void reportFiberTasksWaiting(long value);

    /**
     * The number of fiber tasks submitted.
     * @param value the count of fiber tasks submitted
     */
    @Description(value = "Number of fiber tasks submitted")
    @Counter
    @ShortName(value = "ftSubmitted")
    public void reportFiberTasksSubmitted(long value);

    /**
     * The number of fiber tasks executed.
     * @param value the count of fiber tasks
     */
    @Description(value = "Number of fiber tasks executed")
    @Counter
    @ShortName(value = "ftExecuted")
    public void reportFiberTasksExecuted(long value);

    /**
     * The number of fiber tasks rejected.
     * @param value the count of fiber tasks
     */
    @Description(value = "Number of fiber tasks rejected")
    @Counter
    @ShortName(value = "ftRejected")
    public void reportFiberTasksRejected(long value);

    /**
     * Report how long a fiber task spent waiting for execution.

     * @param sample the time in nanoseconds
     */
    @Sample(sourceUnits = SampleUnits.NANOSECONDS,displayUnits = SampleUnits.MILLISECONDS)
    @Description(value = "Time a fiber task spends waiting for execution")
    @ShortName(value = "ftWaitTime")
    public void reportFiberTaskWaitTime(long sample);

    /**
     * Report how long a fiber task spent executing.

     * @param sample the time in nanoseconds
     */
    @Sample(sourceUnits = SampleUnits.NANOSECONDS,displayUnits = SampleUnits.MILLISECONDS)
    @Description(value = "Time a fiber task spends executing")
    @ShortName(value = "ftExecTime")
    public void reportFiberTaskExecTime(long sample);

    /**
     * The number of fibers waiting.
     * @param value the count of waiting fibers
     */
    @Description(value = "Number of fibers waiting")
    @Gauge
    @ShortName(value = "fWaiting")
    public void reportFibersWaiting(long value);

    /**
     * The number of fibers executing.
     * @param value the count of fibers executing tasks
     */
    @Description(value = "Number of fibers executing")
    @Gauge
    @ShortName(value = "fExecuting")
    public void reportFibersExecuting(long value);
}

/* Stand-in for the SLEE container's tracers: each prints level, tracer name and message at INFO and above. */
package standin;

import javax.slee.facilities.TraceLevel;
import javax.slee.facilities.Tracer;

final class HostTracer implements Tracer {
    /**
     * The level is fixed at INFO, unlike a SLEE container, where management sets each tracer's
     * level and can change it at run time.
     */
    private static final TraceLevel LEVEL = TraceLevel.INFO;

    private final String name;

    HostTracer(String name) {
        this.name = name;
    }

    public String getTracerName() {
        return name;
    }

    public String getParentTracerName() {
        return name.isEmpty() ? null : name.substring(0, Math.max(0, name.lastIndexOf('.')));
    }

    public TraceLevel getTraceLevel() {
        return LEVEL;
    }

    public boolean isTraceable(TraceLevel level) {
        return !level.isOff() && level.toInt() <= LEVEL.toInt();
    }

    public void trace(TraceLevel level, String message) {
        trace(level, message, null);
    }

    /**
     * This stub silently skips a trace at TraceLevel.OFF, whereas JAIN SLEE's Tracer rejects that
     * level with IllegalArgumentException.
     */
    public void trace(TraceLevel level, String message, Throwable cause) {
        if (isTraceable(level)) {
            System.out.println(level + " " + name + ": " + message);
            if (cause != null) cause.printStackTrace(System.out);
        }
    }

    public void severe(String message) { trace(TraceLevel.SEVERE, message, null); }
    public void severe(String message, Throwable cause) { trace(TraceLevel.SEVERE, message, cause); }
    public boolean isSevereEnabled() { return isTraceable(TraceLevel.SEVERE); }
    public void warning(String message) { trace(TraceLevel.WARNING, message, null); }
    public void warning(String message, Throwable cause) { trace(TraceLevel.WARNING, message, cause); }
    public boolean isWarningEnabled() { return isTraceable(TraceLevel.WARNING); }
    public void info(String message) { trace(TraceLevel.INFO, message, null); }
    public void info(String message, Throwable cause) { trace(TraceLevel.INFO, message, cause); }
    public boolean isInfoEnabled() { return isTraceable(TraceLevel.INFO); }
    public void config(String message) { trace(TraceLevel.CONFIG, message, null); }
    public void config(String message, Throwable cause) { trace(TraceLevel.CONFIG, message, cause); }
    public boolean isConfigEnabled() { return isTraceable(TraceLevel.CONFIG); }
    public void fine(String message) { trace(TraceLevel.FINE, message, null); }
    public void fine(String message, Throwable cause) { trace(TraceLevel.FINE, message, cause); }
    public boolean isFineEnabled() { return isTraceable(TraceLevel.FINE); }
    public void finer(String message) { trace(TraceLevel.FINER, message, null); }
    public void finer(String message, Throwable cause) { trace(TraceLevel.FINER, message, cause); }
    public boolean isFinerEnabled() { return isTraceable(TraceLevel.FINER); }
    public void finest(String message) { trace(TraceLevel.FINEST, message, null); }
    public void finest(String message, Throwable cause) { trace(TraceLevel.FINEST, message, cause); }
    public boolean isFinestEnabled() { return isTraceable(TraceLevel.FINEST); }
}

/* Stand-in for the SLEE container's alarm facility: prints each alarm and remembers those raised and not yet cleared. */
package standin;

import java.util.ArrayList;
import java.util.List;

import javax.slee.ComponentID;
import javax.slee.facilities.AlarmFacility;
import javax.slee.facilities.AlarmLevel;
import javax.slee.facilities.Level;

public final class HostAlarms implements AlarmFacility {
    /** A raised alarm. */
    public record Alarm(String id, String type, String instance, AlarmLevel level, String message) {
    }

    private final List<Alarm> raised = new ArrayList<>();
    private int lastId;

    /** The alarms raised and not cleared, oldest first. */
    public synchronized List<Alarm> getRaised() {
        return new ArrayList<>(raised);
    }

    public String raiseAlarm(String type, String instance, AlarmLevel level, String message) {
        return raiseAlarm(type, instance, level, message, null);
    }

    /**
     * This stub accepts null arguments and AlarmLevel.CLEAR, whereas JAIN SLEE's AlarmFacility
     * throws NullPointerException or IllegalArgumentException for them. As in JAIN SLEE, a type
     * and instance that are already raised return the existing alarm's ID.
     */
    public synchronized String raiseAlarm(String type, String instance, AlarmLevel level, String message, Throwable cause) {
        for (Alarm alarm : raised) {
            if (alarm.type().equals(type) && alarm.instance().equals(instance)) return alarm.id();
        }
        Alarm alarm = new Alarm("alarm-" + ++lastId, type, instance, level, message);
        raised.add(alarm);
        System.out.println("alarm raised " + alarm + (cause == null ? "" : ": " + cause));
        return alarm.id();
    }

    public synchronized boolean clearAlarm(String id) {
        return clearWhere(id, null) > 0;
    }

    public synchronized int clearAlarms(String type) {
        return clearWhere(null, type);
    }

    public synchronized int clearAlarms() {
        return clearWhere(null, null);
    }

    private int clearWhere(String id, String type) {
        List<Alarm> cleared = new ArrayList<>();
        for (Alarm alarm : raised) {
            if ((id == null || alarm.id().equals(id)) && (type == null || alarm.type().equals(type))) cleared.add(alarm);
        }
        raised.removeAll(cleared);
        for (Alarm alarm : cleared) System.out.println("alarm cleared " + alarm);
        return cleared.size();
    }

    public void createAlarm(ComponentID source, Level level, String type, String message, long timestamp) {
        createAlarm(source, level, type, message, null, timestamp);
    }

    public void createAlarm(ComponentID source, Level level, String type, String message, Throwable cause, long timestamp) {
        System.out.println("alarm notification " + level + " " + type + " from " + source + ": " + message);
    }
}

/*
 * Half-second timer tick that counts down a list of tasks and calls their listeners when they are
 * due. addTask and removeTasksByTag change the list under the same lock that run holds, and
 * addTask wakes a run that is waiting on an empty list.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public final class TaskScheduler extends TimerTask {
    public Object lock = new Object();
    public Timer  timer;
    public Vector tasks = new Vector();

    public TaskScheduler() {
        this.timer = new Timer();
        try {
            // The scheduler puts itself on its own Timer, first after 500 ms and then every 500
            // ms; an IllegalStateException from schedule is ignored.
            this.timer.schedule(this, 500L, 500L);
        } catch (IllegalStateException e) {}
    }

    public final void addTask(ScheduledTask task) {
        synchronized (lock) {
            for (int i = 0; i < tasks.size(); ++i) {
                ScheduledTask existing = (ScheduledTask) tasks.elementAt(i);
                // A task whose id is already queued replaces the old entry, so ids stay unique and
                // the new task goes to the end.
                if (existing.id == task.id) {
                    tasks.removeElementAt(i);
                    break;
                }
            }
            tasks.addElement(task);
            lock.notifyAll();
        }
    }

    public final void run() {
        synchronized (lock) {
            // With no tasks the tick waits on the lock until addTask notifies, holding up the
            // Timer thread; wait releases the lock so addTask can enter.
            if (tasks.size() <= 0) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {}
            }

            // An exception from a listener is swallowed and ends this tick's pass, so the tasks
            // after it wait for the next tick.
            try {
                for (int i = 0; i < tasks.size(); ++i) {
                    ScheduledTask task = (ScheduledTask) tasks.elementAt(i);
                    // Each tick subtracts 500 ms; e.g. remaining 1200 becomes 700, 200, then -300,
                    // firing on the third tick and resetting to interval.
                    task.remaining -= 500;
                    if (task.remaining <= 0) {
                        task.remaining = task.interval;
                        // A repeat count of exactly -2147483647 is never decremented, so such a
                        // task keeps firing; otherwise the task is removed once the count reaches
                        // zero, still fires that last time, and i steps back so the next task is
                        // not passed over.
                        if (task.repeatCount != -2147483647) {
                            --task.repeatCount;
                            if (task.repeatCount <= 0) {
                                tasks.removeElementAt(i);
                                --i;
                            }
                        }

                        // Only type 1 tasks call their listener; other types are counted down but
                        // do nothing when due.
                        switch (task.type) {
                            case 1:
                                task.listener.onTimer(task.id, task);
                                break;
                        }
                    }
                }
            } catch (Exception e) {}
        }
    }

    public final void removeTasksByTag(String tag) {
        if (tag == null)
            return;
        synchronized (lock) {
            for (int i = 0; i < tasks.size(); ++i) {
                // Entries with a null key never match the tag.
                if (tag.equals(((ScheduledTask) tasks.elementAt(i)).key)) {
                    tasks.removeElementAt(i);
                    --i;
                }
            }
        }
    }
}

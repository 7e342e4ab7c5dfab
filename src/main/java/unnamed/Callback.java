package unnamed;

/**
 * Receives the ticks of a {@link ScheduledTask} from the {@link TaskScheduler}.
 */
public interface Callback {

    /**
     * Called for each tick of the task, with the id it runs under.
     */
    void onTimer(int taskId, ScheduledTask task);
}

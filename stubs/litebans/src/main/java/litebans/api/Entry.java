package litebans.api;

/**
 * Stand-in: one punishment as the LiteBans API hands it to listeners. Dates are epoch
 * milliseconds; a permanent entry ends at -1.
 */
public final class Entry {

    private final long id;
    private final String type;
    private final String uuid;
    private final String reason;
    private final String executorName;
    private final long dateStart;
    private final long dateEnd;

    public Entry(long id, String type, String uuid, String reason, String executorName, long dateStart, long dateEnd) {
        this.id = id;
        this.type = type;
        this.uuid = uuid;
        this.reason = reason;
        this.executorName = executorName;
        this.dateStart = dateStart;
        this.dateEnd = dateEnd;
    }

    public long getId() {
        return id;
    }

    /** "ban", "mute", "kick" or "warn". */
    public String getType() {
        return type;
    }

    public String getUuid() {
        return uuid;
    }

    public String getReason() {
        return reason;
    }

    public String getExecutorName() {
        return executorName;
    }

    public long getDateStart() {
        return dateStart;
    }

    public long getDateEnd() {
        return dateEnd;
    }

    public boolean isPermanent() {
        return dateEnd <= 0 && ("ban".equals(type) || "mute".equals(type));
    }
}

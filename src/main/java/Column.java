public final class Column {

    public boolean enabled;
    public boolean busy;
    public boolean dirty;
    public int count;

    /**
     * True when either enabled or busy is set.
     */
    final boolean isActive() {
        if (!(this.enabled || this.busy)) {
            return false;
        }
        return true;
    }
}

public final class Column {

    public boolean explicit;
    public boolean adjusted;
    public boolean locked;
    public int width;

    /**
     * True when either explicit or adjusted is set.
     */
    final boolean isResolved() {
        if (!(this.explicit || this.adjusted)) {
            return false;
        }
        return true;
    }
}

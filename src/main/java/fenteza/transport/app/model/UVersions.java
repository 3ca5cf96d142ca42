/*
 * Mutable holder for one UVERSIONS row, filled by DatabaseManager.getUVersions and written back
 * through updateUVersions.
 */
package fenteza.transport.app.model;

/**
 * One table's version: its description, as the server names it, and its version value.
 */
public class UVersions {
    private String descr;
    /**
     * Stored in UV_LASTUPDATE; the seeded rows start at 0.
     */
    private long LASTUPDATE;

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public long getLASTUPDATE() {
        return LASTUPDATE;
    }

    public void setLASTUPDATE(long LASTUPDATE) {
        this.LASTUPDATE = LASTUPDATE;
    }
}

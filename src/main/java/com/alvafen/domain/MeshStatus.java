/*
 * Enumerates mesh states, each paired with a lowercase text form.
 */
package com.alvafen.domain;

public enum MeshStatus {
    //@formatter:off
    AVAILABLE("available"),
    DFU("dfu"),
    SMC_DFU("smc_dfu"),
    NOT_IN_MESH_RANGE("not_in_mesh_range"),
    NO_BATTERY("no_battery");
    //@formatter:on

    private final String name;

    MeshStatus(String name) {
        this.name = name;
    }

    /**
     * Yields that text form, so SMC_DFU prints as smc_dfu.
     */
    @Override
    public String toString() {
        return name;
    }
}

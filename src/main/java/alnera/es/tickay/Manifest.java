/*
 * Holds the maps receive permission name as a string constant.
 */
package alnera.es.tickay;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="alnera.es.tickay.permission.MAPS_RECEIVE";
    }
}

/*
 * Stand-in for the platform's listener of an entry grid's row packaging: each row is about to be
 * packed into the data the grid sends.
 */
package kd.bos.form.control.events;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
